package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed state lives at set positions in two arrays, and callers get extra storage through the slot
 * accessors. Copying or resizing the arrays must keep every built-in position unchanged.
 */
public class AnimatedSprite {
   // High-level description: The class stores its state in two arrays – one of ints (values[]) and one of references (extras[]).

    // Primitive fields
    private int[] values;
    // Object references
    private Object[] extras;

    public AnimatedSprite() {

        // Built-in int positions: 0 hidden flag, 1-2 position, 3-4 frame size, 5-8 source region,
        // 9 frame, 10 order index, 11 frame count, 12-13 grid columns/rows, 14 transform. Caller
        // slots start at 15.
        values = new int[15];
        // Built-in object positions: 0 image, 1 frame order, 2 clip rectangle. Caller object slots
        // start at 3.
        extras = new Object[3];

    }

    /**
     * intSlot
     * <p>
     * Methods: int intSlot(int, int, boolean)
     * <p>
     * Purpose: Get or set an integer “slot” inside values[], with automatic resizing and bounds-safe reads.
     * <p>
     * High-level behavior:
     * - If set == true, it stores val into values[index + 15] (growing/reallocating values[] if needed by +5 extra).
     * - If set == false, it tries to read from values[index + 15]; if that index isn’t valid, it returns 0.
     * <p>
     * Inputs: int index, int val, boolean set
     * <p>
     * Output: int
     * <p>
     * Side effects: Can reallocate and expand values[] (only when writing past the end).
     * <p>
     * Behavior summary: Storage accessor for integer fields.
     */
    public final int intSlot(int index, int val, boolean set) {
        // Caller slot 0 maps to values[15], so caller slots never overwrite the built-in fields.
        index += 15;

        if (set) {
            if (index >= values.length) {
                // The array grows only on a write. For example, intSlot(2, v, true) on a fresh
                // sprite targets values[17] and grows the array from 15 to 22.
                final int[] arr = new int[index + 5];
                System.arraycopy(values, 0, arr, 0, values.length);
                values = arr;
            }
            values[index] = val;
        }
        // Reading an unwritten slot past the end returns 0 and leaves the array unchanged. After a
        // write, this returns the stored value.
        return index < values.length ? values[index] : 0;
    }

    /**
     * longSlot
     * <p>
     * Methods: long longSlot(int, long, boolean)
     * <p>
     * Purpose: Get or set a 64-bit value stored across two int slots (little-endian split).
     * <p>
     * High-level behavior:
     * - Write: splits val into low 32 bits and high 32 bits, stores them via intSlot(index,...) and intSlot(index+1,...).
     * - Read: reads two adjacent int slots (index+15 and index+16) and reconstructs the final long.
     * <p>
     * Inputs: int index, long val, boolean set
     * <p>
     * Output: long
     * <p>
     * Side effects: May resize values[] (through intSlot when setting).
     * <p>
     * Behavior summary: 64-bit storage accessor.
     */
    public final long longSlot(int index, long val, boolean set) {
        if (set) {
            // Example: 0x0000000100000002L stores low word 2 in slot index and high word 1 in slot
            // index + 1.
            final int lo = (int) (val & 0xffffffffL);
            final int hi = (int) (val >>> 32);
            intSlot(index, lo, set);
            intSlot(index + 1, hi, set);
            return val;
        }

        index += 15;
        // Both words must be in range, otherwise the result is 0L. The masks stop a negative low
        // word from sign-extending over the high half.
        return index + 1 < values.length ? (values[index] & 0xffffffffL) | ((values[index + 1] & 0xffffffffL) << 32) : 0L;
    }

