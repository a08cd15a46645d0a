/*
 * A multi-purpose list screen built on BaseScreen, whose role is picked by `state`: a selectable
 * string list with optional sprite frames per row, a wrapped read-only text view, a nested help
 * menu, and a four-by-two image shop grid. Every content setter goes through layoutItems, which
 * resets list state, builds `items` and their pixel widths, then calls layoutList to derive listY,
 * listHeight, itemsPerPage and pageTotal. The sprite setters then call updateLayout to enlarge
 * lineHeight. paint and drawItem read that geometry, handleKey moves selectedIndex and pageIndex
 * through it, and onResult maps the soft-key labels to actions for each state.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as a StringCallback for soft-key labels through onResult, and as a Callback for popup-menu
 * commands through handle; both calls are synchronized with paint and handleKey or route into
 * state that those use.
 */
public class MenuPanel extends BaseScreen implements StringCallback, Callback {
    /**
     * Row index into items, or image index into shopImages in the grid view; saved and restored
     * together with pageIndex through savedPositions.
     */
    public int selectedIndex;
    /**
     * Three slots of {selectedIndex, pageIndex}, written by saveCursor and read by restoreCursor
     * and getSavedIndex; the slot argument must be 0, 1 or 2.
     */
    private int[][] savedPositions = new int[3][2];
    public int pendingAction = -1;

    /**
     * Chooses what the soft keys do: for example 7 applies a background skin, 8 opens a link, 10
     * drives the help menu, 12 registers, 13 logs in, 14 exits. 15 and 17 hand shop results to
     * another screen, 11 is set while the edit form is up, and -1 matches no case, so both soft
     * keys become inert.
     */
    public int state = 0;

    /**
     * A horizontal strip of imageFrames equal-width frames; frameIndices gives each row's frame,
     * and entry 0 is used for rows past the end of that array.
     */
    private Image headerImage;
    /**
     * A second frame strip drawn so that it ends where the row text begins; badgeIndices selects
     * its frame per row in the same way as frameIndices.
     */
    private Image badgeImage;
    /**
     * Per-row images consulted by getItemImage only while headerImage is null.
     */
    private Image[] fallbackImages;
    private int imageFrames;
    private int[] frameIndices;
    private int badgeFrames;
    private int[] badgeIndices;

    /**
     * Label lines drawn at x 14 above the list; when the list is selectable they push listY down
     * by one lineHeight each.
     */
    public String[] headerLines;
    /**
     * Rows flagged true are drawn horizontally centered when they fit; reset to null by every
     * layoutItems call.
     */
    public boolean[] highlighted;
    public String[] items;
    /**
     * Pixel width of each entry in items, kept parallel to it and recomputed whenever items is
     * replaced.
     */
    private int[] itemWidths;
    public int[] itemColors;
    /**
     * True when rows are selectable one at a time; false for wrapped text, where up and down move
     * a whole page instead.
     */
    public boolean hasItems;
    /**
     * Wrap width for header text and the limit used when deciding whether a row can be centered:
     * canvas width minus 28.
     */
    public int textWidth;
    public int contentHeight;
    /**
     * When true, rows are drawn through EmoticonPicker and wrapping is told the text is styled.
     */
    public boolean styledText;
    private boolean centerItems;

    /**
     * Starts at 1 and grows by 8 each time addShopImages slides the shop window backward; above 16
     * it keeps the grid's up arrow visible.
     */
    public int ownedCount = 1;
    /**
     * Frame drawn for the selected row in place of its normal frame; -1 turns the override off,
     * and layoutItems resets it.
     */
    private int overrideFrame = -1;
    /**
     * Marquee counter for the selected row; the text shifts left by display.height pixels every
     * four ticks.
     */
    private int scrollTick;
    private boolean scrolling = false;

    /**
     * List top captured by showBasicImageShop before it moves the list down, so drawAvatarLabel
     * can draw in the freed strip.
     */
    private int avatarY;

    /**
     * Set by enablePaging: page 0 is shorter by 120 pixels and holds pageOffset rows, and later
     * pages use the full height.
     */
    private boolean paged = false;
    /**
     * Number of rows on the shorter first page in paged mode; later pages are indexed from here.
     */
    private int pageOffset;

    public int lineHeight;
    public int maxLineWidth;
    public int listHeight;
    public int textX;
    public int listY;
    public int itemsPerPage;
    public int pageIndex;
    public int pageTotal;

    /**
     * Shop page being shown; values above 1 make the grid show entries from index 8 onward.
     */
    public int tabIndex;
    /**
     * Rows of four in shopImages, rounded up; used to decide whether a down arrow is shown.
     */
    public int rowCount;

    /**
     * Help submode: 1 root text, 2 question list, 3 answer text, 4 service list.
     */
    private byte menuMode;

    private Image iconImage;

    /**
     * shopImages, imageData, imageIds and prices are parallel arrays; addShopImages always resizes
     * and reorders them together.
     */
    public Image[] shopImages;
    public byte[][] imageData;
    public int[] imageIds;
    public int[] prices;
    /**
     * Set from addShopImages' hasNext; shows the grid's down arrow.
     */
    public boolean hasMore;
    /**
     * Decides where addShopImages puts a batch once the window is full: true puts the new items in
     * front, false puts them after.
     */
    public boolean loading;

    /**
     * text is assigned before computeHeight is used for itemHeight, and clearItems runs a full
     * empty layout so every geometry field is defined before any content setter is called.
     */
    public MenuPanel(GameClient midlet, GameCanvas2 canvas, String title) {
        super(midlet, canvas);
        text = title;
        itemHeight = computeHeight() + 8;
        textWidth = canvas.getWidth() - 28;
        contentHeight = canvas.getHeight() - buttonHeight - 5 - itemHeight;
        selectedIndex = 0;
        clearItems();
    }

    /**
     * Rows are laid out first because layoutItems clears headerImage; assigning the strips
     * afterwards keeps them, and updateLayout then grows lineHeight when the sprite is taller than
     * a text line.
     */
    public final void setFrameItems(Image header, int frames, int[] headerFrames,
                              Image badge, int badgeFrameCount, int[] badgeFrameIndices,
                              String[] labels, String[] values, String[] colors, int[] colorValues) {
        setItemsWithColors(labels, values, colors, colorValues);
        headerImage = header;
        imageFrames = frames;
        frameIndices = headerFrames;
        badgeImage = badge;
        badgeFrames = badgeFrameCount;
        badgeIndices = badgeFrameIndices;
        updateLayout();
    }

