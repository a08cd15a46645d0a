/*
 * Shows a popup list of labels, either as stacked rounded buttons or as a framed menu, and keeps
 * the keyboard selection away from struck rows. setItems rebuilds everything from a fresh label
 * array: it measures the widest label to get the column width, places the list above the bottom
 * margin and selects the first row that is not struck. paint draws the frame, every row and the
 * soft-key images, while onKeyPressed moves the selection or reports a choice or cancel to the
 * listener. struck must always be the same length as items, which is why every new label array
 * goes through setItems.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Selectable list menu drawn as a popup.
 * 
 */
public final class ChoiceMenu {
    /**
     * Picks the painting path: STYLE_BUTTONS draws each row as a palette-coloured rounded box with
     * no frame, and STYLE_MENU draws plain text inside a tiled, triple-edged frame.
     */
    public static final int STYLE_BUTTONS = 0;
    public static final int STYLE_MENU = 1;

    public int style = STYLE_BUTTONS;

    /**
     * Index of the highlighted row, or -1 when every row is struck.
     */
    public int selected;
    public int left;
    public int top;
    /**
     * Row pitch is itemHeight - 1, so neighbouring rows share one pixel of border.
     */
    public int itemHeight;
    /**
     * Widest label plus 8, so 4 px of padding on each side; in two-column mode the second column
     * starts columnWidth - 1 to the right.
     */
    public int columnWidth;
    private int bottomMargin;
    public boolean visible = false;
    public boolean multiColumn = false;
    private boolean[] struck = null; // flags for the current 'struck' (disabled) state
    private String[] items; // all items (including disabled)
    private Font font;
    private int fontHeight;
    private GameCanvas2 owner;
    public Callback listener;
    private boolean numbered;

    /**
     * Calling setFont here also runs setItems, so the menu is measured, placed and given a
     * selection as soon as it is built.
     */
    public ChoiceMenu(GameCanvas2 owner, String[] items, int bottomMargin) {
        this.owner = owner;
        this.items = items;
        this.bottomMargin = bottomMargin;
        setFont(GameCanvas2.getFont());
    }

    /**
     * Row height is the font height plus 4, leaving 2 px above and below the text. Because
     * setItems is called again, every struck flag is cleared and the selection goes back to the
     * first row.
     */
    public final void setFont(Font font) {
        this.font = font;
        fontHeight = this.font.getHeight();
        itemHeight = fontHeight + 4;
        setItems(this.items, null);
    }

    /**
     * Order matters here: items is replaced before struck is rebuilt, and struck is rebuilt before
     * the disabled flags are applied, because setStruck checks its range against the new items. A
     * null array leaves the menu unchanged.
     */
    public final void setItems(String[] theItems, int[] disabledItems) {
        if (theItems == null) {
            return;
        }
        // keep a copy of the labels before numbering is appended
        items = new String[theItems.length];
        System.arraycopy(theItems, 0, items, 0, items.length);
        // numbering is appended to the caller's array so the width includes it
        if (numbered) {
            for (int i = 0; i < (theItems.length < 9 ? theItems.length : 9); i++) {
                theItems[i] += "(" + (i + 1) + ")";
            }
        }
        // A new array resets every row to selectable before disabledItems is applied; indexes in
        // disabledItems that are out of range are ignored by setStruck.
        struck = new boolean[theItems.length];
        for (int i = 0; disabledItems != null && i < disabledItems.length; i++) {
            this.setStruck(disabledItems[i], true);
        }
        int width = maxWidth(theItems, font);
        columnWidth = width + 8;
        selected = -1;
        left = 0;
        // Stacks the rows upward from the bottom edge. For example, a 320 px canvas with 5 rows of
        // height 20 and a margin of 30 gives top = 320 - 19*5 - 30 = 195.
        top = owner.getHeight() - (itemHeight - 1) * theItems.length - bottomMargin;
        // With selected at -1, a step of +1 first tests index 0, so the first selectable row
        // becomes selected.
        moveSelection(1);
    }

    public final void show() {
        this.visible = true;
    }