    /**
     * objectSlot
     * <p>
     * Methods: Object objectSlot(int, Object, boolean)
     * <p>
     * Purpose: Get or set an object reference “slot” inside extras[], with automatic resizing and safe reads.
     * <p>
     * High-level behavior:
     * - If set == true, it stores val into extras[index + 3] (growing/reallocating extras[] if needed by +4 extra).
     * - If set == false, it reads from extras[index + 3] if within bounds, otherwise returns null.
     * <p>
     * Inputs: int index, Object val, boolean set
     * <p>
     * Output: Object
     * <p>
     * Side effects: Can reallocate and expand extras[] (only when writing past the end).
     * <p>
     * Behavior summary: Storage accessor for object references.
     */
    public final Object objectSlot(int index, Object val, boolean set) {
        index += 3;
        if (set) {
            if (index >= extras.length) {
                // Example: objectSlot(0, o, true) on a fresh sprite targets extras[3] and grows
                // the array from 3 to 7.
                final Object[] arr = new Object[index + 4];
                System.arraycopy(extras, 0, arr, 0, extras.length);
                extras = arr;
            }
            extras[index] = val;
        }
        // An unwritten slot past the end reads as null.
        return index < extras.length ? extras[index] : null;
    }

    /**
     * copy
     * <p>
     * Methods: AnimatedSprite copy()
     * <p>
     * Purpose: Create a duplicated AnimatedSprite with independent arrays.
     * <p>
     * High-level behavior:
     * - Allocates a new AnimatedSprite.
     * - Allocates new values[] and extras[] arrays (same sizes).
     * - Copies contents from originals into the copies.
     * <p>
     * Inputs: none (this)
     * <p>
     * Output: AnimatedSprite
     * <p>
     * Side effects: Allocates arrays; does not modify this.
     * <p>
     * Behavior summary: Deep-ish copy of state.
     */
    public final AnimatedSprite copy() {
        // The new instance's default arrays are replaced at once. The sizes are taken from this
        // sprite, so grown caller slots carry over.
        final AnimatedSprite sprite = new AnimatedSprite();
        sprite.values = new int[values.length];
        sprite.extras = new Object[extras.length];
        System.arraycopy(values, 0, sprite.values, 0, values.length);
        // This copies references only. The image, the order array, the clip array and object slots
        // are shared with the source. Playback position (values[10]) is copied too.
        System.arraycopy(extras, 0, sprite.extras, 0, extras.length);
        return sprite;
    }

    /**
     * setRegion
     * <p>
     * Methods: void setRegion(Image, int, int, int, int, int)
     * <p>
     * Purpose: Define the sprite sheet region and “frame count” shape used for subsequent frame selection and drawing.
     * <p>
     * High-level behavior:
     * - Delegates to setRegionGrid(image, x, y, width, height, maxFrames, 1), i.e., treats it as a row-based layout with rows = 1.
     * <p>
     * Inputs: Image image, int x, int y, int width, int height, int maxFrames
     * <p>
     * Output: none
     * <p>
     * Side effects: Updates internal values[] fields (via setRegionGrid), and may call setOrder(...) when maxFrames != 0.
     * <p>
     * Behavior summary: Convenience wrapper for horizontal frame strips / generic regions.
     */
    public final void setRegion(final Image image, final int x, final int y, final int width, final int height, final int maxFrames) {
        // With rows fixed at 1, maxFrames is the column count. A maxFrames of 0 leaves frame size,
        // order and current frame as they were.
        setRegionGrid(image, x, y, width, height, maxFrames, 1);
    }

    /**
     * setGrid
     * <p>
     * Methods: void setGrid(Image, int, int)
     * <p>
     * Purpose: Configure the sprite sheet as a grid covering the entire image, using cols × rows to compute cell size and
     * frame count.
     * <p>
     * High-level behavior:
     * - Delegates to setRegionGrid(image, 0, 0, image.getWidth(), image.getHeight(), cols, rows).
     * - Calls image.getWidth() and image.getHeight() (so it assumes image is non-null).
     * <p>
     * Inputs: Image image, int cols, int rows
     * <p>
     * Output: none
     * <p>
     * Side effects: Updates region/grid metadata; may call setOrder(null) inside setRegionGrid.
     * <p>
     * Behavior summary: Convenience wrapper for full-image grid sprite sheets.
     */
    public final void setGrid(final Image image, final int cols, final int rows) {
        // The image must be non-null because its size is read here.
        setRegionGrid(image, 0, 0, image.getWidth(), image.getHeight(), cols, rows);
    }