    /**
     * Wraps the single frame indices in one-element arrays, so every row falls back to entry 0 and
     * gets the same header and badge frame.
     */
    public final void setSingleFrameItems(Image header, int frames, int frameIndex,
                              Image badge, int badgeFrameCount, int badgeFrameIndex,
                              String[] items) {
        setItems(items);
        headerImage = header;
        imageFrames = frames;
        frameIndices = new int[]{frameIndex};
        badgeImage = badge;
        badgeFrames = badgeFrameCount;
        badgeIndices = new int[]{badgeFrameIndex};
        updateLayout();
    }

    /**
     * overrideFrame is set after the delegate call, because the layout inside it resets the
     * override to -1.
     */
    public final void setIndexedFrameItems(Image header, int frames, int frameIndex, int overrideIndex,
                                    Image badge, int badgeFrameCount, int badgeFrameIndex, String[] items) {
        setSingleFrameItems(header, frames, frameIndex, badge, badgeFrameCount, badgeFrameIndex, items);
        overrideFrame = overrideIndex;
    }

    /**
     * Uses labelled rows with no badge; badgeFrames is -1 and badgeIndices holds -1, and drawItem
     * never reads them because badgeImage is null.
     */
    public final void setIndexedItems(Image header, int frames, int frameIndex, int overrideIndex,
                               String[] labels, String[] values) {
        setItemsWithTitle(labels, values);
        overrideFrame = overrideIndex;
        headerImage = header;
        imageFrames = frames;
        frameIndices = new int[]{frameIndex};
        badgeImage = null;
        badgeFrames = -1;
        badgeIndices = new int[]{-1};
        updateLayout();
    }

    /**
     * Like setSingleItems, but the selected row shows overrideIndex instead of frameIndex.
     */
    public final void setSingleItemsWithFrame(Image header, int frames, int frameIndex, int overrideIndex, String[] items) {
        setSingleItems(header, frames, frameIndex, items);
        overrideFrame = overrideIndex;
    }

    /**
     * One sprite frame for every row and no badge, after a plain layout.
     */
    public final void setSingleItems(Image header, int frames, int frameIndex, String[] items) {
        setItems(items);
        headerImage = header;
        imageFrames = frames;
        frameIndices = new int[]{frameIndex};
        badgeImage = null;
        updateLayout();
    }

    /**
     * Each row takes its own header frame from headerFrames, and rows past the array's end use
     * entry 0.
     */
    public final void setFrameList(Image header, int frames, int[] headerFrames, String[] items) {
        setItems(items);
        headerImage = header;
        imageFrames = frames;
        frameIndices = headerFrames;
        badgeImage = null;
        updateLayout();
    }

