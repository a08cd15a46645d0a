/*
 * Runs a settings screen with several pages chosen by mode: a main menu (1) leading to game
 * toggles (2), background choice (3), chat phrase editing (4) and an avatar shop (5, with a paged
 * purchase grid as 6). paint and handleKey branch on mode, and onResult maps the soft-key labels
 * set by updateMenuButtons to per-page actions, with handleRightSoftKey returning to the main
 * menu. Toggle values are read from listener settings when the game page opens and written back
 * only on confirm. Avatar pages request data from the server with an ownedCount offset, and
 * onAvatarsLoaded either enters the grid or rolls that offset back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ProfileSettingsScreen extends MenuPanel implements StringCallback, Callback, CommandListener
{
    /**
     * The constructor leaves mode at 0, which no paint case handles, so nothing page-specific is
     * drawn until a page method sets it.
     */
    private int mode; //1:個人設置  2、遊戲设置 3.主题设置 4、聊天语设置 5、设置档头像 6、更多头像
    private Image icon = null; //图标
    /**
     * These four toggles hold 0 or 1 parsed from stored settings; the left key sets 1, the right
     * key sets 0, and saveGameSettings writes back only the ones that differ.
     */
    private int sound;
    private int startupSound;
    private int spectate;
    private int friendNotice;

    private String chatPhrases[] = null; //聊天语言

    private final static String mainMenuItems[] = {
        "\u904A\u6232\u8A2D\u7F6E", "\u80CC\u666F\u8A2D\u7F6E", "\u804A\u5929\u8A9E\u8A2D\u7F6E", "\u66F4\u6539\u982D\u50CF"
    };
    private final static String backgroundNames[]  = {
        "\u91D1\u8272\u8F1D\u714C(\u9ED8\u8A8D)", "\u85CD\u8272\u6D77\u6D0B", "\u7DA0\u8272\u5FC3\u60C5", "\u9ED1\u8272\u5E7D\u9748"
    };
    /**
     * The icon is treated as a horizontal strip of three equal frames, so each frame is a third of
     * its width and its full height.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    //遊戲設置
    private String menuItems[];
    private int optionCount;
    /**
     * Number of game-setting rows that fit on one page, computed in showGameSettings from
     * listHeight and lineHeight.
     */
    private int itemsPerPage3;
    private boolean isLimited = false; //是否只显示音效设置
    /**
     * Window to go back to when the limited sound-only page was opened from elsewhere; only used
     * while isLimited is true.
     */
    private BaseScreen returnScreen = null;
    public ProfileSettingsScreen(GameClient parent, GameCanvas2 canvas, String title){
        super(parent, canvas, title);
        super.state = 15;
        // A single image is loaded and kept as icon; it serves both as the list icon strip and as
        // the source of the toggle frames.
        icon = UiUtils.loadImages(new int[] {
            0x65
        })[0];
        thumbWidth = icon.getWidth()/3;
        thumbHeight = icon.getHeight();
    }

    /**
     * Drops image, phrase and shop references so they can be collected once the screen is left for
     * the confirm screen.
     */
    public final void clearStyledText() {
        icon = null;
        chatPhrases = null;
        imageData = null;
        shopImages = null;
        imageIds = null;
        prices = null;
    }

    //只显示音效设置
    public final void handleLeftSoftKey() {
        // Remembers the current window before switching so that confirm or back on the limited
        // page returns there instead of to the main menu.
        returnScreen = display.currentWindow;
        isLimited = true;
        showGameSettings();
        updateMenuButtons();
        display.setWindow(this);
    }

    public final void paint(Graphics g) {
        switch(mode) {
        case 1: //个人设置
        case 3: //主题设置
        case 4: //聊天语设置
            super.paint(g);
            break;
        case 2: //遊戲設置
            super.paint(g);
            // Draws only the rows of the current page, stopping at optionCount; with three rows
            // per page and four options, page 1 draws just index 3.
            for(int i = pageIndex*itemsPerPage3; i < ((pageIndex + 1)*itemsPerPage3 > optionCount ? optionCount : (pageIndex + 1)*itemsPerPage3); i++) {
                int val = 0;
                switch(i) {
                case 0: //声音
                    val = sound;
                    break;

                case 1:
                    val = startupSound;
                    break;
                case 2:
                    val = spectate;
                    break;
                case 3:
                    val = friendNotice;
                    break;
                }
                // Row y is relative to the page, so index 3 on page 1 with three rows per page
                // lands at listY.
                drawOptionRow(g, menuItems[i], "\u6253\u958B", "\u95DC\u9589", val, listY + lineHeight*(i - pageIndex*itemsPerPage3), i);
            }

            super.drawPageArrows(g);
            break;
        case 5: //设置档头像设置
            super.paint(g);
            drawAvatarLabel(g);
            break;
        case 6: //个人头像设置
            if(shopImages != null && shopImages.length > 0)
                drawShopGrid(g);
            break;
        }
    }

    public final boolean handleKey(int keyCode, int action) {
        // The base class gets the key first; game and avatar keys are handled only when it does
        // not consume it.
        if(super.handleKey(keyCode, action)) {
            return true;
        }
        if(mode == 2) { //遊戲設置
            switch(action) {

            case 1: //上
                // Moves up within a page; on page 0 any index above 0 may decrement, on later
                // pages only when not on the page's first row.
                if((selectedIndex > 0 && pageIndex == 0) || pageIndex > 0 && selectedIndex % itemsPerPage3 != 0) {
                    selectedIndex--;
                    break;
                }
                if(selectedIndex > 0 && pageIndex > 0 && selectedIndex % itemsPerPage3 == 0) {
                    pageIndex--;
                    selectedIndex--;
                }
                break;

            case 6: //下
                // With two rows per page, index 1 going down has (1+1)%2==0, so the page advances
                // and selection jumps to index 2, the new page's first row.
                if(selectedIndex < optionCount - 1 && (selectedIndex + 1) % itemsPerPage3 !=  0) {
                    selectedIndex++;
                } else if(selectedIndex < optionCount - 1 && (selectedIndex + 1) % itemsPerPage3 == 0) {
                    pageIndex++;
                    selectedIndex = pageIndex*itemsPerPage3;
                }
                // Clamps keep the selection and page inside range after the page jump.
                if(selectedIndex > optionCount - 1)
                    selectedIndex = optionCount - 1;
                if(pageIndex > super.pageTotal - 1)
                    pageIndex--;
                break;

            case 2: //左
                // Left stores 1 for the selected toggle and right stores 0; indexes past the
                // option count are ignored.
                switch(selectedIndex) {
                case 0:
                    sound = 1;
                    break;

                case 1:
                    startupSound = 1;
                    break;
                case 2:
                    spectate = 1;
                    break;
                case 3:
                    friendNotice = 1;
                    break;
                }
                break;

            case 5: //右
                switch(selectedIndex) {
                case 0:
                    sound = 0;
                    break;

                case 1:
                    startupSound = 0;
                    break;
                case 2:
                    spectate = 0;
                    break;
                case 3:
                    friendNotice = 0;
                    break;
                }
                break;

            }
            display.repaint();
        } else
        if(mode == 6) { //头像设置
            // Without loaded avatars every key is swallowed so the grid code never indexes an
            // empty array.
            if(shopImages == null || shopImages.length <= 0) {
                return true;
            }
            switch(action) {
            case 1: //上
                // The grid is four avatars per row, so moving up a row subtracts 4 from the
                // selection and tabIndex tracks the row.
                if(tabIndex > 0) {
                    tabIndex--;
                    selectedIndex -= 4;
                    return true;
                }
                // On the top row, paging back requests the previous batch; loading is set true so
                // onAvatarsLoaded knows to add the 16 back if the request fails.
                if(tabIndex == 0 && ownedCount - 16 > 0) {
                    loading = true;
                    display.enqueueUrgent(null, "\u6B63\u5728\u7372\u53D6\u66F4\u591A\u982D\u50CF...");
                    ownedCount -= 16;
                    listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
                }
                return true;

            case 2: //左
                if(selectedIndex > 0) {
                    selectedIndex--;
                    tabIndex = selectedIndex / 4;
                }
                return true;

            case 5: //右
                if(selectedIndex < shopImages.length - 1) {
                    selectedIndex++;
                    tabIndex = selectedIndex / 4;
                }
                return true;
            case 6: //下
                // Moves down a row only if one exists, clamping the selection to the last avatar
                // when the row below is short.
                if(shopImages.length > (tabIndex + 1)*4) {
                    tabIndex++;
                    selectedIndex += 4;
                    if(selectedIndex > shopImages.length - 1)
                        selectedIndex = shopImages.length - 1;
                    return true;
                }
                // At the bottom, a further batch of 8 is requested; loading false tells
                // onAvatarsLoaded to subtract the 8 again on failure.
                if(hasMore) {
                    loading = false;
                    display.enqueueUrgent(null, "\u6B63\u5728\u7372\u53D6\u66F4\u591A\u982D\u50CF...");
                    ownedCount += 8;
                    listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
                }
                return true;
            }
        }
        return true;
    }

    private void showGameSettings() {
        mode = 2; //遊戲設置
        if(!isLimited) {
            optionCount = 4;
            menuItems = (new String[] {
                "\u8072\u97F3\u8A2D\u7F6E", "\u555F\u52D5\u63D0\u793A\u8072\u97F3", "\u65C1\u89C0\u8A2D\u7F6E", "\u597D\u53CB\u4E0A\u7DDA\u901A\u77E5"
            });
        } else {
            menuItems = (new String[] {
                "\u8072\u97F3\u8A2D\u7F6E"
            });
            optionCount = 1;
        }

        // Each toggle is loaded from its own numbered setting, parsed as an integer.
        sound = Integer.parseInt(listener.getSetting(8));
        startupSound  = Integer.parseInt(listener.getSetting(36));
        spectate = Integer.parseInt(listener.getSetting(17));
        friendNotice = Integer.parseInt(listener.getSetting(37));
        setItems((String[]) null);


        // Each row holds two text lines, title then toggle line, drawn at y and y+lineHeight/2;
        // the row is sized by whichever is taller, two thumbnails plus 4 or twice display.height
        // plus 8.
        super.lineHeight = thumbHeight > display.height + 4 ? thumbHeight*2 + 4 : (display.height + 8)*2;
        itemsPerPage3 = listHeight / super.lineHeight;

        setTextAndFrame("\u904A\u6232\u8A2D\u7F6E", 0xa);
        // Ceiling division: four options with three per page give (4+3-1)/3 = 2 pages.
        super.pageTotal = (optionCount + itemsPerPage3 - 1) / itemsPerPage3;
    }

    /**
     * Draws one game-setting row as a rounded box, highlighted when index matches selectedIndex,
     * with the title on the top half and two labels each followed by a toggle frame on the bottom
     * half.
     */
    private void drawOptionRow(Graphics g, String title, String label1, String label2, int toggleStatus, int y, int index) {
        int padding = 1;
        y -= padding;
        int height = super.lineHeight - padding*2;
        Font font = g.getFont();

        g.setColor(selectedIndex == index ? 0xFCEA24 : 0xFFFFFF); //找到选项
        g.fillRoundRect(textX, y, display.getWidth()-textX*2, height, 10, 10);

        g.setColor(0x000000);
        g.drawRoundRect(textX, y, display.getWidth()-textX*2, height, 10, 10);

        // vOff centers text vertically in a half row and turnOffX centers a thumbnail in a half
        // row.
        int vOff = (super.lineHeight/2 - display.height) / 2;
        int turnOffX = (super.lineHeight/2 - thumbHeight) / 2;
        g.setClip(textX, y, display.getWidth()-textX*2, height);
        // Free width is split into three equal gaps; for width 240, textX 10, labels 20 each and
        // thumbs 16: (240-20-20-20-32-8)/3 = 46.
        int xOffset = (display.getWidth()-2*textX - font.stringWidth(label1) - font.stringWidth(label2) - 2*thumbWidth - 8) / 3;
        g.drawString(title, xOffset + textX, vOff + y, 0);
        g.drawString(label1, xOffset + textX, vOff + y + lineHeight/2, 0);

        int x = textX + xOffset + font.stringWidth(label1) + 4;
        // When the toggle is 1 the first label gets frame 1 and the second gets frame 2; when it
        // is 0 the frames swap, so one side always shows the other frame.
        if(toggleStatus == 1)
            UiUtils.drawImageClipped(g, icon, x, y + turnOffX + lineHeight/2, thumbWidth, 0, thumbWidth, thumbHeight);
        else
            UiUtils.drawImageClipped(g, icon, x, y + turnOffX + lineHeight/2, thumbWidth*2, 0, thumbWidth, thumbHeight);
        g.setClip(textX, y, display.getWidth()-textX*2, height);

        x += thumbWidth + xOffset;
        g.drawString(label2, x, y + vOff + lineHeight/2, 0);

        x += font.stringWidth(label2) + 4;
        if(toggleStatus == 1)
            UiUtils.drawImageClipped(g, icon, x, y + turnOffX + lineHeight/2, thumbWidth*2, 0, thumbWidth, thumbHeight);
        else
            UiUtils.drawImageClipped(g, icon, x, y + turnOffX + lineHeight/2, thumbWidth, 0, thumbWidth, thumbHeight);

        // Resets the clip to the whole display so drawing after this row is not confined to it.
        g.setClip(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * In the avatar grid, applies the selected avatar: stores its raw data under its id, makes it
     * the setting 4 value, caches the image and deducts its price from the coin setting; on other
     * pages it only records spectate.
     */
    public final void updateLayout() {
        if(mode == 6) { //头像设置
            String avatarId = imageIds[selectedIndex] + "";
            Image avatar = shopImages[selectedIndex];
            UiUtils.saveRecord(imageData[selectedIndex], avatarId);
            listener.setSetting(4, avatarId);
            listener.putImage(avatarId, avatar);

            //头像更换成功
            long coins = Long.parseLong(listener.getSetting(21));
            long balance;
            // When setting 28 is "1" four fifths of the price is charged; a price of 50 then costs
            // 50*4/5 = 40, leaving 160 of 200 coins.
            if(listener.getSetting(28).equals("1"))
                balance = coins - prices[selectedIndex]*4/5;
            else
                balance = coins - prices[selectedIndex];
            listener.setSetting(21, balance + "");
        } else {
            listener.setSetting(17, spectate + "");
        }
        display.repaint();
    }


    //保存遊戲設置
    private void saveGameSettings() {
        // Compares each toggle with its stored value; local toggles are written and then saved
        // together by one saveAccount call when any changed.
        boolean flag = false;
        if(sound != Integer.parseInt(listener.getSetting(8)))
        {
            flag = true;
            listener.setSetting(8, sound + "");
        }
        if(startupSound != Integer.parseInt(listener.getSetting(36))) {
            flag = true;
            listener.setSetting(36, startupSound + "");
        }
        // Spectate is not written here but sent to the server with a waiting notice; updateLayout
        // later stores it in setting 17.
        if(spectate != Integer.parseInt(listener.getSetting(17)))
        {
            display.enqueueUrgent(null, "\u6B63\u5728\u4FDD\u5B58...");
            listener.sendProfile(null, null, -1, -1, spectate, null, 0L, -1, -1, null, -2);
        }
        // In limited mode friendNotice is skipped, since that page shows only the sound row.
        if(Integer.parseInt(listener.getSetting(37)) != friendNotice && !isLimited) {
            flag = true;
            listener.setSetting(37, friendNotice + "");
        }
        if(flag)
            listener.saveAccount(null);
    }
    private TextField inputField;
    private String editMode; //修改或新增
    private Form editForm;
    @Override
    public final void onResult(String target) {
        // target is a soft-key label; it is compared against the current left and right labels set
        // by setButtons to decide which side was pressed.
        if(target.equals(leftText)) {
            if(target.equals("option")) {
                // Edit and delete are offered only when phrases exist, so those later handlers can
                // assume a non-empty list.
                super.menu.setItems(chatPhrases != null && chatPhrases.length != 0 ? new String[] {
                    "\u4FEE\u6539", "\u65B0\u589E ", "\u522A\u9664"
                }
                : (new String[] {
                    "\u65B0\u589E "
                }), null);
                super.menu.listener = this;
                super.menu.show();
                return;
            }
            if(target.equals("confirm")) {
                switch(mode) { //遊戲設置範圍
                default:
                    break;

                case 1: // '\001' //个人设置
                    // Saves the main-menu cursor so handleRightSoftKey's restoreCursor(0) returns
                    // to the same item.
                    saveCursor(0);
                    switch(selectedIndex) {
                    case 0:
                        showGameSettings();
                        break;
                    case 1: //更改主题设置
                        mode = 3;
                        setTextAndFrame("\u80CC\u666F\u8A2D\u7F6E", 10);
                        setSingleItems(icon, 3, 0, backgroundNames);
                        // The list selection starts on the background currently in use.
                        selectedIndex = BaseScreen.themeIndex;
                        break;
                    case 2: //更改聊天语设置
                        mode = 4;
                        chatPhrases = GameClient.loadChatLog();
                        showChatList(chatPhrases);
                        break;
                    case 3: //设置档头像
                        mode = 5;
                        showBasicImageShop();
                        break;
                    }
                    break;

                case 2: // '\002' //遊戲設置
                    if(!isLimited) {
                        saveGameSettings();

                        handleRightSoftKey();
                    }
                    else {
                        saveGameSettings();
                        display.setWindow(returnScreen);
                    }
                    break;

                case 3: // '\003' //主题设置
                    // The background choice is stored in the shared static and persisted only when
                    // it actually changed.
                    if(selectedIndex != BaseScreen.themeIndex) { //如果背景编号不等于旧的，重置旧的
                        BaseScreen.themeIndex = selectedIndex;
                        listener.saveAccount(null);
                    }
                    handleRightSoftKey();
                    break;

                case 5: // '\005' //设置档头像设置
                    // Starts the avatar request from offset 1 with a batch size of 8; the reply is
                    // handled via onAvatarsLoaded.
                    ownedCount = 1; //第几页的头像
                    display.showLoading("\u6B63\u5728\u7372\u53D6\u982d\u50CF...");
                    listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
                    break;

                case 6:
                    // Selecting the avatar already set in setting 4 only shows a notice and
                    // returns before any buttons refresh.
                    if(imageIds[selectedIndex] == Integer.parseInt(listener.getSetting(4))) {
                        display.enqueueNotice(null, "\u60A8\u5DF2\u7D93\u8CFC\u8CB7\u6B64\u982D\u50CF\uFF0C\u7121\u9700\u91CD\u8907\u8CFC\u8CB7\uFF01");
                        return;
                    }
                    long coins = Long.parseLong(listener.getSetting(21));
                    // The coin check applies only to priced avatars, so free ones (price 0 or
                    // less) always proceed to the purchase request.
                    if(coins < prices[selectedIndex] && prices[selectedIndex] > 0) { //如果蛙币不足，不让购买
                        display.handleAction(0, "\u86D9\u5E63\u4E0D\u8DB3,\u7121\u6CD5\u8CFC\u8CB7\u500B\u6027\u982D\u50CF,\u662F\u5426\u7ACB\u5373\u7372\u53D6\u86D9\u5E63?");
                        break;
                    }
                    display.enqueueUrgent(null, "\u6B63\u5728\u8CFC\u8CB7...");
                    listener.sendProfile(null, null, -1, imageIds[selectedIndex], -1, null, 0L, -1, -1, null, -2);
                    break;

                case 4: // '\004'
                    break;
                }
                updateMenuButtons();
                display.repaint();
                return;
            }
        } else
        if(target.equals(rightText)) {
            // The back key leaves each page one level up: limited game settings return to
            // returnScreen, the grid returns to the shop, and the main menu leaves the screen.
            switch(mode) { //遊戲設置範圍
            case 2: // '\002' //遊戲設置
                if(!isLimited)
                    handleRightSoftKey();
                else
                    display.setWindow(returnScreen);
                break;

            case 1: // '\001' //个人设置
                // Sets the lobby's shared screen mode before switching, then releases this
                // screen's images and lists.
                LobbyScreen2.screenMode = 1;
                display.setWindow(listener.getConfirmScreen());
                clearStyledText();
                break;

            case 3: // '\003' //主题设置
            case 4: // '\004' //聊天语设置
                handleRightSoftKey();
                // Edited chat phrases are written to storage only once, on leaving the page, and
                // only if something changed.
                if(dirty) {
                    dirty = false;
                    GameClient.saveChatLog(chatPhrases);
                }
                break;

            case 6:
                mode = 5;
                showBasicImageShop();
                break;

            case 5: // '\005' //设置档头像
                handleRightSoftKey();
                break;
            }
        }
    }
    /**
     * Rebuilds the main menu page and resets buttons; every sub-page's back or finished confirm
     * passes through here.
     */
    public final void handleRightSoftKey() {
        mode = 1;
        setTextAndFrame("\u500B\u4EBA\u8A2D\u7F6E", 10);
        setSingleItems(icon, 3, 0, mainMenuItems);
        super.styledText = false;
        // Restores the cursor saved by saveCursor(0) when the sub-page was entered.
        restoreCursor(0);
        setButtons("confirm", 0, "back", 2);
    }

    //更改聊天语
    private boolean dirty = false;

    //显示聊天语列表
    private void showChatList(String items[]) {
        // Shows the phrases as a styled list, adding a hint header when there are none.
        setTextAndFrame("\u804A\u5929\u8A9E\u8A2D\u7F6E", 10);
        super.styledText = true;
        setSingleItems(icon, 3, 0, items);
        if(items == null || items.length == 0) {
            setHeaderText("\u8ACB\u6309\u5DE6\u9375\u6DFB\u52A0\u804A\u5929\u8A9E");
        }
    }
    //删除选中的聊天语
    public final void updateHelpContent() {
        String tempPhrases[] = null;

        // Removes the phrase at selectedIndex by copying earlier items and shifting later ones
        // down; ["a","b","c"] with index 1 becomes ["a","c"], and removing the only phrase leaves
        // null.
        if(this.chatPhrases.length > 1) {
            tempPhrases = new String[this.chatPhrases.length - 1];
            for(int i = 0; i < tempPhrases.length; i++)
                if(i < selectedIndex)
                    tempPhrases[i] = String.valueOf(this.chatPhrases[i]);
                else
                    tempPhrases[i] = String.valueOf(this.chatPhrases[i + 1]);
        }
        this.chatPhrases = tempPhrases;
        showChatList(this.chatPhrases);

        display.repaint();
        GameClient.saveChatLog(this.chatPhrases);
    }
    @Override
    public final void handle(String selectedOption, int index) {
        // Handles a choice from the popup option menu; an index of -1 is treated as no choice and
        // only refreshes buttons.
        if(index == -1) {
            updateMenuButtons();
            display.repaint();
            return;
        }
        if(selectedOption.equals("\u4FEE\u6539")) {
            showEditForm(selectedOption);
        } else
        if(selectedOption.equals("\u65B0\u589E ")) {
            // New phrases are capped at 20; the label compared here includes a trailing space,
            // matching the menu item exactly.
            if(chatPhrases != null && chatPhrases.length >= 20) {
                display.enqueueNotice(null, "\u804A\u5929\u8A9E\u5DF2\u905420\u689D\uFF0C\u4E0D\u80FD\u518D\u589E\u52A0");
                return;
            }
            showEditForm(selectedOption);
        } else
        if(selectedOption.equals("\u522A\u9664")) {
            display.enqueueDialog(null, "\u662F\u5426\u522A\u9664\uFF1F", 9, "\u78BA\u5B9A", 0, "\u53D6\u6D88", 1);
        }
    }

    /**
     * Builds an LCDUI form with a 30-character text field, prefilled with the selected phrase when
     * editing, and hands it to the MIDlet display.
     */
    private void showEditForm(String action) {
        editMode = action;
        editForm = new Form("\u7DE8\u8F2F\u804A\u5929\u8A9E");
        inputField = new TextField("", "", 30, 0); //聊天语文本框
        if(action.equals("\u4FEE\u6539"))
            inputField.setString(chatPhrases[selectedIndex]);
        editForm.append("\u7DE8\u8F2F\u60A8\u7684\u804A\u5929\u8A9E\uFF0C30\u5B57\u4EE5\u5167");
        editForm.append(inputField);
        // Command type 4 is Command.OK and 2 is Command.BACK; both confirm and insert-emoticon are
        // OK type, so commandAction tells them apart by label first.
        editForm.addCommand(new Command("\u78BA\u5B9A", 4, 1));
        editForm.addCommand(new Command("\u53D6\u6D88", 2, 2));
        editForm.addCommand(new Command("\u63D2\u5165\u8868\u60C5", 4, 1));
        editForm.setCommandListener(this);
        listener.display.setCurrent(editForm);
    }

    //编辑聊天语
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // The entered text is trimmed and stripped of carriage returns and line feeds before any
        // use.
        String temp =  UiUtils.replace(inputField.getString().trim(), "\r", "");
        String text = UiUtils.replace(temp, "\n", "");
        // The emoticon picker becomes the canvas's current window; the final setCurrent below then
        // switches back to the canvas, which shows the picker.
        if(command.getLabel().equals("\u63D2\u5165\u8868\u60C5")) {
            EmoticonPicker editScreen = new EmoticonPicker(listener, display, inputField, -1, listener.display.getCurrent());
            display.currentWindow = editScreen;
        } else
        if(command.getCommandType() == 4) {
            // Empty text returns before setCurrent, leaving the form on screen for another try.
            if(text == null || text.length() == 0)
                //聊天语至少不能为空
                return;
            if(editMode.equals("\u4FEE\u6539")) {
                // Editing marks the list dirty only when the text actually differs.
                if(!text.equals(chatPhrases[selectedIndex])) {
                    dirty = true;
                    chatPhrases[selectedIndex] = text;
                }
                listener.display.setCurrent(display);
            } else if(editMode.equals("\u65B0\u589E ")) {
                //新增聊天语
                String phrases[] = null;
                // New phrases go at the end of a copy one longer; a null or empty list starts a
                // one-item array.
                if(chatPhrases != null && chatPhrases.length > 0) //制作文本列表
                {
                    phrases = new String[chatPhrases.length + 1];
                    System.arraycopy(chatPhrases, 0, phrases, 0, chatPhrases.length);
                } else
                    phrases = new String[1];
                phrases[phrases.length - 1]  = text; //新聊天语放在最后
                chatPhrases = phrases;
                dirty = true;
            }
            if(dirty)
                showChatList(chatPhrases);
        }
        // Runs for every other command, including the BACK-type cancel, which therefore just
        // returns to the canvas unchanged.
        listener.display.setCurrent(display);
    }
    private void updateMenuButtons() {
        // While the popup menu is open the back button uses mode 1 instead of 2; the chat page
        // gets the option label so onResult opens the phrase menu.
        if(menu.visible) {
            setButtons("confirm", 0, "back", 1);
        } else {
            if(mode == 4) {
                setButtons("option", 3, "back", 2);
                return;
            }
            setButtons("confirm", 0, "back", 2);
        }
    }

    public final void onAvatarsLoaded(int count) {
        // A positive count enters the grid; the list area is extended upward by tabHeight for it.
        if(count > 0) {
            mode = 6; //头像设置
            setText("\u66F4\u591A\u982D\u50CF"); //更多头像
            clearItems();
            listY -= tabHeight; //更多头像页面
            listHeight += tabHeight;
            setButtons("confirm", 0, "back", 2);
        } else {
            //无数据或者下载失败 回滚页数显示
            ownedCount = loading ? ownedCount + 16 : ownedCount - 8;
            display.setWindow(this);
            display.enqueueNotice(null, "\u7372\u53D6\u5931\u6557\uff01");
        }
    }
}