    /**
     * setRegionGrid
     * <p>
     * Methods: void setRegionGrid(Image, int, int, int, int, int, int)
     * <p>
     * Purpose: Configure the sprite sheet source region and grid layout (cols × rows) used to compute frames and perform
     * cropped drawing.
     * <p>
     * High-level behavior:
     * - Stores image into extras[0].
     * - Stores region rectangle into values[5..8] → (regionX, regionY, regionW, regionH).
     * - Stores gridCols and gridRows into values[12] and values[13].
     * - Computes frameCount = cols * rows → stores into values[11].
     * - If frameCount != 0:
     * - Computes frame cell size: frameW = regionW / cols, frameH = regionH / rows → values[3] and values[4].
     * - Calls setOrder((int[]) null) to regenerate a default frame order.
     * <p>
     * Inputs: Image image, int regionX, int regionY, int regionW, int regionH, int cols, int rows
     * <p>
     * Output: none
     * <p>
     * Side effects: Mutates values[], extras[], frame order, current frame, flip mode.
     * <p>
     * Behavior summary: Core setup method for cropped, grid-based animation.
     */
    public final void setRegionGrid(final Image image, final int regionX, final int regionY, final int regionW, final int regionH, final int cols, final int rows) {
        extras[0] = image;
        values[5] = regionX;
        values[6] = regionY;
        values[7] = regionW;
        values[8] = regionH;
        // The frame count is 0 if either cols or rows is 0.
        values[11] = cols * rows;
        values[12] = cols;
        values[13] = rows;

        // This guard keeps the divisions below from dividing by zero. With a zero count, the
        // previous frame size, order and current frame stay in effect.
        if (values[11] != 0) {
            // Example: a 64x32 region with 4 columns and 2 rows gives 16x16 frames and 8 frames in
            // all. Remainders are dropped (50 / 4 = 12).
            values[3] = values[7] / cols;
            values[4] = values[8] / rows;
            // This replaces any custom order and resets playback to frame 0 with transform 0.
            setOrder((int[]) null);
        }
    }

    /**
     * setImage
     * <p>
     * Methods: void setImage(Image, int)
     * <p>
     * Purpose: Convenience overload to set the sprite sheet image with the whole image as region (0 × 0 for a null
     * image), and a given number of frame cols.
     * <p>
     * High-level behavior:
     * - Delegates to setRegion(image, 0, 0, width, height, maxFrames).
     * <p>
     * Inputs: Image image, int maxFrames
     * <p>
     * Output: none
     * <p>
     * Side effects: Same as setRegion (updates metadata and order).
     * <p>
     * Behavior summary: Convenience wrapper.
     */
    public final void setImage(final Image image, final int maxFrames) {
        // A null image gives a 0x0 region, and paint then draws nothing until an image is set.
        setRegion(image, 0, 0, (image == null) ? 0 : image.getWidth(), (image == null) ? 0 : image.getHeight(),
                maxFrames);
    }

    /**
     * setFrame
     * <p>
     * Methods: void setFrame(int)
     * <p>
     * Purpose: Directly set the current frame index and “glyph” (flip/rotation flags).
     * <p>
     * High-level behavior:
     * - Extracts low 16 bits of frame as frame index (via & 0xffff) and stores into values[9].
     * - Extracts high 16 bits of frame as a “glyph” flag (via >>> 16) and stores into values[14].
     * <p>
     * Inputs: int frameGlyph
     * <p>
     * Output: none
     * <p>
     * Side effects: Updates values[9] (current frame index) and values[14] (glyph id).
     * <p>
     * Behavior summary: Low-level render state setter.
     */
    public final void setFrame(final int frame) {
        // Packed form: low 16 bits are the frame index, high 16 bits are the transform. Example:
        // (5 << 16) | 3 selects frame 3 with transform 5.
        values[9] = (frame & 0xffff);
        values[14] = (frame >>> 16);
    }