    /**
     * When selection is switched off, each row wider than maxLineWidth is cut so that its kept
     * characters plus "..." fit. Example: maxLineWidth 100, ellipsis 9, characters 8 wide: the
     * running total first exceeds the limit at j 11 (96 + 9), so 11 characters (88 px) plus the
     * ellipsis give 97 px.
     */
    public final void setHasItems(boolean enabled) {
        hasItems = enabled;
        if (!hasItems && items != null) {
            int ellipsisWidth = GameCanvas2.getFont().stringWidth("...");
            for (int i = 0; i < itemWidths.length; i++) {
                if (itemWidths[i] > maxLineWidth) {
                    int totalWidth = 0;
                    for (int j = 0; j < items[i].length(); j++) {
                        totalWidth += GameCanvas2.getFont().charWidth(items[i].charAt(j));
                        if (totalWidth + ellipsisWidth > maxLineWidth) {
                            items[i] = new StringBuffer()
                                    .append(items[i].substring(0, j))
                                    .append("...").toString();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the marquee only while the selected row is flagged too wide. Example: width 200,
     * display.height 12: at tick 52 the shift is 156 and 44 px remain, and at tick 56 the shift is
     * 168 and 32 px (under 36) remain, so the tick resets and the text starts over.
     */
    public void onEnter() {
        if (scrolling && hasItems && items != null) {
            scrollTick++;
            int selectedOffset = itemWidths[selectedIndex] - (scrollTick / 4 * display.height);
            if (selectedOffset < 3 * display.height) {
                scrollTick = 0;
            }
        }
    }

    /**
     * Rounded panel inset 9 px from each side, running from just below the title to 5 px above the
     * buttons, filled with entry 8 of palette 0 and with a corner radius of two-thirds of
     * display.height.
     */
    public final void drawBackground(Graphics g) {
        int startY = computeHeight() + 5;
        int cornerRadius = display.height * 2 / 3;
        UiUtils.drawButton(g, 9, startY,
                display.getWidth() - 18,
                display.getHeight() - buttonHeight - 5 - startY,
                GameCanvas2.getColor(0)[8],
                0xFFFFFF,
                0xFFFFFF,
                cornerRadius,
                0xFFFFFF,
                null,
                -1);
    }

    /**
     * Draw order matters: frame, then the text panel (only for non-paged read-only text), header
     * lines, selection bar, rows, page arrows, and super.paint last so that what it draws sits on
     * top.
     */
    public synchronized void paint(Graphics g) {
        super.paintFrame(g);

        if (!hasItems && !paged && items != null) {
            drawBackground(g);
        }

        g.setColor(0);

        if (headerLines != null) {
            for (int i = 0; i < headerLines.length; i++) {
                int y = itemHeight + tabHeight + i * lineHeight - 2;
                g.drawString(headerLines[i], 14, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (items != null) {
            if (hasItems && selectedIndex >= 0 && selectedIndex < items.length) {
                // Centers the selection bar on the text line. Example: lineHeight 18 and
                // display.height 12 give (18 - 12 + 1) / 2 = 3, so the bar starts 3 px above the
                // row's text, offset by the row's position within the current page.
                int y = listY - (lineHeight - display.height + 1) / 2
                        + (selectedIndex - pageIndex * itemsPerPage) * lineHeight;
                drawTab(12, y, 0, lineHeight, g);
            }

            g.setColor(0);

            int startIndex, endIndex;

            // Paged later pages start after the short first page. Example: pageOffset 5 and
            // itemsPerPage 12 put page 1 at rows 5 to 16 and page 2 at rows 17 to 28, with the end
            // clamped to items.length.
            if (paged && pageIndex != 0) {
                startIndex = pageOffset + (pageIndex - 1) * itemsPerPage;
                endIndex = pageIndex * itemsPerPage + pageOffset > items.length ?
                        items.length : pageIndex * itemsPerPage + pageOffset;
                for (int i = startIndex; i < endIndex; i++) {
                    drawItem(g, i);
                }
            } else {
                // Page p covers rows p*itemsPerPage onward; the height test also stops any row
                // that would start below listHeight.
                startIndex = pageIndex * itemsPerPage;
                endIndex = (pageIndex + 1) * itemsPerPage > items.length ?
                        items.length : (pageIndex + 1) * itemsPerPage;
                for (int i = startIndex; i < endIndex &&
                        (i - pageIndex * itemsPerPage) * lineHeight < listHeight; i++) {
                    drawItem(g, i);
                }
            }
        }

        drawPageArrows(g);

        super.paint(g);
    }

    public final int getItemCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * Renders one row: it picks the row's y from its position within the current page, draws the
     * sprite frame and badge when there is a sprite and the list is selectable, optionally centers
     * the row, then hands the text to drawItemText at the shifted x.
     */
    private void drawItem(Graphics g, int index) {
        if (itemColors != null) {
            g.setColor(itemColors[index]);
        }

        int x = textX;
        int y = listY + (index - pageIndex * itemsPerPage) * lineHeight;

        if (paged && pageIndex != 0) {
            // In paged mode later pages subtract the first page's pageOffset rows, matching the
            // row range chosen in paint.
            y = listY + (index - pageOffset - (pageIndex - 1) * itemsPerPage) * lineHeight;
        }

        String text = items[index];
        Image image = getItemImage(index);

        if (image != null && hasItems) {
            // Frame width is the strip width divided evenly by imageFrames; the frame comes from
            // the row's frameIndices entry, else entry 0, else the override for the selected row.
            int frameWidth = image.getWidth() / imageFrames;
            int frameIndex = frameIndices[0];

            if (index < frameIndices.length) {
                frameIndex = frameIndices[index];
            }

            if (selectedIndex == index && overrideFrame != -1) {
                frameIndex = overrideFrame;
            }

            // Raises the sprite by half the difference between its height and display.height so
            // that it is vertically centered on the text.
            int imageY = (image.getHeight() - display.height + 1) / 2;
            int centeredX = x;

            if (highlighted != null && highlighted[index] || centerItems) {
                // Sprite, 5 px gap and text are centered as one block only when together they are
                // narrower than textWidth; otherwise they stay at textX.
                if (itemWidths[index] + frameWidth + 5 < textWidth) {
                    centeredX = (display.getWidth() - itemWidths[index] - frameWidth - 5) / 2;
                }
            }

            UiUtils.drawImageClipped(g, image, centeredX, y - imageY,
                    frameWidth * frameIndex, 0, frameWidth, image.getHeight());

            // Text begins 5 px right of the sprite frame.
            x = centeredX + frameWidth + 5;

            if (badgeImage != null) {
                int badgeFrameWidth = badgeImage.getWidth() / badgeFrames;
                int badgeFrameIndex = badgeIndices[0];

                if (index < badgeIndices.length) {
                    badgeFrameIndex = badgeIndices[index];
                }

                // The badge is right-aligned to the text start, overlapping the sprite's right
                // edge, and is drawn at the row's y without the sprite's centering shift.
                UiUtils.drawImageClipped(g, badgeImage, x - badgeFrameWidth, y,
                        badgeFrameWidth * badgeFrameIndex, 0,
                        badgeFrameWidth, badgeImage.getHeight());
            }
        } else if (highlighted != null && highlighted[index] || centerItems) {
            // Without a sprite, a flagged or centered row is centered only if it fits within
            // textWidth.
            if (itemWidths[index] <= textWidth) {
                x = (display.getWidth() - itemWidths[index]) / 2;
            }
        }

        drawItemText(g, text, x, y, index);
    }

    /**
     * Action 1 and 6 are the MIDP Canvas UP and DOWN game actions; the superclass gets the key
     * first, and an empty list consumes nothing.
     */
    public synchronized boolean handleKey(int keyCode, int action) {

        if (super.handleKey(keyCode, action)) {
            return true;
        }

        if (items == null || items.length == 0) {
            return false;
        }

        Image image = getItemImage(0);

        switch (action) {
            case 1: {
                scrolling = false;
                scrollTick = 0;

                // Read-only text moves a whole page up; in paged mode going back to page 0
                // restores the 120-pixel top area and the smaller page size.
                if (!hasItems && pageIndex > 0) {
                    if (paged && pageIndex == 1) {
                        listY += 120;
                        listHeight -= 120;
                        itemsPerPage = listHeight / lineHeight;
                    }
                    pageIndex--;
                } else if (selectedIndex > 0 && pageIndex == 0
                        || pageIndex > 0 && selectedIndex % itemsPerPage != 0) {
                    selectedIndex--;
                } else if (selectedIndex > 0 && pageIndex > 0
                        && selectedIndex % itemsPerPage == 0) {
                    pageIndex--;
                    selectedIndex--;
                }

                // Arms the marquee when the new row is wider than maxLineWidth less the sprite
                // frame and its 5 px gap.
                if (hasItems && itemWidths != null) {
                    int availableWidth = maxLineWidth;
                    if (image != null) {
                        availableWidth -= image.getWidth() / imageFrames + 5;
                    }
                    if (itemWidths[selectedIndex] > availableWidth) {
                        scrolling = true;
                    }
                }

                display.repaint();
                return true;
            }

            case 6: {
                scrolling = false;
                scrollTick = 0;

                // Read-only text moves a page down; leaving page 0 in paged mode gives the list
                // the full height and recomputes itemsPerPage.
                if (!hasItems && pageIndex + 1 < pageTotal) {
                    if (paged && pageIndex == 0) {
                        listY -= 120;
                        listHeight += 120;
                        itemsPerPage = listHeight / lineHeight;
                    }
                    pageIndex++;
                } else if (selectedIndex < items.length - 1
                        && (selectedIndex + 1) % itemsPerPage != 0) {
                    selectedIndex++;
                } else if (selectedIndex < items.length - 1
                        && (selectedIndex + 1) % itemsPerPage == 0) {
                    pageIndex++;
                    selectedIndex = pageIndex * itemsPerPage;
                }

                // Clamps selection and page after the moves above so both stay in range for the
                // row and page counts.
                if (selectedIndex > items.length - 1) {
                    selectedIndex = items.length - 1;
                }

                if (pageIndex > pageTotal - 1) {
                    pageIndex--;
                }

                if (hasItems && itemWidths != null) {
                    int availableWidth = maxLineWidth;
                    if (image != null) {
                        availableWidth -= image.getWidth() / imageFrames + 5;
                    }
                    if (itemWidths[selectedIndex] > availableWidth) {
                        scrolling = true;
                    }
                }

                display.repaint();
                return true;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * Soft-key results arrive as label strings; comparing them with the current left and right
     * labels picks which handler runs.
     */
    public synchronized void onResult(String key) {
        if (key.equals(leftText)) {
            handleLeftSoftKey();
        } else if (key.equals(rightText)) {
            handleRightSoftKey();
        }
    }

    /**
     * Right key mostly navigates back to the screen that fits the current state; state 10 steps
     * back inside the help menu instead.
     */
    private void handleRightSoftKey() {
        switch (state) {
            case 1:
            case 2:
                display.setWindow(listener.getProfile());
                break;

            case 7:
                display.setWindow(listener.getProfile());
                break;

            case 8:
                display.setWindow(listener.getConfirmScreen());
                break;

            case 9:
            case 12:
            case 13:
            case 14:
                display.setWindow(listener.getGameMenu());
                break;

            case 10:
                handleBackCommand();
                break;

            case 20:
                listener.updater.resumeAfterPayment();
                break;
        }
    }

    private void handleLeftSoftKey() {
        switch (state) {
            case 7:
                // Applies the highlighted row as background skin and saves the account only while
                // listener.busy is true; otherwise the key does nothing.
                if (listener.busy) {
                    listener.getProfile().setBackgroundSkin(selectedIndex);
                    listener.saveAccount((String[]) null);
                    display.setWindow(listener.getProfile());
                }
                break;

            case 8:
                // sharedTexts is indexed by the row chosen from the sharedLabels list shown by
                // showAvatarPicker, so the two arrays must stay aligned.
                String url = GameClient.sharedTexts[selectedIndex];
                listener.openUrl(url);
                break;

            case 10:
                handleHelpCommand(leftText);
                break;

            case 12:
                // Setting 0 holds the account, and "-1" is treated as none; an existing account
                // shows a dialog, otherwise state 11 is set and the edit form takes the display.
                String account = listener.getSetting(0);
                if ("-1".equals(account)) {
                    account = "";
                }

                if (account.length() > 0) {
                    listener.gameCanvas.enqueueDialog(null,
                            "您已經有蛙號，不能再註冊！",
                            10, "確定",
                            0, null, -1);
                } else {
                    state = 11;
                    Form form = listener.createEditForm(0);
                    listener.display.setCurrent(form);
                }
                break;

            case 13:
                // The login uses settings 0 and 1; state -1 matches no case in either soft-key
                // handler, so further key presses are ignored until another state is set.
                listener.gameCanvas.showLoading("正在登錄...");
                listener.sendLogin(
                        listener.getSetting(0),
                        listener.getSetting(1),
                        0);
                state = -1;
                break;

            case 14:
                listener.exitApp();
                break;

            case 20:
                listener.updater.checkPendingOrder();
                break;
        }
    }

    /**
     * highlighted and itemColors are built after setHeaderText because layoutItems resets both to
     * null; the first wrapped line is then flagged and colored red.
     */
    private void initHeaderItems(String headerContent) {
        if (headerContent != null) {
            setHeaderText(headerContent);
            highlighted = new boolean[items.length];
            itemColors = new int[items.length];
            highlighted[0] = true;
            itemColors[0] = 0xFF0000;
        }
    }

    /**
     * setItems, setItemsWithTitle, setItemsWithDetails, setItemsWithColors, setHeaderText and
     * clearItems differ only in which layoutItems arguments they fill.
     */
    public final void setItems(String[] items) {
        layoutItems(null, null, items, null, null, null, null);
    }

    public final void setItemsWithTitle(String[] titles, String[] items) {
        layoutItems(titles, null, items, null, null, null, null);
    }

    public final void setItemsWithDetails(String[] titles, String[] items, String[] details) {
        layoutItems(titles, null, items, details, null, null, null);
    }

    public final void setItemsWithColors(String[] titles, String[] items,
            String[] details, int[] colors) {
        layoutItems(titles, null, items, details, colors, null, null);
    }

    public final void setHeaderText(String headerText) {
        layoutItems(null, null, null, null, null, headerText, null);
    }

    /**
     * Passing all nulls leaves items null, selection off and pageTotal 0.
     */
    public final void clearItems() {
        layoutItems(null, null, null, null, null, null, null);
    }

    /**
     * The avatar id comes from setting 4, parsed as an integer. Its y is raised by half the
     * difference between 25 and display.height; for example display.height 13 raises it by 6 px.
     */
    public final void drawAvatarLabel(Graphics g) {
        g.setColor(0);

        int labelY = (25 - display.height) / 2;
        g.drawString("目前頭像:", textX, avatarY, Graphics.TOP | Graphics.LEFT);

        int avatarId = Integer.parseInt(listener.getSetting(4));
        int avatarX = textX + 2 + g.getFont().stringWidth("目前頭像:");
        int avatarDrawY = avatarY - labelY;

        AvatarRenderer.drawAvatar(g, avatarId, avatarX, avatarDrawY,
                Graphics.TOP | Graphics.LEFT, listener);
    }

    /**
     * Draws the shop instead of the list. Example: width 176 gives startX 18, gridWidth 140,
     * cellStep 34, rowWidth 139, cellSize 31, frameWidth 139 and image inset 3 px.
     */
    public final void drawShopGrid(Graphics g) {
        display.drawBackground(g);

        if (text != null) {
            UiUtils.drawOutlinedString(g, text, 15, 1,
                    0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }

        int startX = 5 + (display.getWidth() - 10 - 100) / 5;
        int panelHeight = display.getHeight() - computeHeight() - buttonHeight - 5;
        int gridWidth = display.getWidth() - 2 * startX;
        int cellStep = (gridWidth - 3) / 4;
        int rowWidth = 4 * cellStep + 3;
        // Centers two cell rows plus the price bar vertically within the dark panel under the
        // title.
        int startY = computeHeight() + (panelHeight - 2 * cellStep - 3 - 4 - display.height) / 2;

        g.setColor(0);
        g.fillRoundRect(5, computeHeight(), display.getWidth() - 10, panelHeight, 8, 8);
        g.setColor(0xB0B0B0);

        int cellSize = (rowWidth - 15) / 4;
        int frameWidth = 4 * cellSize + 15;

        // The outer frame encloses both cell rows and a price bar display.height + 4 pixels tall;
        // the second rectangle is that bar.
        g.drawRect(startX, startY, frameWidth, cellSize * 2 + 12 + display.height + 4);
        g.drawRect(startX + 3, startY + 3 + 2 * cellStep,
                frameWidth - 6, display.height + 4);

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                g.drawRect(startX + 3 + col * cellStep,
                        startY + 3 + row * cellStep, cellSize, cellSize);
            }
        }

        int imageOffset = (cellSize - 25) / 2;
        int startIndex;
        int endIndex;

        // the grid shows at most two rows of four; the second tab holds items from index 8 on
        if (tabIndex > 1) {
            startIndex = 8;
            endIndex = shopImages.length;
        } else {
            startIndex = 0;
            endIndex = shopImages.length > 8 ? 8 : shopImages.length;
        }

        for (int i = startIndex; i < endIndex; i++) {
            // Column is i mod 4; the row is taken from i within its block of eight, so indices 8
            // to 15 reuse the same two grid rows.
            int itemX = startX + 3 + imageOffset + (i - i / 4 * 4) * cellStep;
            int itemY = startY + 3 + imageOffset + (i > 7 ? i - 8 : i) / 4 * cellStep;

            if (selectedIndex == i) {
                g.setColor(0xFCE829);
                // The highlight is a 31-pixel rounded square starting 3 px up and left of the
                // image.
                g.fillRoundRect(itemX - 3, itemY - 3, 31, 31, 8, 8);
                g.drawRoundRect(itemX - 3, itemY - 3, 31, 31, 8, 8);
            }
            if (shopImages[i] != null) {
                g.drawImage(shopImages[i], itemX, itemY, 0);
            }
        }

        g.setColor(0xFFFFFF);
        // Uses prices[selectedIndex], so prices must be loaded and selection must be within it
        // whenever the grid is painted.
        String priceText = new StringBuffer().append("價格")
                .append(prices[selectedIndex])
                .append("蛙幣").toString();

        g.drawString(priceText,
                startX + 3 + (frameWidth - 6 - GameCanvas2.getFont().stringWidth(priceText) + 1) / 2,
                startY + 5 + 2 * cellStep, 0);

        // Up arrow when the second tab is showing or ownedCount is over 16; down arrow when more
        // data exists or the first tab has more than two rows.
        if (tabIndex > 1 || ownedCount > 16) {
            UiUtils.drawImageTile(g, tabImage, 0,
                    (display.getWidth() - tabWidth) / 2,
                    startY - tabHeight - 3, tabWidth, tabHeight);
        }

        if (hasMore || tabIndex < 2 && rowCount > 2) {
            UiUtils.drawImageTile(g, tabImage, 1,
                    (display.getWidth() - tabWidth) / 2,
                    startY + cellSize * 2 + 12 + display.height + 7, tabWidth, tabHeight);
        }

        paintButtons(g);
    }

    /**
     * setHeaderText runs before avatarY is taken, because layoutItems recomputes listY; the list
     * then moves down 25 px to leave a line for drawAvatarLabel.
     */
    public final void showBasicImageShop() {
        imageData = null;
        shopImages = null;
        imageIds = null;
        prices = null;
        setText("基本頭像");
        setHeaderText("左軟鍵獲取更多精美頭像，選中後按確認鍵購買，VIP享受8折優惠。");
        avatarY = listY;
        listY += 25;
        setButtons("confirm", 0, "back", 2);
    }

    /**
     * Must run once after a layout, since each call moves listY by another 120. Example:
     * listHeight 300 and lineHeight 15 give 20 rows per full page and 12 on the first; 50 items
     * leave 38, so pageTotal is 38 / 20 + 2 = 3.
     */
    public final void enablePaging() {
        paged = true;
        lineHeight = display.height + 2;
        int visibleCount = listHeight / lineHeight;

        // the first page leaves 120 pixels above the list; later pages use the full height
        listY += 120;
        listHeight -= 120;
        itemsPerPage = listHeight / lineHeight;
        pageOffset = itemsPerPage;
        int totalItems = items.length - itemsPerPage;

        if (totalItems > 0 && totalItems % visibleCount != 0) {
            pageTotal = totalItems / visibleCount + 2;
        } else {
            pageTotal = totalItems / visibleCount + 1;
        }
    }

    /**
     * Performs the same computation as enablePaging and carries the same call-once precondition.
     */
    public final void enablePagingRows() {
        paged = true;
        lineHeight = display.height + 2;
        int visibleCount = listHeight / lineHeight;

        listY += 120;
        listHeight -= 120;
        itemsPerPage = listHeight / lineHeight;
        pageOffset = itemsPerPage;
        int totalItems = items.length - itemsPerPage;

        if (totalItems > 0 && totalItems % visibleCount != 0) {
            pageTotal = totalItems / visibleCount + 2;
        } else {
            pageTotal = totalItems / visibleCount + 1;
        }
    }

    /**
     * Resets per-list state, then fills items in one of three ways: wrapped header text
     * (unselectable, lineHeight display.height + 4), plain values (selectable, lineHeight 1.5
     * times display.height), or values padded into a column with details appended. It then
     * measures items and calls layoutList.
     */
    private void layoutItems(String[] labels, boolean[] unused, String[] values,
            String[] details, int[] colors, String headerText, boolean[] highlightFlags) {
        headerImage = null;
        fallbackImages = null;
        headerLines = labels;
        highlighted = highlightFlags;
        itemColors = colors;
        pageIndex = 0;
        scrollTick = 0;
        overrideFrame = -1;
        scrolling = false;
        items = null;
        hasItems = false;
        paged = false;

        if (headerText != null) {
            items = UiUtils.wrapText(headerText, GameCanvas2.getFont(),
                    textWidth - 2, styledText);
            lineHeight = display.height + 4;
        } else {
            if (values != null) {
                itemWidths = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    itemWidths[i] = UiUtils.measureWidth(values[i], GameCanvas2.getFont());
                }
                // Example: display.height 12 gives lineHeight 18; selection restarts at row 0.
                lineHeight = display.height * 3 / 2;
                hasItems = true;
                selectedIndex = 0;
            }

            // The details path needs values too, since it pads values and reads the widths just
            // measured from them.
            if (details != null) {
                int maxWidth = 0;
                for (int i = 0; i < itemWidths.length; i++) {
                    if (itemWidths[i] > maxWidth) {
                        maxWidth = itemWidths[i];
                    }
                }

                // pad each value with spaces so the details line up in one column
                items = new String[values.length];
                // The do-while adds at least one space even to the widest value. Example: maxWidth
                // 60, width 45 and a 3 px space give 5 spaces, stopping once 15 px is reached.
                for (int i = 0; i < values.length; i++) {
                    int totalWidth = 0;
                    StringBuffer buffer = new StringBuffer(values[i]);
                    do {
                        totalWidth += GameCanvas2.getFont().charWidth(' ');
                        buffer.append(' ');
                    } while (totalWidth < maxWidth - itemWidths[i]);

                    items[i] = buffer.append(details[i]).toString();
                }
            } else {
                items = values;
            }
        }

        // Widths are measured again on the final strings, because padded rows are wider than the
        // bare values measured earlier.
        if (items != null) {
            itemWidths = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                itemWidths[i] = UiUtils.measureWidth(items[i], GameCanvas2.getFont());
            }
        }

        // Header height and content height are recomputed on every layout, so the list follows the
        // current title area.
        itemHeight = computeHeight() + 8;
        contentHeight = display.getHeight() - buttonHeight - 5 - itemHeight;
        layoutList(14, itemHeight, textWidth, contentHeight);
    }

    public final int getSavedIndex(int index) {
        return savedPositions[index][0];
    }

    /**
     * Returns null when there are no items or selection is past the last row.
     */
    public final String getSelectedItem() {
        return (items != null && items.length - 1 >= selectedIndex) ? items[selectedIndex] : null;
    }

    public void clearStyledText() {
        styledText = false;
    }

    /**
     * Offsets the list below the tab area plus any header lines, reserves another tabHeight at the
     * bottom for the arrow, and resets to page 0. Example: listHeight 200 and lineHeight 18 give
     * 11 rows per page, so 25 items make 3 pages.
     */
    public final void layoutList(int x, int y, int width, int height) {
        int offset = 0;

        if (hasItems && headerLines != null) {
            offset = tabHeight + headerLines.length * lineHeight;
        } else if (hasItems) {
            offset = tabHeight + (lineHeight - display.height) / 2;
        } else {
            offset = tabHeight;
        }

        textX = x;
        listY = y + offset;
        maxLineWidth = width;
        listHeight = height - offset - tabHeight;
        pageIndex = 0;

        if (items != null && items.length > 0) {
            itemsPerPage = listHeight / lineHeight;
            pageTotal = items.length % itemsPerPage != 0 ?
                    items.length / itemsPerPage + 1 : items.length / itemsPerPage;
        } else {
            pageTotal = 0;
        }
    }

    /**
     * headerImage takes priority; a per-row fallback image is used only when one exists for that
     * index.
     */
    private Image getItemImage(int index) {
        Image image = null;
        if (headerImage != null) {
            image = headerImage;
        } else if (fallbackImages != null && fallbackImages.length > 0
                && fallbackImages.length > index) {
            image = fallbackImages[index];
        }
        return image;
    }

    /**
     * Only grows lineHeight when the sprite plus 2 px exceeds it. Header lines take one lineHeight
     * each, so their offset is removed at the old height and added back at the new one; two lines
     * going from 18 to 26 move listY down 16. pageIndex is not reset.
     */
    private void updateLayout() {
        Image image = getItemImage(0);
        if (image != null && image.getHeight() + 2 > lineHeight) {
            int offset = 0;

            if (hasItems && headerLines != null) {
                offset = headerLines.length * lineHeight;
                listY -= offset;
                listHeight += offset;
            }

            lineHeight = image.getHeight() + 2;

            if (hasItems && headerLines != null) {
                offset = headerLines.length * lineHeight;
                listY += offset;
                listHeight -= offset;
            }

            itemsPerPage = listHeight / lineHeight;
            pageTotal = items.length % itemsPerPage != 0 ?
                    items.length / itemsPerPage + 1 : items.length / itemsPerPage;
        }
    }

    /**
     * Tile 0 at the top when earlier pages exist, tile 1 just above the buttons when later ones
     * do.
     */
    public final void drawPageArrows(Graphics g) {
        if (pageIndex > 0) {
            UiUtils.drawImageTile(g, tabImage, 0,
                    (display.getWidth() - tabWidth) / 2,
                    itemHeight - 3, tabWidth, tabHeight);
        }

        if (pageIndex + 1 < pageTotal) {
            UiUtils.drawImageTile(g, tabImage, 1,
                    (display.getWidth() - tabWidth) / 2,
                    display.getHeight() - buttonHeight - 5 - tabHeight + 3,
                    tabWidth, tabHeight);
        }
    }

    public final void drawItemText(Graphics g, String text, int x, int y, int index) {
        // Clips to the row so marquee text cannot spill into neighbours or the right border; the
        // clip is reset to the full screen afterwards because later drawing assumes no clip.
        g.setClip(x, y, display.getWidth() - x - 5 - 9, lineHeight);

        // Only the selected row of a selectable list scrolls, by display.height pixels per four
        // ticks.
        if (index == selectedIndex && hasItems && scrollTick != 0) {
            x -= scrollTick / 4 * display.height;
        }

        if (styledText) {
            EmoticonPicker.drawEmoticonText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * Stores the cursor in slot index (0 to 2) so a later restoreCursor returns to the same row
     * and page.
     */
    public final void saveCursor(int index) {
        savedPositions[index][0] = selectedIndex;
        savedPositions[index][1] = pageIndex;
    }

    public final void restoreCursor(int index) {
        selectedIndex = savedPositions[index][0];
        pageIndex = savedPositions[index][1];
    }

    /**
     * Preselects the current background skin and opens the page holding it; for example skin 13
     * with 6 rows per page opens page 2.
     */
    public final void showGameList(String[] gameNames) {
        setItems(gameNames);
        state = 7;
        setText("遊戲背景");
        selectedIndex = GameRoomScreen.backgroundSkin;
        pageIndex = selectedIndex / itemsPerPage;
        setButtons("confirm", 0, "back", 2);
        display.repaint();
    }

    /**
     * setItems runs even when sharedLabels is null, which empties the list; otherwise image 34 is
     * loaded as a two-frame strip with frame 0 for rows and frame 1 for the selected row.
     */
    public final void showAvatarPicker() {
        setItems(GameClient.sharedLabels);
        state = 8;
        if (GameClient.sharedLabels != null) {
            setFrame(12);
            Image[] images = UiUtils.loadImages(new int[]{34});
            setIndexedFrameItems(images[0], 2, 0, 1, null, -1, -1, GameClient.sharedLabels);
        }
        setButtons("確定", 0, "返回", 2);
    }

    /**
     * Popup-menu commands matter only while state is 10; an unknown label returns without relayout
     * or repaint.
     */
    public void handle(String command, int x) {
        if (state == 10) {
            if (command.equals("常見問題")) {
                menuMode = 2;
            } else if (command.equals("其他服務")) {
                menuMode = 4;
            } else {
                return;
            }
            updateHelpContent();
        }
    }

    /**
     * Registers this panel as both menu listener and sink; the icon is loaded once and kept until
     * backing out of mode 1. Help handling depends on state 10, which the caller must set, since
     * this method does not.
     */
    public final void showHelpMenu() {
        menuMode = 1;
        String[] options = {"常見問題", "其他服務"};
        menu.setItems(options, null);
        menu.listener = this;
        sink = this;

        if (iconImage == null) {
            iconImage = UiUtils.loadImages(new int[]{29})[0];
        }
        updateHelpContent();
    }

    private void updateHelpContent() {
        switch (menuMode) {
            case 1: {
                // The root view shows listener.lastMessage as wrapped text with its first line
                // highlighted in red.
                initHeaderItems(listener.lastMessage);
                setFrame(1);
                break;
            }
            case 2: {
                String[] questions = {
                    "什麼是蛙號？", "如何得到蛙號？", "什麼是蛙幣？", "如何獲得蛙幣？",
                    "什麼是戰鬥力？", "如何獲得戰鬥力？", "如何對蛙幣充值？", "如何獲得經驗值？",
                    " 如何升級？", "如何查看蛙幣？"
                };
                setSingleItems(iconImage, 1, 0, questions);
                break;
            }
            case 3: {
                // selectedIndex still holds the question row picked in mode 2, because
                // handleHelpCommand switches to mode 3 without a relayout in between.
                switch (selectedIndex) {
                    case 0:
                        setHeaderText("  蛙號是蛙蛙用戶登錄蛙園遊戲和wap社區時所需要的帳號。");
                        break;
                    case 1:
                        setHeaderText("  蛙蛙用戶可以通過進入蛙園遊戲後選擇\"加入蛙園\"來註冊屬於自己的蛙號。");
                        break;
                    case 2:
                        setHeaderText("  蛙幣是蛙蛙遊戲社區的社區消費虛擬貨幣，其主要用途是在遊戲社區中購買各種虛擬物品和定制各種增值服務，它同時也是玩家遊戲勝負時的貨幣結算單位。");
                        break;
                    case 3:
                        setHeaderText("   獲得蛙幣的方法主要有兩種第一種方法是用戶充值獲得，第二種方法是積極參加各類社區的活動官方會對參與玩家和優勝玩家贈送一些蛙幣。");
                        break;
                    case 4:
                        setHeaderText("  戰鬥力是蛙蛙用戶提升等級所需要的一項數值它同時也是玩家遊戲勝負時的結算單位之一。");
                        break;
                    case 5:
                        setHeaderText("  蛙蛙用戶可以通過進入蛙蛙樂園的各個遊戲的打工升級房，來獲得戰鬥力。");
                        break;
                    case 6:
                        setHeaderText("  蛙幣充值途徑主要有兩種：一是在遊戲功能表中選擇充值選項或者採用快捷鍵進行充值操作；二是登錄官方社區後選擇\"我要充值\"進行充值操作。");
                        break;
                    case 7:
                        setHeaderText("  玩家獲得的經驗值與玩家在蛙蛙遊戲樂園線上的時間成正比，線上時間越長，經驗值越高。");
                        break;
                    case 8:
                        setHeaderText("  等級的高低由戰鬥力和經驗值決定，如果您想快速提升自己的等級，那就要多玩遊戲，贏戰鬥力，多掛線提高經驗值，您升級的速度就加快。");
                        break;
                    case 9:
                        setHeaderText("  蛙蛙用戶可以通過登錄wap社區後，選擇社區內的\"喜滋滋銀行\"或進入遊戲中啟動\"快捷導航\"或\"蛙幣充值\"選擇\"蛙幣帳戶查詢\"來對自己的蛙幣進行查看。");
                        break;
                    default:
                        updateSoftKeys();
                        display.repaint();
                        return;
                }
                break;
            }
            case 4: {
                String[] services = {"轉到wap社區", "撥打客服電話"};
                setSingleItems(iconImage, 1, 0, services);
                break;
            }
        }
        updateSoftKeys();
        display.repaint();
    }

    /**
     * While the popup menu is open the keys are always OK and back; otherwise the labels follow
     * menuMode, and answer text gets no left key.
     */
    private void updateSoftKeys() {
        if (!menu.visible) {
            switch (menuMode) {
                case 1:
                    setButtons("option", 3, "back", 2);
                    break;
                case 2:
                case 4:
                    setButtons("OK", 0, "back", 2);
                    break;
                case 3:
                    setButtons(null, -1, "back", 2);
                    break;
            }
        } else {
            setButtons("OK", 0, "back", 2);
        }
    }

    /**
     * In mode 1, only "option" opens the popup and skips the relayout; mode 2 switches to that
     * question's answer, and mode 4 opens one of two fixed targets by row.
     */
    private void handleHelpCommand(String command) {
        switch (menuMode) {
            case 1:
                if (command.equals("option")) {
                    menu.show();
                    return;
                }
                break;
            case 2:
                menuMode = 3;
                break;
            case 4:
                switch (selectedIndex) {
                    case 0:
                        listener.openUrl("http://wap.portal.example");
                        break;
                    case 1:
                        listener.openUrl("tel: 85255501234");
                        break;
                }
                break;
        }
        updateHelpContent();
    }

    /**
     * Closes the popup first; otherwise it climbs one help level, and from the root it releases
     * the icon and returns to the game menu. Going back to mode 2 rebuilds the question list,
     * which resets selection to row 0.
     */
    private void handleBackCommand() {
        if (menu.visible) {
            menu.visible = false;
        } else {
            switch (menuMode) {
                case 1:
                    iconImage = null;
                    display.setWindow(listener.getGameMenu());
                    break;
                case 2:
                    menuMode = 1;
                    break;
                case 3:
                    menuMode = 2;
                    break;
                case 4:
                    menuMode = 1;
                    break;
            }
        }
        updateHelpContent();
    }

    /**
     * Decodes a batch of shop images and merges it into the parallel arrays, keeping at most 16
     * entries. It then recounts rows and, for states 15 and 17, passes the count to another screen
     * and switches to it.
     */
    public final void addShopImages(int count, String[] ids, byte[][] data,
                                   int[] priceArray, boolean hasNext) {
        hasMore = hasNext;
        // With count 0 the arrays stay null and no merge happens, but rowCount is still refreshed
        // and the state handoff still runs.
        Image[] newImages = count > 0 ? new Image[count] : null;
        byte[][] newImageData = count > 0 ? new byte[count][] : null;
        int[] newIds = count > 0 ? new int[count] : null;
        int[] newPrices = count > 0 ? new int[count] : null;

        for (int i = 0; i < count; i++) {
            // An entry that throws keeps whatever was set before the failing step, and its
            // remaining slots stay null or zero.
            try {
                newImages[i] = Image.createImage(data[i], 0, data[i].length);
                newIds[i] = Integer.parseInt(ids[i]);
                newImageData[i] = data[i];
                newPrices[i] = priceArray[i];
            } catch (Exception e) {
            }
        }

        if (count > 0) {
            if (shopImages == null) {
                tabIndex = 0;
                selectedIndex = 0;
                shopImages = newImages;
                imageData = newImageData;
                imageIds = newIds;
                prices = newPrices;
            } else if (shopImages.length + count < 17) {
                tabIndex++;
                selectedIndex += 4;

                Image[] combinedImages = new Image[shopImages.length + count];
                byte[][] combinedData = new byte[shopImages.length + count][];
                int[] combinedIds = new int[shopImages.length + count];
                int[] combinedPrices = new int[shopImages.length + count];

                System.arraycopy(shopImages, 0, combinedImages, 0, shopImages.length);
                System.arraycopy(newImages, 0, combinedImages, shopImages.length, newImages.length);

                System.arraycopy(imageData, 0, combinedData, 0, imageData.length);
                System.arraycopy(newImageData, 0, combinedData, imageData.length, newImageData.length);

                System.arraycopy(imageIds, 0, combinedIds, 0, imageIds.length);
                System.arraycopy(newIds, 0, combinedIds, imageIds.length, newIds.length);

                System.arraycopy(prices, 0, combinedPrices, 0, prices.length);
                System.arraycopy(newPrices, 0, combinedPrices, prices.length, newPrices.length);

                shopImages = combinedImages;
                imageData = combinedData;
                prices = combinedPrices;
                imageIds = combinedIds;

                if (selectedIndex > shopImages.length - 1) {
                    selectedIndex = shopImages.length - 1;
                }
            } else if (shopImages.length + count > 16) {
                // at most 16 images are kept: drop the eight on the far side of the new ones
                if (loading) {
                    // Paging backward: the new batch goes first, followed by the first eight old
                    // entries, with selection on index 4 of tab 1.
                    selectedIndex = 4;
                    tabIndex = 1;

                    Image[] combinedImages = new Image[8 + count];
                    byte[][] combinedData = new byte[8 + count][];
                    int[] combinedIds = new int[8 + count];
                    int[] combinedPrices = new int[8 + count];

                    System.arraycopy(newImages, 0, combinedImages, 0, newImages.length);
                    System.arraycopy(shopImages, 0, combinedImages, newImages.length, 8);

                    System.arraycopy(newImageData, 0, combinedData, 0, newImageData.length);
                    System.arraycopy(imageData, 0, combinedData, newImageData.length, 8);

                    System.arraycopy(newIds, 0, combinedIds, 0, newIds.length);
                    System.arraycopy(imageIds, 0, combinedIds, newIds.length, 8);

                    System.arraycopy(newPrices, 0, combinedPrices, 0, newPrices.length);
                    System.arraycopy(prices, 0, combinedPrices, newPrices.length, 8);

                    shopImages = combinedImages;
                    imageData = combinedData;
                    prices = combinedPrices;
                    imageIds = combinedIds;
                    ownedCount += 8;
                } else {
                    // Paging forward: old entries 8 to 15 are kept, followed by the new batch,
                    // with selection on the first new item at index 8 of tab 2.
                    selectedIndex = 8;
                    tabIndex = 2;

                    Image[] combinedImages = new Image[8 + count];
                    byte[][] combinedData = new byte[8 + count][];
                    int[] combinedIds = new int[8 + count];
                    int[] combinedPrices = new int[8 + count];

                    System.arraycopy(shopImages, 8, combinedImages, 0, 8);
                    System.arraycopy(newImages, 0, combinedImages, 8, newImages.length);

                    System.arraycopy(imageData, 8, combinedData, 0, 8);
                    System.arraycopy(newImageData, 0, combinedData, 8, newImageData.length);

                    System.arraycopy(imageIds, 8, combinedIds, 0, 8);
                    System.arraycopy(newIds, 0, combinedIds, 8, newIds.length);

                    System.arraycopy(prices, 8, combinedPrices, 0, 8);
                    System.arraycopy(newPrices, 0, combinedPrices, 8, newPrices.length);

                    shopImages = combinedImages;
                    imageData = combinedData;
                    prices = combinedPrices;
                    imageIds = combinedIds;
                }
            }
        }

        if (shopImages != null) {
            // The grid shows two rows per page; for example 10 images give a rowCount of 3.
            itemsPerPage = 2;
            rowCount = shopImages.length % 4 == 0 ?
                    shopImages.length / 4 : shopImages.length / 4 + 1;
        }

        if (state == 17) {
            listener.getRankScreen().onLoadResult(count);
            display.setWindow(listener.getRankScreen());
        } else if (state == 15) {
            listener.getOptionScreen().onAvatarsLoaded(count);
            display.setWindow(listener.getOptionScreen());
        }
    }
}
