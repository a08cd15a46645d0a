/*
 * Runs the mailbox screen: a top menu that opens three notice boxes, a settings sub-screen, group
 * sending and box clearing, plus LCDUI forms for sending, replying, forwarding and posting flash
 * messages. The mode field routes painting, keys and soft-key results either to the active sub-box
 * or to the inherited menu. Menu picks start server requests, and the replies come back through
 * loadData, onSystemLoaded and onInboxLoaded, which set the mode and show this screen. Forms are
 * built by openDialog or showGroupSendForm and submitted through commandAction, which checks the
 * input, strips line breaks and passes the text to the client's send calls before going back to
 * the saved window.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class MessageScreen extends MenuPanel implements StringCallback, CommandListener {
    private Form form;
    private TextField inputField;           // main input field of the current form
    /**
     * Only used by the form openDialog builds when no recipient is passed in; there inputField
     * holds the typed recipient number instead.
     */
    private TextField secondInputField;     // message body when the recipient is typed in
    /**
     * Target of sendChat: a player number for direct mail, or 1 for friends and 3 for team in
     * group sends.
     */
    private long recipientId;

    /**
     * Menu order matters: confirmSelection and the clear list index into this array, so reordering
     * entries changes which action each row runs.
     */
    private String[] mailboxNames = new String[]{
        "系統公告",      // 0
        "蛙蛙閃報",      // 1
        "系統信箱",      // 2
        "個人信箱",      // 3
        "發送資訊",      // 4
        "群發信息",      // 5
        "清空信箱"       // 6
    };

    private String[] groupNames = new String[]{
        "好友",    // 0
        "戰隊"     // 1
    };

    /**
     * Title of the form last opened by openDialog; commandAction matches it exactly, including the
     * double spaces inside the reply and forward titles.
     */
    private String sendType;
    /**
     * 0 is the top menu, 1 to 4 show a sub-box (see currentBox), 6 is group selection and 7 is box
     * clearing.
     */
    private byte mode;

    /**
     * Group send prices indexed by selectedIndex: 0 for friends, 1 for team.
     */
    private int[] costs;
    /**
     * Static, so every instance shares it; each constructor rereads the cached price before
     * discounting, so discounts do not build on each other.
     */
    public static int alertCost;
    private String content;

    /**
     * True only for the send form that has both a recipient field and a body field; it makes
     * emoticons go into secondInputField and makes the recipient be parsed from inputField.
     */
    private boolean groupMode = false;
    private BaseScreen previousScreen;
    /**
     * Set by the first confirm in clear mode; a second confirm then performs the clear.
     */
    private boolean clearPending = false;
    private int minLevel = 2;

    public static Image icon;

    // sub-screens
    private NoticeScreen systemNoticeBox;
    private NoticeScreen systemInbox;
    private NoticeScreen personalInbox;

    public MessageScreen(GameClient client, GameCanvas2 display, String title) {
        super(client, display, title);
        // The menu reports soft-key results to this screen's onResult.
        this.sink = this;
        this.leftCommand = new Command("發送", Command.OK, 1);
        this.rightCommand = new Command("取消", Command.BACK, 2);

        // The icon is static and loaded once; clearStyledText sets it back to null so the next
        // instance reloads it.
        if (icon == null) {
            icon = UiUtils.loadImages(new int[]{43})[0];
        }

        // The byte argument picks which box each NoticeScreen serves, and "this" lets it report
        // back here.
        systemNoticeBox = new NoticeScreen(client, display, "系統公告", (byte) 1, this);
        systemInbox = new NoticeScreen(client, display, "系統信箱", (byte) 2, this);
        personalInbox = new NoticeScreen(client, display, "個人信箱", (byte) 3, this);

        // IDs 786 and 787 are the group send costs for friends and team; 781 is the flash news cost
        costs = new int[]{(int) ItemCatalog.getCachedValue(786), (int) ItemCatalog.getCachedValue(787)};
        alertCost = (int) ItemCatalog.getCachedValue(781);

        // Setting 28 equal to 1 gives a 20% discount with integer division that rounds down, e.g.
        // a price of 13 becomes 13*8/10 = 10.
        int vip = Integer.parseInt(client.getSetting(28));
        if (vip == 1) {
            alertCost = alertCost * 8 / 10;
            for (int i = 0; i < costs.length; i++) {
                costs[i] = costs[i] * 8 / 10;
            }
        }
    }

    /**
     * With forceRefresh false, only mode is reset to the menu and the item list is left as it was.
     */
    public final void showMailboxMenu(boolean forceRefresh) {
        if (forceRefresh) {
            // Works on a copy so the count labels are not appended to mailboxNames, whose plain
            // names are used later as titles and in the clear list.
            String[] menuItems = new String[mailboxNames.length];
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = mailboxNames[i];
            }
            menuItems[2] = menuItems[2] + systemInbox.countLabel();
            menuItems[3] = menuItems[3] + personalInbox.countLabel();
            this.setText("我的信箱");
            this.setFrame(9);
            this.setSingleItems(icon, 6, 1, menuItems);
            this.setButtons("確定", 0, "返回", 2);
        }
        this.mode = 0;
    }

    public final void onEnter() {
        super.onEnter();
        // Sub-boxes need their own onEnter as well, since they paint and take input in place of
        // this menu.
        BaseScreen active = this.currentBox();
        if (active != null) {
            active.onEnter();
        }
    }

    /**
     * Returns null for modes 0, 6 and 7, so those modes fall back to the inherited menu; mode 2
     * uses the client's settings screen, not one of this class's boxes.
     */
    private NoticeScreen currentBox() {
        switch (this.mode) {
            case 1: return this.systemNoticeBox;
            case 2: return listener.getSettingsScreen();
            case 3: return this.systemInbox;
            case 4: return this.personalInbox;
        }
        return null;
    }

    public final void paint(Graphics g) {
        if (this.mode != 0 && this.currentBox() != null) {
            this.currentBox().paint(g);
        } else {
            super.paint(g);
        }
    }

    public final boolean handleKey(int key, int action) {
        if (this.mode != 0 && this.currentBox() != null) {
            return this.currentBox().handleKey(key, action);
        }
        return super.handleKey(key, action);
    }

    /**
     * Sub-boxes get the result unchanged; only the menu modes handle confirm and back here.
     */
    public final void onResult(String label) {
        if (this.mode != 0 && this.currentBox() != null) {
            this.currentBox().onResult(label);
        } else {
            if (label.equals("確定")) {
                this.confirmSelection();
            } else if (label.equals("返回") || label.equals("取消")) {
                this.goBack();
            }
            this.display.repaint();
        }
    }

    /**
     * Only menu modes reach this method, because modes 1 to 4 send results to their box. Mode 0
     * goes back to the confirm screen, the empty branch ignores back in the remaining modes except
     * 6 and 7, a pending clear is cancelled, and otherwise the top menu is rebuilt at the saved
     * cursor.
     */
    private void goBack() {
        if (this.mode == 0) {
            this.display.setWindow(listener.getConfirmScreen());
            listener.clearProgress();
        } else if (this.mode != 6 && this.mode != 7) {
        } else if (this.mode == 7 && this.clearPending) {
            this.clearPending = false;
            this.setButtons("確定", 0, "返回", 2);
        } else {
            this.showMailboxMenu(true);
            this.restoreCursor(1);
        }
    }

    /**
     * Server replies arrive later in onSystemLoaded or onInboxLoaded, which read selectedIndex
     * again, so the index must still point to the requested box when the reply comes in.
     */
    private void confirmSelection() {
        if (this.mode == 0) {
            if (this.selectedIndex == 0) {
                this.display.showLoading("正在獲取資訊...");
                this.systemNoticeBox.requestNotice();
            } else if (this.selectedIndex == 1) {
                listener.getSettingsScreen().setModeAndListener(this, (byte) 4);
                listener.getSettingsScreen().setButtons("選項", 3, "返回", 2);
                this.mode = 2;
            } else if (this.selectedIndex == 2) {
                this.display.enqueueUrgent(null, "正在獲取資訊...");
                this.systemInbox.requestNotice();
            } else if (this.selectedIndex == 3) {
                this.display.enqueueUrgent(null, "正在獲取資訊...");
                this.personalInbox.requestNotice();
            } else if (this.selectedIndex == 4) {
                // With recipient 0 and no body, openDialog builds the form with both a recipient
                // field and a body field; groupMode is set after the call because openDialog
                // clears it.
                this.openDialog("發送資訊", 0L, null);
                this.groupMode = true;
            } else if (this.selectedIndex == 5 || this.selectedIndex == 6) {
                // Saves the menu cursor so goBack can restore it with restoreCursor(1).
                this.saveCursor(1);
                this.setText(this.mailboxNames[this.selectedIndex]);
                if (this.selectedIndex == 5) {
                    this.mode = 6;
                    String[] groupItems = new String[]{"我的好友", "我的戰隊"};
                    this.setItemsWithTitle(new String[]{"請選擇群發組："}, groupItems);
                    this.selectedIndex = 0;
                    this.setSingleItems(icon, 6, 4, groupItems);
                } else {
                    this.mode = 7;
                    // Each entry starts with the first two characters of the clear title set just
                    // above, so row 0 is the system box, row 1 the personal box and row 2 all
                    // boxes, which is the order clearSelectedBoxes expects.
                    String[] clearItems = new String[]{
                        this.text.substring(0, 2) + this.mailboxNames[2],
                        this.text.substring(0, 2) + this.mailboxNames[3],
                        this.text.substring(0, 2) + "所有信箱"
                    };
                    this.selectedIndex = 0;
                    this.setSingleItems(icon, 6, 5, clearItems);
                }
            }
        } else if (this.mode == 6) {
            this.showGroupSendForm();
        } else if (this.mode == 7) {
            // Two steps: the first confirm only asks for confirmation and changes the right button
            // to cancel; the second clears.
            if (!this.clearPending) {
                this.clearPending = true;
                this.display.enqueueDialog(null, "是否清空郵箱?", -1, "確定", 0, "取消", 1);
                this.setButtons("確定", 0, "取消", 1);
            } else {
                this.clearSelectedBoxes();
                this.clearPending = false;
                this.setButtons("確定", 0, "返回", 2);
            }
        }
    }

    /**
     * selectedIndex is the chosen group row, 0 for friends and 1 for team.
     */
    private void showGroupSendForm() {
        String errorMsg = null;
        long balance = Long.parseLong(listener.getSetting(21));
        // A setting 6 value shorter than two characters means no team, so team sending is refused;
        // friends sending skips this check.
        if (listener.getSetting(6).length() < 2 && this.selectedIndex == 1) {
            StringBuffer sb = new StringBuffer();
            sb.append("您沒有加入任何").append(this.groupNames[this.selectedIndex]).append("，\n無法進行此項群發！");
            errorMsg = sb.toString();
        } else if (balance < this.costs[this.selectedIndex]) {
            this.display.handleAction(0, null);
            return;
        }

        if (errorMsg != null) {
            this.display.enqueueNotice(null, errorMsg);
        } else {
            this.previousScreen = this.display.currentWindow;
            // Group targets are encoded as fixed recipient ids: 1 for friends, 3 for team.
            this.recipientId = this.selectedIndex == 0 ? 1L : 3L;
            this.groupMode = false;

            this.form = new Form(this.mailboxNames[5]);
            this.inputField = new TextField("編輯內容(100字以內)：", "", 100, TextField.ANY);
            // substring(3) drops the first three characters of the prompt, leaving the group label
            // text before the group name.
            this.form.append("請選擇群發組：".substring(3) + "我的" + this.groupNames[this.selectedIndex]);
            this.form.append(this.inputField);
            this.form.append(this.mailboxNames[5].substring(0, 2) + "費用" + this.costs[this.selectedIndex] + "蛙幣");
            this.form.addCommand(this.leftCommand);
            this.form.addCommand(this.rightCommand);
            this.form.addCommand(new Command("插入表情", Command.OK, 1));
            this.form.setCommandListener(this);
            listener.display.setCurrent(this.form);
            this.display.selectItem(this.inputField, this.form);
        }
    }

    /**
     * recipient 0 or less keeps the old recipientId, and body is only used by the forward form.
     * The type must exactly match one of the titles checked below; any other type shows a form
     * with only the two commands.
     */
    public final void openDialog(String type, long recipient, String body) {
        this.form = new Form(type);
        this.form.addCommand(this.leftCommand);
        this.form.addCommand(this.rightCommand);
        this.form.setCommandListener(this);

        if (recipient > 0L) {
            this.recipientId = recipient;
        }
        this.groupMode = false;
        this.sendType = type;
        this.previousScreen = this.display.currentWindow;
        TextField field = null;

        // Flash news form: 30 characters at most, with a note listing the level and the price
        // after discount.
        if (type.equals("發佈閃報")) {
            this.inputField = new TextField("輸入您要發佈的內容，30字以內：", "", 30, TextField.ANY);
            this.form.append(this.inputField);
            this.form.append(new StringBuffer().append("注：\n1.只有").append(this.minLevel).append("級以上玩家可發送閃報\n2.每條閃報")
                .append(alertCost).append("蛙幣").toString());
            this.form.addCommand(new Command("插入表情", Command.OK, 1));
        } else if (type.equals("轉  發")) {
            this.content = body;
            this.inputField = new TextField("對方蛙號：", "", 10, TextField.NUMERIC);
            this.form.append(this.inputField);
            this.form.append(new StringBuffer().append("正文： ").append(body).toString());
        } else if (type.equals("回  覆") && recipient > 0L) {
            this.inputField = new TextField("編輯內容(100字以內)：", "", 100, TextField.ANY);
            this.form.append(new StringBuffer().append("對方蛙號：").append(recipient).toString());
            this.form.append(this.inputField);
            // For reply and send-to-known-recipient forms, field is set so focus moves to the body
            // after the form is shown.
            field = this.inputField;
            this.form.addCommand(new Command("插入表情", Command.OK, 1));
        } else if ("發送資訊".equals(type) && recipient > 0L) {
            this.inputField = new TextField("編輯內容(100字以內)：", "", 100, TextField.ANY);
            this.form.append(new StringBuffer().append("對方蛙號：").append(recipient).toString());
            this.form.append(this.inputField);
            field = this.inputField;
            this.form.addCommand(new Command("插入表情", Command.OK, 1));
        } else if ("發送資訊".equals(type)) {
            this.inputField = new TextField("對方蛙號：", "", 10, TextField.NUMERIC);
            this.secondInputField = new TextField("編輯內容(100字以內)：", "", 100, TextField.ANY);
            this.form.append(this.inputField);
            this.form.append(this.secondInputField);
            this.form.addCommand(new Command("插入表情", Command.OK, 1));
        }

        listener.display.setCurrent(this.form);
        if (field != null) {
            this.display.selectItem(field, this.form);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Setting 21 is the balance; it is read on every command, even for cancel.
        long balance = Long.parseLong(listener.getSetting(21));
        String label = cmd.getLabel();
        // Any command that is not OK acts as cancel: go back to the saved window and show the
        // canvas again.
        if (cmd.getCommandType() != Command.OK) {
            if (this.previousScreen != null) {
                this.display.currentWindow = this.previousScreen;
            }
            listener.display.setCurrent(this.display);
        } else if (label.equals("插入表情")) {
            EmoticonPicker picker = null;
            if (this.groupMode) {
                picker = new EmoticonPicker(listener, this.display, this.secondInputField, -1, this.form);
            } else {
                picker = new EmoticonPicker(listener, this.display, this.inputField, -1, this.form);
            }
            // Saves the window to return to only when the picker is not already showing, so
            // repeated inserts do not save a picker as the window to go back to.
            if (!(this.display.currentWindow instanceof EmoticonPicker)) {
                this.previousScreen = this.display.currentWindow;
            }
            this.display.currentWindow = picker;
            listener.display.setCurrent(this.display);
        } else if (label.equals("發送")) {
            String inputText = this.inputField.getString().trim();
            int cost = 0;

            // Group sends and replies only need a non-empty body; a group send takes its price off
            // the local balance right away, e.g. balance 50 and cost 10 gives 40, and passes the
            // cost on to sendChat.
            if (this.mode == 6 || this.sendType != null && this.sendType.equals("回  覆")) {
                if (inputText.length() < 1) {
                    return;
                }
                if (this.mode == 6) {
                    cost = this.costs[this.selectedIndex];
                    listener.setSetting(21, (balance - cost) + "");
                }
                this.content = inputText;
            } else if ("發送資訊".equals(this.sendType) && this.recipientId > 0L) {
                if (inputText.length() > 100 || inputText.length() < 1) {
                    return;
                }
                if (this.groupMode) {
                    this.recipientId = Long.parseLong(inputText);
                    this.content = this.secondInputField.getString().trim();
                    if (this.content.length() > 100 || this.content.length() < 1) {
                        return;
                    }
                } else {
                    this.content = inputText;
                }
            } else if (this.sendType.equals("轉  發")) {
                // Leading zeros and empty input are refused and the field is cleared, e.g. "0123"
                // is rejected while "123" becomes recipientId 123.
                if (inputText.startsWith("0") || inputText.length() < 1) {
                    this.inputField.setString("");
                    return;
                }
                this.recipientId = Long.parseLong(inputText);
            } else if ("發送資訊".equals(this.sendType)) {
                String msgText = this.secondInputField.getString().trim();
                if (inputText.startsWith("0") || inputText.length() < 1) {
                    this.inputField.setString("");
                    return;
                }
                if (msgText.length() > 100 || msgText.length() < 1) {
                    this.secondInputField.setString("");
                    return;
                }
                this.recipientId = Long.parseLong(inputText);
                this.content = msgText;
            } else if (this.sendType.equals("發佈閃報")) {
                int level = Integer.parseInt(listener.getSetting(15));
                if (balance < alertCost) {
                    this.display.handleAction(0, null);
                    return;
                }
                if (level < this.minLevel) {
                    Alert alert = new Alert("提示", "您的級別不夠，無法發送閃報!(" + this.minLevel + "級以上玩家可發送閃報)", null, AlertType.INFO);
                    alert.setTimeout(2000);
                    listener.display.setCurrent(alert);
                    return;
                }
                String freeText = this.inputField.getString().trim();
                if (freeText == null || freeText.length() == 0) {
                    Alert alert = new Alert("提示", "發送內容不能為空！", null, AlertType.INFO);
                    alert.setTimeout(1200);
                    listener.display.setCurrent(alert);
                    return;
                }
                if (freeText.length() > 30) {
                    freeText = freeText.substring(0, 30);
                }
                this.display.enqueueUrgent(null, "正在發送中...");
                // Switches back before sending, using the confirm screen when no previous window
                // was saved.
                this.display.currentWindow = this.previousScreen != null ? this.previousScreen : listener.getConfirmScreen();
                listener.display.setCurrent(this.display);
                freeText = UiUtils.replace(freeText, "\r", "");
                freeText = UiUtils.replace(freeText, "\n", "");
                listener.sendSearch(freeText, 0, 0, alertCost);
                return;
            }

            // Shared send path for every branch above except flash news; line breaks are removed
            // from the body before it goes to sendChat.
            this.display.enqueueNotice(null, "正在" + this.mailboxNames[4] + "...");
            this.content = UiUtils.replace(this.content, "\r", "");
            this.content = UiUtils.replace(this.content, "\n", "");
            listener.sendChat(this.recipientId, 1, this.content, cost);
            // Drops the form so the next dialog builds a new one.
            this.form = null;
            if (this.previousScreen != null) {
                this.display.currentWindow = this.previousScreen;
            }
            listener.display.setCurrent(this.display);
        }
    }

    /**
     * Releases the text, forms, menu names and all three boxes; this instance cannot be used
     * afterwards because later calls would reach the nulled fields.
     */
    public final void clearStyledText() {
        super.clearStyledText();
        icon = null;
        this.inputField = null;
        this.secondInputField = null;
        this.form = null;
        this.content = null;
        this.mailboxNames = null;
        this.systemNoticeBox.clearStyledText();
        this.systemNoticeBox = null;
        this.systemInbox.clearStyledText();
        this.systemInbox = null;
        this.personalInbox.clearStyledText();
        this.personalInbox = null;
    }

    /**
     * Index 0 of each array is for the system inbox and index 1 for the personal inbox, so each
     * array needs at least two entries; the notice box always gets fixed counts.
     */
    public final void loadData(int[] boxIds, int[] totals, int[] unreadCounts, int[] capacities) {
        this.systemNoticeBox.setCounts(1, 0, 0, 0);
        this.systemInbox.setCounts(boxIds[0], totals[0], unreadCounts[0], capacities[0]);
        this.personalInbox.setCounts(boxIds[1], totals[1], unreadCounts[1], capacities[1]);
        this.state = 16;
        // Rebuilds the menu so the new count labels show, and resets mode to 0.
        this.showMailboxMenu(true);
        this.display.setWindow(this);
    }

    public final void onInboxLoaded(int count, long[] ids, long[] peerIds, int[] flags, int[] statuses, int[] types, int[] levels, String[] times, String[] sources, String[] senders) {
        // Picks the box from the menu row that made the request; if another row is selected by
        // then, the items are dropped but the screen is still shown.
        if (this.selectedIndex == 2) {
            this.mode = 3;
            this.systemInbox.loadItems(count, ids, peerIds, flags, statuses, types, levels, times, sources, senders);
        } else if (this.selectedIndex == 3) {
            this.mode = 4;
            this.personalInbox.loadItems(count, ids, peerIds, flags, statuses, types, levels, times, sources, senders);
        }
        this.display.setWindow(this);
    }

    public final void onSystemLoaded(int count, long[] ids, int[] types, long[] peerIds, String[] times, String[] sources) {
        this.mode = 1;
        this.systemNoticeBox.loadSummaries(count, ids, peerIds, times, sources);
        this.display.setWindow(this);
    }

    /**
     * Does nothing in menu modes, where currentBox is null.
     */
    public final void onMessageSelected(String sender, int messageId) {
        if (this.currentBox() != null) {
            this.currentBox().reply(sender, messageId);
        }
    }

    private void clearSelectedBoxes() {
        String clearTarget = "";
        // Row order matches the clear list built in confirmSelection; any other index only shows
        // the notice with an empty box name.
        switch (this.selectedIndex) {
            case 0: this.systemInbox.updateLayout(); clearTarget = "系統信箱"; break;
            case 1: this.personalInbox.updateLayout(); clearTarget = "個人信箱"; break;
            case 2: this.systemInbox.updateLayout(); this.personalInbox.updateLayout(); clearTarget = "所有信箱"; break;
        }
        this.display.enqueueNotice(null, "正在清空" + clearTarget + "...");
    }
}