    /**
     * nextFrame
     * <p>
     * Methods: int nextFrame()
     * <p>
     * Purpose: Advance the sprite to its next animation frame (using the current frame order array), wrapping around at the
     * end.
     * <p>
     * High-level behavior:
     * - Retrieves frame order array via getOrder().
     * - Increments values[10] (current frame-order index), wrapping back to 0 when it would reach order.length.
     * - Sets the new current frame by calling setFrame(order[currentOrderIndex]).
     * - Returns values[9] (current frame index after update).
     * <p>
     * Inputs: none
     * <p>
     * Output: int (current frame index)
     * <p>
     * Side effects: Updates values[10] and sets values[9], values[14] via setFrame.
     * <p>
     * Behavior summary: Stateful animation stepping.
     */
    public final int nextFrame() {
        final int[] order = getOrder();
        // The wrap uses the order length, not the frame count. Example: order {0,1,2} at position
        // 2 goes back to 0. An order must be set first.
        values[10] = (values[10] + 1 < order.length) ? values[10] + 1 : 0;
        // Order entries are packed like setFrame arguments, so an entry can also carry a
        // transform.
        setFrame(order[values[10]]);
        return values[9];
    }

    /**
     * setOrder
     * <p>
     * Methods: void setOrder(int[])
     * <p>
     * Purpose: Set the frame playback order sequence; if none provided, auto-generates a default order 0..frameCount-1.
     * <p>
     * High-level behavior:
     * - If order is null, allocates a new int[] sized values[11] (frame count) and fills it with 0..n-1.
     * - Resets current frame-order index values[10] to 0.
     * - Stores order array into extras[1].
     * - Calls setFrame(order[0]) to initialize the current frame state.
     * <p>
     * Inputs: int[] order
     * <p>
     * Output: none
     * <p>
     * Side effects: Allocates arrays, updates values[10], values[9], values[14], extras[1].
     * <p>
     * Behavior summary: Defines animation sequence.
     */
    public final void setOrder(int[] order) {
        // The default order has values[11] entries. With a count of 0 it is empty, and order[0]
        // below throws ArrayIndexOutOfBoundsException.
        if (order == null) {
            order = new int[values[11]];
            for (int i = 0; i < order.length; ++i) {
                order[i] = i;
            }
        }
        values[10] = 0;
        extras[1] = order;
        // A caller-supplied array is kept by reference, so later edits to it change playback.
        setFrame(order[values[10]]);
    }

    /**
     * setVisible
     * <p>
     * Methods: void setVisible(boolean)
     * <p>
     * Purpose: Set visibility boolean by storing into internal int flag.
     * <p>
     * High-level behavior:
     * - If visible true -> stores 0; if false -> stores 1 into values[0].
     * <p>
     * Inputs: boolean visible
     * <p>
     * Output: none
     * <p>
     * Side effects: Mutates values[0].
     * <p>
     * Behavior summary: Visibility flag setter.
     */
    public void setVisible(final boolean visible) {
        // Storing 0 for visible means a freshly zeroed array starts out visible.
        values[0] = (visible ? 0 : 1);
    }

    /**
     * isVisible
     * <p>
     * Methods: boolean isVisible()
     * <p>
     * Purpose: Return visibility boolean derived from the internal stored flag.
     * <p>
     * High-level behavior:
     * - Returns true if values[0] == 0, else false.
     * <p>
     * Inputs: none
     * <p>
     * Output: boolean
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Inverse of setVisible storage encoding.
     */
    public boolean isVisible() {
        return values[0] == 0;
    }

    /**
     * setPosition
     * <p>
     * Methods: void setPosition(int, int)
     * <p>
     * Purpose: Set drawing position in world/screen coordinates.
     * <p>
     * High-level behavior:
     * - Stores x into values[1] and y into values[2].
     * <p>
     * Inputs: int x, int y
     * <p>
     * Output: none
     * <p>
     * Side effects: Mutates values[1..2].
     * <p>
     * Behavior summary: Position setter.
     */
    public final void setPosition(final int x, final int y) {
        values[1] = x;
        values[2] = y;
    }

    /**
     * getX
     * <p>
     * Methods: int getX()
     * <p>
     * Purpose: Return current x position.
     * <p>
     * High-level behavior:
     * - Returns values[1].
     * <p>
     * Inputs: none
     * <p>
     * Output: int
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Field accessor.
     */
    public final int getX() {
        return values[1];
    }