    /**
     * Replaces the labels and disabled rows and then applies the same reset as setItems, including
     * a new position and selection.
     */
    public final void updateItems(String[] theItems, int[] disabledItems) {
        if (theItems != null) {
            setItems(theItems, disabledItems);
        }
    }

    /**
     * Only changes the flag. A row that is currently selected stays selected until the next move.
     */
    public final void setStruck(int index, boolean struck) {
        if (index < 0 || index >= items.length) {
            return;
        }
        this.struck[index] = struck;
    }

    public final void setPosition(int left, int top) {
        this.left = left;
        this.top = top;
    }

    /**
     * Uses the full itemHeight for each row instead of the overlapping pitch, plus room for one
     * line of small text, so the frame is a little taller than the rows.
     */
    public final int contentHeight() {
        return itemHeight * items.length
                + GameCanvas2.getSmallFont().getHeight(); // room for one line of small font
    }

    /**
     * Screen X position of specified row, 0-based, split into two
     * columns
     */
    private int itemX(int index) {
        // In two-column mode even indexes go in the left column and odd indexes in the right
        // column.
        int v = this.left;
        if (multiColumn) {
            v += (index % 2) * (columnWidth - 1);
            // With 5 items, index 4 would fall in the left column (4 % 2 == 0), but it is moved to
            // the right column of row 2 instead.
            if (index == items.length - 1) {
                v = this.left + columnWidth - 1; // last item goes to the right column
            }
        }
        return v;
    }

    /**
     * Screen Y position of specified row, 0-based, split into two
     * columns
     */
    private int itemY(int index) {
        int v = 0;
        if (multiColumn) {
            // Two rows share each line, so with itemHeight 20, index 5 is at row 5/2 = 2, that is
            // top + 38.
            v = this.top + (itemHeight - 1) * (index / 2);
        } else {
            v = this.top + (itemHeight - 1) * (index);
        }
        return v;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        final String[] theItems;
        if ((theItems = this.items) == null) {
            return;
        }
        // The caller's font is saved and put back after drawing, so the menu's font does not carry
        // over to other screens.
        Font preFont = g.getFont();
        g.setFont(font);
        drawFrame(g);
        for (int i = 0; i < theItems.length; i++) { // item contents
            drawItem(g, i);
        }
        drawSoftKeys(g);
        g.setFont(preFont);
    }

    /**
     * STYLE_BUTTONS adds nothing here because each button draws its own box in drawItem.
     */
    private void drawFrame(Graphics g) {
        switch (style) {
            case STYLE_BUTTONS:
                break;
            case STYLE_MENU:
                // A translucent tiled fill comes first, then three round rectangles 2, 1 and 0 px
                // outside the content area, each in its own edge colour.
                UiUtils.drawTiledBackground(g, this.left, this.top, columnWidth, contentHeight(), 0xAA000000);

                g.setColor(0x412B00); // outer edge
                g.drawRoundRect(this.left - 2, this.top - 2, this.columnWidth + 4, contentHeight() + 4, 12, 12);

                g.setColor(0xA08C8D); // middle edge
                g.drawRoundRect(this.left - 1, this.top - 1, this.columnWidth + 2, contentHeight() + 2, 12, 12);

                g.setColor(0x2F2724); // inner edge

                g.drawRoundRect(this.left, this.top, this.columnWidth, contentHeight(), 12, 12);
                break;
        }
    }

