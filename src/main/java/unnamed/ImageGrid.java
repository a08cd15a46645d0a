/*
 * Shows six icons as a full-screen grid of two columns and three rows, with a cursor image drawn
 * over the selected cell. initLayout loads one of two icon sets, sizes the cells from the first
 * image and spreads the spare screen space evenly. Direction keys move the selection within the
 * list, and FIRE or the left button passes the selected index to the listener's updater. With the
 * alternate skin, every key not taken by the buttons is consumed without moving the selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fullscreen grid of images
 * 
 */
public final class ImageGrid extends BaseScreen {
    private Image[] frames = null;
    private Image cursor = null;
    private int cellWidth,
            cellHeight,
            columnStep,
            rowStep,
            rows,
            columns,
            pageSize,
            imageCount,
            pageCount,
            pageIndex;
    private int selected = 0;
    private boolean alternateSkin;

    public ImageGrid(GameClient mobile, GameCanvas2 canvas,
            boolean alternate) {
        super(mobile, canvas);
        initLayout(alternate);
    }

    /** Load the images and lay out the grid */
    private void initLayout(boolean alternate) {
        this.alternateSkin = alternate;
        int[] iconIds;
        // Both sets share the first icon and have six entries, which exactly fills one page.
        if (!alternate) {
            iconIds = new int[]{71, 72, 73, 74, 75, 76};
        } else {
            iconIds = new int[]{71, 78, 79, 80, 81, 82};
        }
        this.frames = UiUtils.loadImages(iconIds);
        this.cursor = UiUtils.loadImages(new int[]{83})[0];
        // Returns before any layout values are set when the icons could not be loaded.
        if (frames == null) {
            return;
        }

        cellWidth = frames[0].getWidth();
        cellHeight = frames[0].getHeight();
        columns = 2;
        // Each column gets the cell width plus an equal share of the leftover width. For a 240 px
        // screen with 60 px cells, (240 - 120) / 2 = 60, so columnStep = 120 and the cell centres
        // are at 60 and 180.
        columnStep = cellWidth + (display.getWidth() - cellWidth * columns) / columns;
        rows = 3;
        // Height is divided in the same way after the button bar. With 320 px, a 20 px bar and 60
        // px cells: 60 + (320 - 20 - 180) / 3 = 100, so the centres are at 50, 150 and 250.
        rowStep = cellHeight + (display.getHeight() - BaseScreen.buttonHeight - cellHeight * rows) / rows;
        pageSize = rows * columns;
        imageCount = frames.length;
        // This is a ceiling division: six images on six-cell pages give one page, and seven would
        // give two.
        pageCount = imageCount / (rows * columns);
        if (imageCount % (rows * columns) != 0) {
            pageCount++;
        }
        selected = 0;
        pageIndex = selected / (rows * columns);
        super.setButtons("", 0, null, 2);
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        // background
        g.setColor(0x00000000);
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
        for (int r = 0; r < rows; r++) {
            // Images are drawn centred in their cell, so half a step is added to each row and
            // column offset.
            int y = r * rowStep + (rowStep >> 1);
            for (int c = 0; c < columns; c++) {
                int x = c * columnStep + (columnStep >> 1);
                int index = r * columns + c + pageIndex * pageSize;
                // Only the inner loop stops, but every later row on the page is past the end too,
                // so nothing more is drawn.
                if (index >= imageCount) {
                    break;
                }
                g.drawImage(frames[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
                if (index == selected) {
                    g.drawImage(cursor, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        super.paintButtons(g);
    }

    public final void onResult(String resText) {
        // Only the left button acts, starting the listener's step with the selected index; the
        // right button is accepted and does nothing.
        if (resText.equals(this.leftText)) {
            this.listener.updater.startStep(selected);
        } else if (resText.equals(this.rightText)) {
        }
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            return true; // handled buttons
        }
        // Stops here before any selection change or repaint.
        if (alternateSkin) {
            return true;
        }
        if (gameAction == Canvas.UP) {
            selected = nextIndex(selected, -columns);
        } else if (gameAction == Canvas.DOWN) {
            selected = nextIndex(selected, columns);
        } else if (gameAction == Canvas.LEFT) {
            selected = nextIndex(selected, -1);
        } else if (gameAction == Canvas.RIGHT) {
            selected = nextIndex(selected, 1);
        } else if (gameAction == Canvas.FIRE) {
            listener.updater.startStep(selected);
        }
        // Keeps the displayed page in step with the selection; with six images it is always page
        // 0.
        pageIndex = selected / pageSize;
        display.repaint();
        return true;
    }

    private int nextIndex(int index, int delta) {
        if (frames == null) {
            return 0;
        }
        int i = index + delta;
        // A move past either end is undone rather than wrapped, so UP from index 0 (0 - 2) stays
        // at 0. A left or right move can cross rows: RIGHT from 1 goes to 2.
        if (i < 0 || i > frames.length - 1) {
            i -= delta;
        }
        return i;
    }
}