    /**
     * getY
     * <p>
     * Methods: int getY()
     * <p>
     * Purpose: Return current y position.
     * <p>
     * High-level behavior:
     * - Returns values[2].
     * <p>
     * Inputs: none
     * <p>
     * Output: int
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Field accessor.
     */
    public final int getY() {
        return values[2];
    }

    /**
     * getWidth
     * <p>
     * Methods: int getWidth()
     * <p>
     * Purpose: Return current rendered frame width, accounting for the flip/rotation mode.
     * <p>
     * High-level behavior:
     * - Looks at orientation flag values[14].
     * - If orientation is 5 or 6 (swap X/Y), width becomes values[4] (frame height) instead of values[3].
     * - Otherwise returns values[3] (frame width).
     * <p>
     * Inputs: none
     * <p>
     * Output: int
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Orientation-aware width getter.
     */
    public final int getWidth() {
        // Only transforms 5 and 6 swap the frame's width and height here.
        switch (values[14]) {
            case 5:
            case 6: {
                return values[4];
            }
            default: {
                return values[3];
            }
        }
    }

    /**
     * getHeight
     * <p>
     * Methods: int getHeight()
     * <p>
     * Purpose: Return current rendered frame height, accounting for the flip/rotation mode.
     * <p>
     * High-level behavior:
     * - If orientation is 5 or 6 (swap X/Y), height becomes values[3] (frame width) instead of values[4].
     * - Otherwise returns values[4] (frame height).
     * <p>
     * Inputs: none
     * <p>
     * Output: int
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Orientation-aware height getter.
     */
    public final int getHeight() {
        switch (values[14]) {
            case 5:
            case 6: {
                return values[3];
            }
            default: {
                return values[4];
            }
        }
    }

    /**
     * getOrder
     * <p>
     * Methods: int[] getOrder()
     * <p>
     * Purpose: Return current frame-order array.
     * <p>
     * High-level behavior:
     * - Returns extras[1] cast to int[].
     * <p>
     * Inputs: none
     * <p>
     * Output: int[]
     * <p>
     * Side effects: none
     * <p>
     * Behavior summary: Field accessor.
     */
    public final int[] getOrder() {
        // This is null until setOrder has run, either directly or through setRegionGrid with a
        // non-zero count.
        return (int[]) extras[1];
    }

    /**
     * clipRegion
     * <p>
     * Methods: int[] clipRegion(int[], boolean)
     * <p>
     * Purpose: Get or set an optional clip rectangle used during drawing.
     * <p>
     * High-level behavior:
     * - If set == true, stores clip (may be null to disable) into extras[2].
     * - Always returns extras[2] as int[] (could be null).
     * <p>
     * Inputs: int[] clip, boolean set
     * <p>
     * Output: int[]
     * <p>
     * Side effects: Mutates extras[2] when setting.
     * <p>
     * Behavior summary: Optional clipping control.
     */
    public final int[] clipRegion(final int[] clip, final boolean set) {
        if (set) {
            // The clip must hold at least {x, y, width, height} in screen coordinates. It is kept
            // by reference.
            extras[2] = clip;
        }
        return (int[]) extras[2];
    }