    private void drawItem(Graphics g, int index) {
        switch (style) {
            case STYLE_BUTTONS:
                // button shape
                drawItemBox(g, itemX(index), itemY(index), index);

                // button text
                g.setColor(GameCanvas2.getColor(4)[1]);
                String text = items[index];
                // items holds the labels without numbers, so the "(n)" suffix is added at draw
                // time for the first nine rows, matching the digit keys 1 to 9.
                if (numbered && index < 9) {
                    text += "(" + (index + 1) + ")";
                }
                // Centred horizontally in the column, with (itemHeight - fontHeight) / 2 = 2 px of
                // space above the text.
                g.drawString(text, columnWidth / 2 + itemX(index),
                        itemY(index) + (itemHeight - fontHeight) / 2,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            case STYLE_MENU:
                final int x;
                final int y;
                x = itemX(index);
                y = itemY(index)
                        // center vertically, plus 2px bias
                        + (itemHeight - fontHeight) / 2
                        + 2;
                // The selected row is drawn twice: first as outlined white text, then with a
                // gradient pass over the same box. Other rows are drawn grey.
                if (selected == index) { // highlighted row
                    UiUtils.drawOutlinedString(g, items[index], columnWidth / 2 + x, y,
                            0xFFFFFF, 0x000000, Graphics.HCENTER | Graphics.TOP);
                    UiUtils.drawGradientText(g, x, y, columnWidth, itemHeight, 0xFDFF58,
                            0xFF9C00,
                            items[index]);
                } else {
                    g.setColor(0x999999);
                    g.drawString(items[index], columnWidth / 2 + x, y,
                            Graphics.HCENTER | Graphics.TOP);
                    // draw struck text
                    if (struck[index]) {
                        // The strike line runs across the middle of the row and stops 10 px short
                        // of each column edge.
                        g.drawLine(itemX(index) + 10, itemY(index) + itemHeight / 2,
                                itemX(index) + columnWidth - 10,
                                itemY(index) + itemHeight / 2);
                    }
                }
                break;
        }
    }

    /** Draws the two soft-key button images in the bottom corners */
    public final void drawSoftKeys(Graphics g) {
        // Frame 0 of the shared button strip goes in the bottom-left corner and frame 1 in the
        // bottom-right corner, each one button high.
        UiUtils.drawImageTile(g, BaseScreen.buttonStrip, 0, 0, owner.getHeight() - BaseScreen.buttonHeight, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
        UiUtils.drawImageTile(g, BaseScreen.buttonStrip, 1, owner.getWidth() - BaseScreen.buttonWidth, owner.getHeight() - BaseScreen.buttonHeight, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
    }

    /**
     * Keys are checked in this order: a digit key when rows are numbered, then the right soft key
     * to cancel, then the left soft key or FIRE to confirm, then direction keys to move.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (numbered) {
            int index = -1;
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                    index = 0;
                    break;
                case Canvas.KEY_NUM2:
                    index = 1;
                    break;
                case Canvas.KEY_NUM3:
                    index = 2;
                    break;
                case Canvas.KEY_NUM4:
                    index = 3;
                    break;
                case Canvas.KEY_NUM5:
                    index = 4;
                    break;
                case Canvas.KEY_NUM6:
                    index = 5;
                    break;
                case Canvas.KEY_NUM7:
                    index = 6;
                    break;
                case Canvas.KEY_NUM8:
                    index = 7;
                    break;
                case Canvas.KEY_NUM9:
                    index = 8;
                    break;
                default:
                    break;
            }
            // A digit with no row behind it, such as 7 on a five-row menu, falls through to the
            // normal key handling.
            if (index != -1 && index < items.length) {
                selected = index;
                confirm();
                return;
            }
        }

        if (GameCanvas2.isRightSoftKey(keyCode)) {
            cancel();
            return;
        }
        if (GameCanvas2.isLeftSoftKey(keyCode) || gameAction == Canvas.FIRE) {
            confirm();
            return;
        }
        // keyboard styles
        switch (gameAction) {
            case Canvas.UP:
                // In two columns, UP normally steps back a whole row (-2). With an odd item count,
                // the single last item sits on the right, so the step is adjusted. For 5 items, UP
                // from 0 uses -3 and wraps to 2, and UP from 4 uses -1 and lands on 3.
                if (multiColumn) {
                    int d = -2;
                    if (items.length % 2 == 0) {

                    } else if (selected == 0) {
                        d = -3;
                    } else if (selected == items.length - 1) {
                        d = -1;
                    }
                    moveSelection(d);
                } else {
                    moveSelection(-1);
                }
                break;
            case Canvas.DOWN:
                // This mirrors UP for an odd count. With 5 items, DOWN from 3 uses +1 and reaches
                // 4, which is directly below it in the right column, and DOWN from 2 uses +3 and
                // wraps to 0.
                if (multiColumn) {
                    int d = 2;
                    if (items.length % 2 == 0) {

                    } else if (selected == items.length - 3) {
                        d = 3;
                    } else if (selected == items.length - 2) {
                        d = 1;
                    }
                    moveSelection(d);
                } else {
                    moveSelection(1);
                }
                break;
            case Canvas.LEFT:
                moveSelection(-1);
                break;
            case Canvas.RIGHT:
                moveSelection(1);
                break;
        }
    }

    /**
     * Replaces one label in place without measuring again, so a longer label can be wider than
     * columnWidth.
     */
    public final void setItem(int index, String s) {
        if (items == null || index >= items.length) {
            return;
        }
        items[index] = s;
    }

    /**
     * Move the selected index by delta, skipping struck items
     *
     * @param delta the amount to move, wrapping around the list
     */
    private void moveSelection(int delta) {
        // Tries at most items.length steps. For example, with 4 rows, selected 3 and delta +1, it
        // tests 0; if row 0 is struck, it goes on to 1.
        int s = selected;
        for (int i = 0; i < items.length; i++) {
            // Adding items.length before the modulo keeps the result from going negative for any
            // delta down to -items.length, so 0 with delta -1 gives 3 in a four-row list.
            s = (s + delta + items.length) % items.length;
            if (!struck[s]) {
                selected = s;
                owner.repaint();
                return;
            }
        }
        // No step reached a selectable row, so nothing is selected and confirm will do nothing.
        selected = -1;
        owner.repaint();
    }

    /**
     * With no listener the menu stays visible, because hiding and notifying happen together.
     */
    private void cancel() {
        if (listener != null) {
            visible = false;
            listener.handle("cancel", -1);
        }
    }

    /**
     * The listener gets the label without its number, plus its index. Nothing happens when no row
     * is selected.
     */
    private void confirm() {
        if (listener != null && selected >= 0) {
            visible = false;
            listener.handle(items[selected], selected);
        }
    }

    // longest string in array
    private static int maxWidth(String[] theItems, Font font) {
        // Returns 0 for an empty array, so columnWidth becomes 8.
        int max = 0;
        for (int i = 0; i < theItems.length; i++) {
            int w;
            if ((w = font.stringWidth(theItems[i])) > max) {
                max = w;
            }
        }
        return max;
    }

    private void drawItemBox(Graphics g, int x, int y, int index) {
        // State 0 is normal and 1 is selected; a struck row always uses state 2, even when it is
        // selected.
        int state = (selected == index) ? 1 : 0;
        if (struck[index]) {
            state = 2;
        }
        int[] colors = paletteFor(state);
        drawRoundBox(g, x, y, colors, columnWidth, itemHeight);
    }

    private static int[] paletteFor(int mode) {
        int[] result = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each state uses five consecutive entries of palette 4 after the first two: state 0
            // reads entries 2 to 6, state 1 entries 7 to 11 and state 2 entries 12 to 16. Entry 1
            // is the button text colour and entry 0 is the outline.
            result[i] = GameCanvas2.getColor(4)[2 + mode * 5 + i];
        }
        return result;
    }

    private static void drawRoundBox(Graphics g, int x, int y, int[] cols, int w, int h) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        // The same rounded rectangle is filled five times, each time clipped to a horizontal band,
        // which gives stacked colour bands. With h = 20, size is 5: the first colour covers the
        // whole box, and the next four bands start at y+1, y+3, y+6 and y+11, with heights 2, 3, 5
        // and 5.
        int size = (h - 2 - 3) / 3;
        final int midSize = size;
        final int[] sizes = {h - 1, 2, 3, size, midSize};
        int offy = y + 1;
        for (int i = 0; i < sizes.length; i++) {
            g.setClip(x, offy, w, sizes[i]);
            g.setColor(cols[i]);
            g.fillRoundRect(x + 1, y, w - 1, h - 1, h / 2, h / 2);
            // The first band is the full-height base, so the band offset only moves forward after
            // the later bands.
            if (i != 0) {
                offy += sizes[i];
            }
        }
        // The caller's clip must be restored before the outline is drawn, or the outline would be
        // cut to the last band.
        g.setClip(ox, oy, ow, oh);
        g.setColor(GameCanvas2.getColor(4)[0]);
        g.drawRoundRect(x, y, w - 1, h - 1, h / 2, h / 2);
    }

}
