/*
 * Abstract base for screens that draw two soft-key buttons, a header line of text with an optional
 * image frame, a framed content panel and a pop-up ChoiceMenu. Shared artwork is loaded once into
 * static fields by the constructor. Key presses go to the menu while it is visible; otherwise a
 * soft key sends its button label through sendMessage, which passes it to this screen's onResult,
 * or to sink while the client is busy. Subclasses override onEnter, handle and onResult and call
 * paint or paintContents to draw.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen
implements StringCallback,
Callback {
    public GameClient listener = null;
    public GameCanvas2 display = null;
    public StringCallback sink = null;
    public int itemHeight;
    public String leftText = null;
    public String rightText = null;
    public int leftIcon;
    public int rightIcon;
    public Command leftCommand = null;
    public Command rightCommand = null;
    public static int themeIndex;
    public volatile boolean active;
    public static Image buttonStrip = null;
    public static AnimatedSprite optionSprite = null;
    public static Image tabImage = null;
    public static Image highlightImage;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int tabWidth;
    public static int tabHeight;
    public String text;
    public Image image;
    private int frameCount;
    private int frameIndex;
    public ChoiceMenu menu;

    public BaseScreen(GameClient client, GameCanvas2 canvas) {
        this.text = null;
        this.active = true;
        this.listener = client;
        this.display = canvas;
        BaseScreen.loadResources();
        this.menu = new ChoiceMenu(canvas, null, buttonHeight);
        this.menu.listener = this;
        // Row height is the canvas's height value plus 11 pixels of spacing.
        this.itemHeight = 5 + canvas.height + 6;
        canvas.hideHint();
    }

    /**
     * Runs only while tabImage is still null, so later screens reuse the same images. The button
     * strip holds 11 equal tiles and the tab image 4, so a 220-pixel-wide strip gives a
     * buttonWidth of 20.
     */
    public static void loadResources() {
        if (tabImage == null) {
            int[] refs = new int[]{32, 8, 103, 9};
            Image[] art = UiUtils.loadImages(refs);
            buttonStrip = art[0];
            tabImage = art[1];
            highlightImage = art[2];
            optionSprite = new AnimatedSprite();
            optionSprite.setImage(art[3], 2);
            buttonHeight = buttonStrip.getHeight();
            buttonWidth = buttonStrip.getWidth() / 11;
            tabWidth = tabImage.getWidth() / 4;
            tabHeight = tabImage.getHeight();
        }
    }

    /**
     * Clears the image first, so the header shows the text alone.
     */
    public final void setText(String msg) {
        this.setImage(null);
        this.text = msg;
    }

    /**
     * A frame count of 1 makes paintContents draw the whole image as one frame.
     */
    public final void setImage(Image picture) {
        this.image = picture;
        this.frameCount = 1;
        this.frameIndex = 0;
    }

    /**
     * Uses highlightImage as a strip of 14 frames. With a 140-pixel-wide strip each frame is 10
     * pixels wide, and frame 3 is taken from source x 30.
     */
    public final void setTextAndFrame(String msg, int frame) {
        this.text = msg;
        this.image = highlightImage;
        this.frameCount = 14;
        this.frameIndex = frame;
    }

    public final void setFrame(int frame) {
        this.image = highlightImage;
        this.frameCount = 14;
        this.frameIndex = frame;
    }

    /**
     * While the client is busy the message goes to sink instead of this screen, and it is dropped
     * if no sink is set.
     */
    public final void sendMessage(String msg) {
        if (this.listener.busy) {
            if (this.sink != null) {
                this.sink.onResult(msg);
            }
        } else {
            this.onResult(msg);
        }
    }

    public void paint(Graphics g) {
        this.paintButtons(g);
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }

    public void paintButtons(Graphics g) {
        if (this.leftText != null && this.leftIcon != -1 && buttonStrip != null) {
            UiUtils.drawImageTile(g, buttonStrip, this.leftIcon, 0, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
        }
        if (this.rightText != null && this.rightIcon != -1 && buttonStrip != null) {
            UiUtils.drawImageTile(g, buttonStrip, this.rightIcon, this.display.getWidth() - buttonWidth, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
        }
    }

    /**
     * A visible menu consumes every key. Otherwise the right soft key sends rightText, and the
     * left soft key or game action 8 (FIRE) sends leftText. It returns false when no label
     * applies.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (this.menu != null && this.menu.visible) {
            this.menu.onKeyPressed(keyCode, gameAction);
            return true;
        }
        if (GameCanvas2.isRightSoftKey(keyCode) && this.rightText != null) {
            this.sendMessage(this.rightText);
            return true;
        }
        if (GameCanvas2.isRightSoftKey(keyCode) && this.rightText == null || !GameCanvas2.isLeftSoftKey(keyCode) && gameAction != 8 || this.leftText == null) {
            return false;
        }
        this.sendMessage(this.leftText);
        return true;
    }

    /**
     * An icon index of -1 hides that button's tile even when its label is set.
     */
    public void setButtons(String left, int leftIconId, String right, int rightIconId) {
        this.leftText = left;
        this.leftIcon = leftIconId;
        this.rightText = right;
        this.rightIcon = rightIconId;
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        BaseScreen.drawPanel(g, x, y, width, height, 8050134, 409720, 0xFFFFFF, 3903163);
    }

    /**
     * The fill is drawn 2 pixels smaller than the outline, so the bevel drawn over it covers the
     * edge. Both use a corner radius of 8.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int fill, int outer, int inner, int innerOutline) {
        g.setColor(fill);
        g.fillRoundRect(x, y, width - 2, height - 2, 8, 8);
        UiUtils.drawBevelRoundRect(g, x, y, width, height, outer, inner, innerOutline, 8);
    }

    public final void paintFrame(Graphics g) {
        this.paintContents(g, true);
    }

    /**
     * The header is the larger of the canvas height plus 2 and the image height plus 1. For
     * example, 14 and 20 give 22 and 21, so the header is 22.
     */
    public final int computeHeight() {
        int headerHeight = this.display.height + 2;
        if (this.image != null && headerHeight < this.image.getHeight() + 1) {
            headerHeight = this.image.getHeight() + 1;
        }
        return headerHeight;
    }

    /**
     * Gives the panel height, ending one pixel above the button row. For example, a 320-pixel
     * display, a 22-pixel header and 30-pixel buttons give 267.
     */
    public final int computeY(int headerHeight) {
        return this.display.getHeight() - headerHeight - buttonHeight - 1;
    }

    public static int getPadding() {
        return 5;
    }

    public final int getContentWidth() {
        return this.display.getWidth() - 2 * BaseScreen.getPadding();
    }

    /**
     * The panel starts just below the header and fills the space down to the buttons. Header text
     * is skipped while the display is loading.
     */
    public final void paintContents(Graphics g, boolean hasframe) {
        this.display.drawBackground(g);
        int x = BaseScreen.getPadding();
        int h = this.computeHeight();
        int w2 = this.getContentWidth();
        int y = this.computeY(h);
        if (hasframe) {
            this.drawFrame(g, x, h, w2, y);
        }
        if (!this.display.loading && this.text != null) {
            int textY = 0;
            int textX = x + 10;
            if (this.image != null) {
                // Cuts the current frame out of the strip. With a frame count of 1 this is the
                // whole image.
                int sw = this.image.getWidth() / this.frameCount;
                UiUtils.drawImageClipped(g, this.image, textX, 0, sw * this.frameIndex, 0, sw, this.image.getHeight());
                textX += sw;
                textX += 2;
                // Centers the text vertically on the image. The clamp below keeps it at least one
                // pixel from the top when the font is taller than the image.
                textY = (this.image.getHeight() - g.getFont().getHeight()) / 2;
            }
            if (textY < 1) {
                textY = 1;
            }
            // Anchor 20 is TOP|LEFT.
            UiUtils.drawOutlinedString(g, this.text, textX, textY, 0xFFFFFF, 0, 20);
        }
    }

    /**
     * A width or height of 0 means the default size. The corner radius is half the height, which
     * rounds the ends fully.
     */
    public final void drawTab(int left, int top, int width, int height, Graphics g) {
        ++left;
        if (width == 0) {
            int lineWidth = this.display.getWidth() - 28;
            width = 4 + lineWidth;
        }
        if (height == 0) {
            height = 4 + this.display.height;
        }
        int r = height / 2;
        g.setColor(16771644);
        g.fillRoundRect(left, top, width, height, r, r);
        g.setColor(11825424);
        g.drawRoundRect(left, top, width, height, r, r);
        g.setColor(16296972);
        g.drawRoundRect(left + 1, top + 1, width - 2, height - 2, r - 1, r - 1);
        g.setColor(0xFFFFFF);
        // Limits the white highlight to the left part and upper area of the pill. The clip is then
        // reset to the full screen for later drawing.
        g.setClip(left, top, width - r / 2, height - 4);
        g.drawRoundRect(left + 1, top + 1, width - 2, height - 2, r - 1, r - 1);
        g.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
    }

    public void onEnter() {
    }

    public void handle(String action, int keyCode) {
    }

    public void onResult(String action) {
    }

    /**
     * Modes 1 to 6 select preset label and icon pairs. Any other mode leaves the buttons
     * unchanged.
     */
    public final void setCommandSet(int mode) {
        switch (mode) {
            case 1: {
                this.setButtons("\u9078\u9805", 3, null, -1);
                break;
            }
            case 2: {
                this.setButtons(null, -1, "\u8fd4\u56de", 2);
                break;
            }
            case 3: {
                this.setButtons("\u7e7c\u7e8c", 7, "\u96e2\u958b", 8);
                break;
            }
            case 4: {
                this.setButtons("\u9078\u9805", 3, "\u8fd4\u56de", 2);
                break;
            }
            case 5: {
                this.setButtons("\u7e7c\u7e8c", 7, "\u9078\u9805", 3);
                break;
            }
            case 6: {
                this.setButtons(null, -1, "\u96e2\u958b", 8);
            }
        }
    }

    public synchronized void onResult(String action, String input) {
    }
}