    /**
     * paint
     * <p>
     * Methods: void paint(Graphics)
     * <p>
     * Purpose: Draw the current frame onto the given Graphics context.
     * <p>
     * Pseudo: Uses current frame index to locate the correct cell in the stored region/grid, accounts for flip/rotation
     * transforms, applies clipping, draws via drawImage or drawRegion (for transformed), then restores the graphics clip
     * state.
     * <p>
     * High-level behavior:
     * 1. Read current frame index from values[9].
     * 2. Get sprite sheet image from extras[0].
     * 3. If image is null OR frame index is out of range OR values[0] != 0: return early without drawing.
     * 4. Compute the source rectangle inside the sprite sheet for that frame:
     * - Frame coordinates: (frameX, frameY) = (regionX + col*frameW, regionY + row*frameH)
     * Using frameW=values[3], frameH=values[4], regionX=values[5], regionY=values[6], gridCols=values[12].
     * 5. Apply transforms (glyph) to compute draw offsets:
     * - Reads glyph from values[14].
     * - Adjusts frameX/frameY (and swaps width/height for rotations) for:
     * 1: vertically flipped
     * 2: horizontally flipped
     * 3: both flips
     * 5: rotate 90° CW
     * 6: rotate 90° CCW
     * 0 (or unspecified): normal
     * 6. Compute screen draw position:
     * - px = values[1] - frameX
     * - py = values[2] - frameY
     * 7. Apply clip intersection:
     * - Saves current clip x,y,w,h before clipping.
     * - Clips to destination region (values[1], values[2], frame width, frame height), with width and height swapped
     * for 5 and 6.
     * - Intersects with optional user clip extras[2] if present.
     * 8. Draw:
     * - If glyph == 0: uses graphics.drawImage(image, px, py, ANCHOR_TOP|LEFT).
     * - Else: uses graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, glyph, px, py, ANCHOR_TOP|LEFT) on the
     * whole image.
     * 9. Restore graphics clip state (the early-return path neither saves nor changes it).
     * <p>
     * Inputs: Graphics graphics
     * <p>
     * Output: none
     * <p>
     * Side effects: Draws into graphics.
     * <p>
     * Behavior summary: Core rendering with transform + clipping support.
     */
    public void paint(final Graphics graphics) {
        final int frame = this.values[9];
        final Image image = (Image) this.extras[0];
        // Requiring 0 <= frame < values[11] also proves the count is positive. That means
        // values[12] is non-zero for the % and / below.
        if (image == null || frame < 0 || frame >= this.values[11] || this.values[0] != 0) {
            return;
        }
        // Example: 4 columns and frame 6 give column 2, row 1, so srcX = regionX + 2 * frameW and
        // srcY = regionY + frameH.
        int srcX = this.values[5] + frame % this.values[12] * this.values[3];
        int srcY = this.values[6] + frame / this.values[12] * this.values[4];
        int frameWidth = this.values[3];
        int frameHeight = this.values[4];
        final int transform = this.values[14];
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The whole image is drawn, transformed, and clipped to one frame. Each case finds where
        // the frame's top-left lies inside the transformed image. The values are the MIDP Sprite
        // TRANS_* constants passed to drawRegion. Values not listed keep the untransformed
        // offsets.
        switch (transform) {
            case 1:
                // Example: a 64-high sheet with srcY 16 and frame height 16 gives 64 - 32 = 32
                // after the vertical flip.
                srcY = height - (srcY + this.values[4]);
                break;
            case 2:
                srcX = width - (srcX + this.values[3]);
                break;
            case 3:
                srcX = width - (srcX + this.values[3]);
                srcY = height - (srcY + this.values[4]);
                break;
            case 5: {
                // rotated frames swap width and height
                frameWidth = this.values[4];
                frameHeight = this.values[3];
                final int oldY = srcY;
                srcY = srcX;
                // Under a 90-degree turn, the old x becomes the new y, and the new x counts from
                // the bottom edge of the untransformed image.
                srcX = height - (oldY + this.values[4]);
                break;
            }
            case 6: {
                frameWidth = this.values[4];
                frameHeight = this.values[3];
                final int oldX = srcX;
                srcX = srcY;
                // Under a 270-degree turn, the old y becomes the new x, and the new y counts from
                // the right edge of the untransformed image.
                srcY = width - (oldX + this.values[3]);
                break;
            }
        }
        // The image is shifted so that the frame's top-left lands exactly on the sprite position.
        final int drawX = this.values[1] - srcX;
        final int drawY = this.values[2] - srcY;
        // The clip is saved first because clipRect only narrows, and a narrowed clip would limit
        // everything painted afterwards.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Clipping to one frame hides the neighbouring frames of the sheet. The width and height
        // are already swapped for 5 and 6.
        graphics.clipRect(this.values[1], this.values[2], frameWidth, frameHeight);
        final int[] userClip = (int[]) extras[2];
        if (userClip != null) {
            // Intersecting the clips means the user clip can only shrink the visible area, never
            // extend it.
            graphics.clipRect(userClip[0], userClip[1], userClip[2], userClip[3]);
        }
        if (transform == 0) {
            // 20 is TOP | LEFT.
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            graphics.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
