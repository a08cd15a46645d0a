/*
 * Shows a full-screen catalog of item sprites for one category, lets the player move between the
 * item row, an accessory chooser and a scrollable detail area, and reports the choice to a
 * listener. setItems loads the parallel per-item arrays and resets the selection. paint recomputes
 * the layout, rebuilds the focus stops and draws, and handleKey then changes selection, focus and
 * scroll using the values paint left behind. Confirm and cancel call GameRoomScreen.useItem or
 * GameCanvas2.startPurchase, depending on the listener's type. Static members hold the remaining
 * times of the two doubling items, types 608 and 701, and an Integer-to-Long value cache shared by
 * all instances.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemCatalog {
    /**
     * Keys are Integer and values Long, as getCachedValue reads them; while this is null every
     * lookup yields 0.
     */
    public static Hashtable valueMap = null;

    //變數
    public static long battlePowerBonus = 0L; // 雙倍戰力道具的有效時間
    /**
     * Written by setBoostValue and read by getBoostValue for type 701.
     */
    public static long expBonus = 0L; // 雙倍經驗值道具的有效時間

    //建構常數
    public static String battlePowerLabel = "雙倍戰力"; // 戰鬥力加成道具的標籤
    public static String expLabel = "雙倍經驗值"; // 經驗值加成道具的標籤
    public static String muteLabel = "禁言"; // 禁言道具的標籤
    public static String pigHeadCannonLabel = "豬頭炮"; // 豬頭炮道具的標籤
    public static String repeatUseMessage = "不能重複對該玩家使用本道具。"; // 對同一玩家重複使用道具時的提示

    //靜態資源
    private static final String[] categoryNames = new String []{"系統道具", "遊戲道具"};

    /** 書寫行距就是描述文字換行時的高度間距 */
    private int lineHeight;

    //計算用
    /** 滾軸的x坐標 */
    private int scrollBarX;
    /** 選單清單的起始y坐標 */
    private int listTop;
    /** 傳給捲軸的捲動偏移量 */
    private int clipOffset;
    /** 内容總高 */
    private int contentHeight;

    /** 滾軸的寬度 */
    private int scrollBarWidth = 4;
    /** 可見高度（窗口中可顯示的像素高度） */
    private int visibleHeight;
    /** 顯示高度正常情況下可顯示的列數 */
    private int visibleRows;
    /** 內容總行數 */
    private int rowCount;

    //图像，按鈕
    /** 左箭頭圖像 */
    private AnimatedSprite leftArrow;
    /** 右箭頭圖像 */
    private AnimatedSprite rightArrow;

    //焦點
    /** 焦點可停留的區域 */
    private int[] focusStops;
    /** 道具類別（1=系統道具，其他=遊戲道具） */
    private int mode;

    //道具屬性
    /** 各個選項的道具片圖 */
    private AnimatedSprite[] items;
    /** 道具類型陣列(道具ID) */
    private int[] itemTypes;

    /** 價格陣列 */
    private long[] prices;
    /** 道具的持續時間陣列 */
    private long[] durations;
    /** 使用物件名稱陣列 [道具][選項] */
    private String[][] accessoryNames;
    /** 使用物件ID [道具][選項] */
    private long[][] accessoryIds;

    //說明文字屬性
    /** 說明文字的各行資訊 [道具索引][文字行] */
    private String[][] descriptionLines;

    /** 選定的道具指數 */
    private int selectedIndex;
    /** 每個道具選定的配件指數 */
    private int[] selectedSubIndex;
    /** 焦點區域 0=道具選擇, 1=物件選擇, 2=捲動區域 */
    private int focusArea;

    /** 每行可顯示的道具數 */
    private int columns;
    /** 道具數量 */
    private int itemCount;

    /** 第一個道具的X坐標 */
    private int firstColumnX;
    /** 目前繪製的Y坐標 */
    private int drawY;
    /** 內容捲動的Y偏移量 */
    private int scrollY;
    /** 內容是否超出可見高度 */
    private boolean hasOverflow;
    /** whether visible */
    public boolean visible;

    public static Image arrowImage;
    /** 選取框四角的精靈 */
    private AnimatedSprite[] cursorSprites;

    //還有其他
    /** 字體 */
    private Font font;
    /** 遊戲本體畫布 */
    private GameCanvas2 canvas;
    /** 選擇結果的接收者 */
    public Object listener;
    /** 道具圖像額外佔用的行數 */
    private int extraRows;

    /** 滾動步驟數 */
    private int scrollSteps = 0;

    /**
     * Takes the canvas and font from the client, builds the four selection-corner sprites from one
     * shared image, and sets lineHeight to the font height plus 2, the step used by all layout and
     * scrolling.
     */
    public ItemCatalog(GameClient client) {
        // Canvas
        canvas = client.gameCanvas;
        // 字體
        font = GameCanvas2.getFont();
        // 選取框四角
        cursorSprites = new AnimatedSprite[4];
        // Load Images
        Image image = UiUtils.loadImages(new int[]{15})[0];
        // All four corners use the same image; the frame that paint sets on each one decides how
        // that corner looks.
        for(int i = 0; i < cursorSprites.length; i++)
        {
            cursorSprites[i] = new AnimatedSprite();
            cursorSprites[i].setImage(image, 2);
        }

        //行距
        lineHeight = font.getHeight() + 2;
    }

    /** 設定道具 */
    public final void setItems(int idx, AnimatedSprite[] itm, int[] types, long[] pricesArr, long[] durationsArr,
            String[][] names, long[][] ids, String[] desc) {
        // 道具類別
        mode = idx;
        // 道具圖像
        items = itm;
        // ID
        itemTypes = types;
        // 價格
        prices = pricesArr;
        // 持續時間
        durations = durationsArr;

        // 配件
        accessoryNames = names;
        // 飾品-ID
        accessoryIds = ids;

        // 詳盡說明
        if (desc != null) {
            // Each description is wrapped to the canvas width minus a 10-pixel margin, so
            // descriptionLines[i] holds the display lines for item i; paint indexes it by
            // selectedIndex, so desc needs one entry per item.
            descriptionLines = new String[desc.length][];
            for (int i = 0; i < desc.length; i++) {
                descriptionLines[i] = UiUtils.wrapText(desc[i], font, canvas.getWidth() - 10, false);
            }
        }

        // 尺寸
        if (itm != null && itm.length > 0) {
            // Columns that fit, with 4-pixel gaps, in the width minus 14; for example, width 240
            // and 32-pixel sprites give 226 / 36 = 6. If every sprite fits, the row is centered:
            // three sprites start at (240 - 108 + 4) / 2 = 68. Otherwise it starts at x 9. Only
            // the first sprite's size is used, so all sprites are treated as one size.
            columns = (canvas.getWidth() - 10 - 4) / (itm[0].getWidth() + 4);
            // 開始點
            firstColumnX = columns < itm.length ?
                           9
                           : (canvas.getWidth() - ((itm[0].getWidth() + 4) * itm.length) + 4) / 2;
            itemCount = itm.length;
            // Works out to ceil(spriteHeight / lineHeight) - 1, the lines the sprite takes beyond
            // its own; a 32-pixel sprite with lineHeight 14 gives (32 + 14 - 1) / 14 - 1 = 2.
            extraRows = ((itm[0].getHeight() + font.getHeight() + 2) - 1) / (font.getHeight() + 2) - 1;
        }
        // 選取指數
        selectedIndex = 0;
        // 選取焦點
        focusArea = 0;
        // Scroll position and step count are reset together, because handleKey relies on
        // scrollSteps to know when the view is back at the top.
        scrollY = 0;
        scrollSteps = 0;
        // One accessory index per item, each starting at 0, so every item keeps its own accessory
        // choice while the player browses.
        selectedSubIndex = new int[itm.length];
    }

    /**
     * Builds the focus areas that up and down can reach. The item row is always included. The
     * accessory chooser is added only in mode 2 when the selected item has more than one
     * accessory, and the scroll area only when content overflows. paint calls this, so handleKey
     * works with the stops of the last drawn frame.
     */
    private void updateFocusOrder() {
        int[] order = new int[] {0};
        if (mode == 2 && accessoryNames != null && accessoryNames.length > 0) {
            if (accessoryNames[selectedIndex].length > 1) {
                order = UiUtils.appendInt(order, 1);
            }
        }
        if (hasOverflow) {
            order = UiUtils.appendInt(order, 2);
        }
        focusStops = order;
    }

    /** 按鍵操作 */
    public final void handleKey(int keycode, int action) {
        // The right soft key cancels before any other key is looked at.
        if (GameCanvas2.isRightSoftKey(keycode)) {
            notifyCancel();
            return;
        }
        // The left soft key or action 8, the MIDP FIRE game action, confirms.
        if (GameCanvas2.isLeftSoftKey(keycode) || action == 8) {
            notifyConfirm();
            return;
        }
        switch (action) {
            case 6: //下
                {
                    // Moves focus to the next stop; on the last stop, or if the current area is
                    // not in the list, focus stays put.
                    int idx = UiUtils.indexOf(focusArea, focusStops);
                    if (idx != -1 && idx + 1 <= focusStops.length - 1 ) {
                        focusArea = focusStops[idx + 1];
                    }
                }
                // Once focus is on the scroll area, each further down press scrolls by one line.
                if (focusArea == 2) {
                    // If already at the bottom, do not scroll further
                    if ((visibleHeight - scrollY) < contentHeight) {
                        scrollY += -(font.getHeight() + 2);
                        scrollSteps += 1;
                    }
                }
                break;
            case 1: //上
                // Up first undoes scroll steps one line at a time, clamping scrollY at 0. Focus
                // moves up only once scrollSteps is 0, and that can happen in the same press that
                // undoes the last step.
                if (scrollSteps > 0) {
                    if (focusArea == 2) {
                        scrollY += font.getHeight() + 2;
                        scrollSteps -= 1;
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                    }
                }
                if (scrollSteps != 0) {
                    break;
                }
                int idx = UiUtils.indexOf(focusArea, focusStops);
                if (idx != -1 && idx - 1 >= 0) {
                    focusArea = focusStops[idx-1];
                }
                break;
            case 2: //左
                if (focusArea == 0) {
                    // Wraps around: with 5 items, index 0 goes to 4; adding itemCount keeps the
                    // left operand of % non-negative.
                    selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
                } else if (focusArea == 1) {
                    // Left on the accessory chooser steps the selected item's accessory index
                    // backwards, with the same wrap over its accessory count.
                    selectedSubIndex[selectedIndex] = (selectedSubIndex[selectedIndex] + accessoryNames[selectedIndex].length - 1) % accessoryNames[selectedIndex].length;
                }
                break;
            case 5: //右
                if (focusArea == 0) {
                    // Right wraps from the last item back to index 0; this case then falls into
                    // the empty default.
                    selectedIndex = (selectedIndex + 1) % itemCount;
                } else if (focusArea == 1) {
                    selectedSubIndex[selectedIndex] = (selectedSubIndex[selectedIndex] + 1) % accessoryNames[selectedIndex].length;
                }
            default:
        }
    }

    /** 取消用戶選擇，并關閉目錄 */
    private void notifyCancel() {
        // Cancel passes -1 for every argument, so the listener can tell that no choice was made,
        // and then hides the catalog.
        if (listener != null) {
            if (listener instanceof GameRoomScreen) {
                ((GameRoomScreen) listener).useItem(-1, -1, -1);
            } else if (listener instanceof GameCanvas2) {
                ((GameCanvas2) listener).startPurchase(-1, -1);
            }
        }
        visible = false;
    }

    /** 确认用户选择 */
    private void notifyConfirm() {
        // Passes the selected item's type and its chosen accessory id, or -1 when there are no
        // accessory ids; GameRoomScreen also gets the price. visible is not changed here.
        if (listener != null) {
            if (listener instanceof GameRoomScreen) {
                ((GameRoomScreen) listener).useItem(
                    itemTypes[selectedIndex],
                    prices[selectedIndex],
                    accessoryIds != null ? accessoryIds[selectedIndex][selectedSubIndex[selectedIndex]] : -1);
            } else if (listener instanceof GameCanvas2) {
                ((GameCanvas2) listener).startPurchase(
                    itemTypes[selectedIndex],
                    accessoryIds != null ? accessoryIds[selectedIndex][selectedSubIndex[selectedIndex]] : -1);
            }
        }
    }

    /** 繪圖 */
    public final void paint(Graphics g) {
        // While hidden, or before setItems has supplied items, nothing is drawn and no layout
        // field is updated.
        if (!visible) return;
        if (items == null) return;
        // 標題標籤色：白（預設）
        int labelColor = 0xFFFFFF;

        // 背景
        UiUtils.drawTiledBackground(g, 0, 0, canvas.getWidth(), canvas.getHeight() - BaseScreen.buttonHeight, 0xBA000000);
        // 標題的Y座標
        drawY = 5;
        int centerX = canvas.getWidth() / 2; // 水平中央

        // 滾軸
        // x (右貼)
        scrollBarX = canvas.getWidth() - scrollBarWidth;
        // 選單清單的起始 y 坐標
        listTop = drawY + lineHeight + 2;
        // 正常显示时的可见行数（清单区域的高度除以行高）
        visibleRows = (canvas.getHeight() - BaseScreen.buttonHeight -listTop) / lineHeight;
        // 可见高度：列表可见行数乘以行高
        visibleHeight = visibleRows * lineHeight;
        // 内容总行数：包括上方的道具图标、间隔、下方描述以及额外项（持续时间、配件选择）
        rowCount = 2 + extraRows /* 道具圖像與間隔 */
                    + 1 /* 價格 */
                    + descriptionLines[selectedIndex].length /* 描述文字 */
                    + ((durations != null && durations.length > 0) ? 1 : 0) /* 有效時間 */
                    + ((accessoryNames != null && accessoryNames.length > 0) ? 1 : 0) ; /* 使用物件 */
        // For example, extraRows 2, three description lines, and both durations and accessories
        // present give 2 + 2 + 1 + 3 + 1 + 1 = 10 rows, so contentHeight is 140.
        contentHeight = rowCount * lineHeight;
        // The scroll bar takes the scrolled distance as a positive offset.
        clipOffset = -scrollY;
        //內容超出可見高度時需要捲動
        hasOverflow = contentHeight > visibleHeight;

        // Rebuilt on every frame, because overflow and the selected item's accessory count change
        // with the selection.
        updateFocusOrder();

        // 標題(品項類別表示）
        g.setColor(labelColor);
        g.drawString(categoryNames[mode == 1 ? 0 : 1], centerX, drawY, Graphics.HCENTER|Graphics.TOP);
        drawY += lineHeight;

        // 標題下方的灰色細線
        g.setColor(0xCCCCCC);
        g.drawLine(0, drawY, canvas.getWidth(), drawY);
        // Clips to the list area so scrolled content cannot cover the title; from here on, drawY
        // includes the scroll offset.
        g.setClip(0, listTop, canvas.getWidth(), visibleHeight);
        drawY += scrollY; //繪製區域的起始點加上捲軸運動的偏移量
        drawY += lineHeight; //加上一行的間隔

        // 道具圖像
        for (int i = 0; i < items.length; i++) {
            // 以行的中間為基準放置
            items[i].setPosition(firstColumnX + i * (items[i].getWidth() + 4), drawY - (lineHeight/2));
            // Each sprite sits 4 pixels after the one before it, with its top half a line above
            // drawY.
            items[i].paint(g);
        }

        // 選取框四角的焦點游標
        if (cursorSprites != null) {
            // Each corner sprite is centered on one corner of the selected sprite. The low frame
            // bit is 0 while focus is on the item row and 1 otherwise; the corners differ only in
            // the value shifted into the upper bits.
            for (int j = 0; j < cursorSprites.length; j++) {
                if (j == 0) {
                    // 左上角
                    cursorSprites[j].setPosition(
                        items[selectedIndex].getX() - cursorSprites[j].getWidth()/2,
                        items[selectedIndex].getY() - cursorSprites[j].getHeight()/2
                    );
                    cursorSprites[j].setFrame(focusArea == 0 ? 0 : 1);
                } else if (j == 1) {
                    // 左下角
                    cursorSprites[j].setPosition(
                        items[selectedIndex].getX() - cursorSprites[j].getWidth()/2,
                        items[selectedIndex].getY() + items[selectedIndex].getHeight() - cursorSprites[j].getHeight()/2
                    );
                    cursorSprites[j].setFrame(0x6 << 16 | (focusArea == 0 ? 0 : 1));
                } else if (j == 2) {
                    // 右下角
                    cursorSprites[j].setPosition(
                        items[selectedIndex].getX() + items[selectedIndex].getWidth() - cursorSprites[j].getWidth()/2,
                        items[selectedIndex].getY() + items[selectedIndex].getHeight() - cursorSprites[j].getHeight()/2
                    );
                    cursorSprites[j].setFrame(0x3 << 16 | (focusArea == 0 ? 0 : 1));
                } else if (j == 3) {
                    // 右上角
                    cursorSprites[j].setPosition(
                        items[selectedIndex].getX() + items[selectedIndex].getWidth() - cursorSprites[j].getWidth()/2,
                        items[selectedIndex].getY() - cursorSprites[j].getHeight()/2
                    );
                    cursorSprites[j].setFrame(0x5 << 16 | (focusArea == 0 ? 0 : 1));
                }
                cursorSprites[j].paint(g);
            }
            // Skips the extra rows taken by the sprite's height, matching extraRows in rowCount.
            drawY += (extraRows * lineHeight);
        }
        drawY += lineHeight; //加上一行的間隔

        // 繪細線
        g.setColor(0xCCCCCC);
        // The separator sits a quarter line above the price row.
        g.drawLine(0, drawY - (lineHeight/4), canvas.getWidth(), drawY - (lineHeight/4));

        //道具明細（價格、有效時間）

        // 價格
        g.setColor(labelColor);
        // Items of kind 1 show an hourly price.
        g.drawString(
            "價格：" +  prices[selectedIndex] + (itemKind(itemTypes[selectedIndex]) == 1 ? "蛙幣/小時" : "蛙幣")
            , 5
            , drawY
            , Graphics.LEFT | Graphics.TOP
        );

        drawY += lineHeight; //再往下一行
        // 效果持續時間
        if (durations != null && durations.length > 0) {
            // The duration is the shared static time for types 608 and 701, and 0 for other types,
            // not the entry in durations.
            g.drawString(
               "有效時間：" + UiUtils.formatDuration(getBoostValue(itemTypes[selectedIndex]))
                , 5
                , drawY
                , Graphics.LEFT | Graphics.TOP
            );
            drawY += lineHeight;
        }
        // 顯示配件（如果有）
        if (accessoryNames != null && accessoryNames[selectedIndex] != null && accessoryNames[selectedIndex].length > 0) {
            // 只有一個物件時直接顯示名稱
            String label = "使用物件：";
            // A single accessory name is shown inline; with several, the name is drawn between
            // arrows instead.
            if (accessoryNames[selectedIndex].length == 1) {
                label += accessoryNames[selectedIndex][selectedSubIndex[selectedIndex]];
            }
            g.drawString(
               label
                , 5
                , drawY
                , Graphics.LEFT | Graphics.TOP
            );
            // The arrow sprites are loaded the first time they are needed and reused afterwards.
            if (accessoryNames[selectedIndex].length > 1) {
                // 圖像
                if (leftArrow == null || rightArrow == null) {
                    //load images
                    Image imageR = UiUtils.loadImages(new int[]{16})[0];

                    // 左右箭頭
                    leftArrow = new AnimatedSprite();
                    leftArrow.setImage(imageR, 2);

                    rightArrow = new AnimatedSprite();
                    rightArrow.setImage(imageR, 2);

                }
                // Frame 0 marks the chooser as focused; the right arrow adds a value in the upper
                // bits.
                leftArrow.setFrame(focusArea == 1 ? 0 : 1);
                rightArrow.setFrame((0x2 << 16) | (focusArea == 1 ? 0 : 1));

                //繪制左右箭頭并顯示中間的物件名稱（兩件以上時）
                UiUtils.drawIconLabel(g, leftArrow, rightArrow
                    , accessoryNames[selectedIndex][selectedSubIndex[selectedIndex]]
                    , 5 + UiUtils.measureWidth(label, GameCanvas2.getFont())
                    , drawY
                    , UiUtils.measureWidth(accessoryNames[selectedIndex][selectedSubIndex[selectedIndex]], GameCanvas2.getFont()) + 10
                    , 4
                    , GameCanvas2.getFont()
                    , 8
                );
            }
            // Only one row is used, whether the name is inline or between arrows.
            drawY += lineHeight;
        }
        // 文本信息（高級說明）
        g.setColor(labelColor);
        // The description comes last, so it is the part that scrolls out of view at the bottom.
        for (int i = 0; i < descriptionLines[selectedIndex].length; i++) {
            g.drawString(descriptionLines[selectedIndex][i], 5, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += lineHeight;
        }

        //滾動條圖
        UiUtils.drawScrollBar(
            g
            , scrollBarX
            , listTop
            , scrollBarWidth
            , visibleHeight
            , clipOffset
            , contentHeight
            , new int[] {
                0xE0ECF7,
                0xB4CFE8,
                0xC0E1FF,
                0x6A8EB9
            }
        );
        // Restores the full clip so the soft-key buttons below the list area can be drawn.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        // 繪左按鈕
        UiUtils.drawImageTile(g, BaseScreen.buttonStrip, 0, 0, canvas.getHeight() - BaseScreen.buttonHeight, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
        // 繪右按鈕
        UiUtils.drawImageTile(g, BaseScreen.buttonStrip, 2, canvas.getWidth() - BaseScreen.buttonWidth, canvas.getHeight() - BaseScreen.buttonHeight, BaseScreen.buttonWidth, BaseScreen.buttonHeight);
    }

    //計價方式：1=按小時計價，2=一般
    public static int itemKind(final int typeId) {
        // Types 608 and 701 are priced per hour (kind 1); every other type is kind 2.
        final int result;
        switch (typeId) {
            case   608: // 雙倍戰鬥力
            case   701: // 雙倍經驗
                result = 1;
                break;
            default:
                result = 2;
                break;
        }
        return result;
    }

    //設定雙倍道具的有效時間
    public static void setBoostValue(int typeId, long price) {
        // The value goes into the static time for 608 or 701; other types are ignored.
        switch (typeId) {
            case   608: // 雙倍戰鬥力
                battlePowerBonus = price;
                break;
            case   701: // 雙倍經驗
                expBonus = price;
                break;
            default:
                break;
        }
    }

    //雙倍道具的標籤
    public static String getBoostLabel(final int typeId) {
        // Any type other than 608 or 701 gets an empty label.
        String result = "";
        switch (typeId) {
            case   608: // 雙倍戰鬥力
                result = battlePowerLabel;
                break;
            case   701: // 雙倍經驗
                result = expLabel;
                break;
            default:
                break;
        }
        return result;
    }
    

    /**
     * 取得快取中對應 key 的數值，沒有時返回0。
     */
    public static long getCachedValue(int key){
        Long longObject;
        // A missing map or a missing key both give 0, so callers cannot tell an absent key from a
        // stored zero.
        if( valueMap != null && (longObject = (Long) valueMap.get(new Integer(key))) != null ) return longObject.longValue();
        return 0;
    }

    /**
     * 取得道具效果的持續時間。
     * 当道具未設定時，將返回0。
     */
    private static long getBoostValue(int typeId) {
        // Any type other than 608 or 701 returns 0, which paint formats as the duration.
        long result = 0;
        switch (typeId) {
            case   608: // 雙倍戰鬥力
                result = battlePowerBonus;
                break;
            case   701: // 雙倍經驗
                result = expBonus;
                break;
            default:
                break;
        }
        return result;
    }

}
