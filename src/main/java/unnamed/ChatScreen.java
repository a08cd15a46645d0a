/*
 * Runs a chat-composing screen: a rounded panel with a one-line input field and a scrollable list
 * of saved phrases loaded from the chat log. Up and down keys move a selection between the input
 * field (index -1) and the saved lines. The send soft key either sends the selected line or opens
 * a TextBox for editing. The TextBox commands check the text, can append it to the saved log and
 * persist it, then return to the parent screen and send. open must run before any send, because
 * sendMessage reads recipientId, conversationKey and storeFlag.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class ChatScreen
        extends BaseScreen
        implements CommandListener, StringCallback, Callback {
    /**
     * Screen made current again by returnToParent before a message is sent.
     */
    private BaseScreen parentScreen;

    private String backLabel = "返回";
    private String sendLabel = "立即發送";
    private String saveAndSendLabel = "發送並保存";
    private String insertEmojiLabel = "插入表情";
    private int margin;
    private int headerHeight;
    private int contentWidth;
    private int contentHeight;
    private String editHint = "請編輯資訊:";
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollThumbOffset;
    private int scrollThumbLength;
    private int scrollBarWidth = 4;
    private int scrollBarHeight;
    private String inputText = "";
    private String[] chatLines;
    private TextBox textBox;
    /**
     * -1 means the input field has focus; 0 to chatLines.length-1 selects a saved line.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first saved line drawn at the top of the list.
     */
    private int topIndex;
    private int visibleRows;
    private int rowHeight;
    private long recipientId;
    private String conversationKey;
    private long sessionId;
    private int threadIndex;
    /**
     * sendMessage sends only when this is positive, and it goes out as the first payload field.
     */
    private int storeFlag;

    public ChatScreen(GameClient client, GameCanvas2 canvas, BaseScreen parent) {
        this(client, canvas, parent, 1);
    }

    private ChatScreen(GameClient client, GameCanvas2 canvas, BaseScreen parent, int unused) {
        super(client, canvas);
        setFrame(11);
        this.text = "發送聊天";
        this.sink = this;
        this.parentScreen = parent;
        Font largeFont = GameCanvas2.getLargeFont();
        this.chatLines = GameClient.loadChatLog();
        this.margin = 13;
        // Header holds the edit hint in the large font, plus 6 pixels of spacing.
        this.headerHeight = largeFont.getHeight() + 2 + 4;

        this.contentWidth = canvas.getWidth() - 2 * this.margin;
        this.contentHeight = canvas.getHeight() - this.headerHeight - this.buttonHeight - 1 - 6;
        this.inputX = this.margin + 10;
        // The input box starts one canvas.height row below the header, under the hint text.
        this.inputY = this.headerHeight + canvas.height + 4;
        this.inputWidth = this.contentWidth - 20;
        this.inputHeight = canvas.height + 8;
        this.listX = this.margin;
        this.listY = this.inputY + this.inputHeight + 8;
        this.listWidth = this.contentWidth - this.scrollBarWidth;
        // The list fills the rest of the panel below the input box, minus a 4-pixel bottom gap.
        this.listHeight = this.headerHeight + this.contentHeight - this.listY - 4;
        this.rowHeight = canvas.height;

        // Rows are at least as tall as an emoticon cell so inline emoticons fit, with 4 pixels of
        // padding added.
        this.rowHeight = Math.max(this.rowHeight, EmoticonPicker.getCellHeight());
        this.rowHeight += 4;
        this.visibleRows = this.listHeight / this.rowHeight;
        // Leftover pixels are split evenly above and below the rows. For example, listHeight 100
        // and rowHeight 18 give 5 rows and slack 5, so listY moves down 5 and listHeight becomes
        // 90.
        int slack = (this.listHeight - this.visibleRows * this.rowHeight) / 2;

        this.listY += slack;
        this.listHeight -= 2 * slack;
        int maxLength = 20;
        // The editor takes at most 20 characters with MIDP constraint 0 (any text).
        this.textBox = new TextBox("編輯(" + maxLength + "字以內):", "", maxLength, 0);

        Command localCommand;
        // MIDP type 2 is BACK and type 4 is OK. The three OK commands are told apart only by label
        // in commandAction.
        localCommand = new Command(this.backLabel, 2, 2);
        this.textBox.addCommand(localCommand);
        localCommand = new Command(this.sendLabel, 4, 1);
        this.textBox.addCommand(localCommand);
        localCommand = new Command(this.saveAndSendLabel, 4, 1);
        this.textBox.addCommand(localCommand);
        localCommand = new Command(this.insertEmojiLabel, 4, 1);
        this.textBox.addCommand(localCommand);
        this.textBox.setCommandListener(this);
        setupSoftKeys();
    }

    private void setupSoftKeys() {
        setButtons(this.sendLabel, 0, this.backLabel, 2);
    }

    /**
     * Draws in layers: frame, panel, hint, input box, clipped input text, then the focus ring and
     * caret or the list highlight, the list rows, and finally the scroll bar.
     */
    public final void paint(Graphics paramGraphics) {
        super.paintFrame(paramGraphics);
        super.paint(paramGraphics);

        paramGraphics.setColor(13431039);
        paramGraphics.fillRoundRect(this.margin - 6, this.headerHeight - 4, this.contentWidth + 12, this.contentHeight + 8, 12, 12);
        paramGraphics.setColor(4105696);
        paramGraphics.drawRoundRect(this.margin - 6, this.headerHeight - 4, this.contentWidth + 12 - 2, this.contentHeight + 8, 12, 12);
        paramGraphics.setColor(0);
        EmoticonPicker.drawEmoticonText(paramGraphics, this.editHint, this.margin, this.headerHeight, 20);

        paramGraphics.setColor(6079428);
        paramGraphics.fillRoundRect(this.inputX, this.inputY, this.inputWidth, this.inputHeight, 4, 4);
        UiUtils.drawBevelRoundRect(paramGraphics, this.inputX, this.inputY, this.inputWidth, this.inputHeight, 6079428, 3583119, 16777215, 4);

        int clipX = this.inputX + 4;
        int clipHeight = this.rowHeight - 4;
        // Vertically centres a text row of rowHeight-4 pixels inside the input box.
        int clipY = this.inputY + (this.inputHeight - clipHeight) / 2;
        int clipWidth = this.inputWidth - 8;

        int textWidth = EmoticonPicker.measureWidth(paramGraphics.getFont(), this.inputText);
        paramGraphics.setColor(16777215);
        paramGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // keep the end of an overlong input visible
        int textX = textWidth <= clipWidth ? clipX : clipX - (textWidth - clipWidth);
        // For example, text 150 wide in a 100-wide clip starts 50 pixels left of clipX, so its
        // last character sits at the right edge.
        EmoticonPicker.drawEmoticonText(paramGraphics, this.inputText, textX, clipY, 20);

        // Clip is reset to the whole display so later drawing is not cut to the input box.
        paramGraphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());

        if (this.selectedIndex == -1) {
            paramGraphics.setColor(4040164);
            paramGraphics.drawRoundRect(this.inputX - 2, this.inputY - 2, this.inputWidth + 4, this.inputHeight + 4, 6, 6);
            // The caret blinks, showing for 1000 ms of every 1500 ms, so it only changes when the
            // screen is repainted.
            if (System.currentTimeMillis() % 1500L < 1000L) {
                paramGraphics.setColor(4474111);
                int caretX = clipX + textWidth + 1;
                // The caret is clamped to the clip's right edge when the text overflows.
                if (caretX > clipX + clipWidth - 1) {
                    caretX = clipX + clipWidth - 1;
                }
                paramGraphics.drawLine(caretX, clipY, caretX, clipY + clipHeight);
            }
        }

        if (this.selectedIndex >= 0) {
            paramGraphics.setColor(6485759);
            // The highlight row is placed relative to topIndex, so it lines up with the row drawn
            // for selectedIndex below.
            paramGraphics.fillRoundRect(this.listX, this.listY + (this.selectedIndex - this.topIndex) * this.rowHeight - 1, this.listWidth - 2, clipHeight + 2, 6, 6);
            paramGraphics.setColor(4040164);
            paramGraphics.drawRoundRect(this.listX, this.listY + (this.selectedIndex - this.topIndex) * this.rowHeight - 1, this.listWidth - 2, clipHeight + 2, 6, 6);
        }

        paramGraphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
        // Draws at most visibleRows lines, starting from topIndex.
        for (int row = this.topIndex; (row < this.chatLines.length) && (row < this.topIndex + this.visibleRows); row++) {
            int y = this.listY + (row - this.topIndex) * this.rowHeight;
            paramGraphics.setColor(0);
            EmoticonPicker.drawEmoticonText(paramGraphics, this.chatLines[row], this.listX, y + 2, 20);
        }

        paramGraphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());

        this.scrollBarX = (this.listX + this.listWidth);
        this.scrollBarY = this.listY;
        this.scrollBarHeight = this.listHeight;
        // Scroll values are in pixels: the offset is topIndex rows and the total length is every
        // saved line, drawn against the list height.
        this.scrollThumbOffset = (this.topIndex * this.rowHeight);
        this.scrollThumbLength = (this.chatLines.length * this.rowHeight);
        UiUtils.drawScrollBar(paramGraphics, this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight, this.scrollThumbOffset, this.scrollThumbLength, new int[]{14740727, 11849704, 12640767, 6983353});
    }

    /**
     * Always consumes the key and repaints, whatever the action.
     */
    public final boolean handleKey(int keyCode, int action) {
        // the left soft key acts as FIRE
        if (GameCanvas2.isLeftSoftKey(keyCode)) {
            action = 8;
        }
        super.handleKey(keyCode, action);
        switch (action) {
            // Moving up from 0 returns focus to the input field (-1) without scrolling. Above
            // that, the list scrolls one row when the selection passes the top.
            case 1:
                if (this.selectedIndex > -1) {
                    this.selectedIndex -= 1;
                    if ((this.selectedIndex >= 0) && (this.selectedIndex < this.topIndex)) {
                        this.topIndex -= 1;
                    }
                }
                break;
            case 6:
                if (this.selectedIndex < this.chatLines.length - 1) {
                    this.selectedIndex += 1;
                    if ((this.selectedIndex >= 0) && (this.selectedIndex >= this.topIndex + this.visibleRows)) {
                        this.topIndex += 1;
                    }
                }
                break;
            default:
                break;
        }
        this.display.repaint();
        return true;
    }

    /**
     * The TextBox text is read and stripped of CR and LF for every command, so the input stays a
     * single line even on Back.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        this.inputText = this.textBox.getString();
        this.inputText = UiUtils.replace(this.inputText, "\r", "");
        this.inputText = UiUtils.replace(this.inputText, "\n", "");
        // Commands are matched by testing whether a stored label ends with the command's label.
        if (this.saveAndSendLabel.endsWith(label)) {
            if ((this.inputText != null) && (this.inputText.length() > 0)) {
                // At 20 saved lines a warning is shown and the method returns, so nothing is saved
                // or sent.
                if ((this.chatLines != null) && (this.chatLines.length >= 20)) {
                    Alert localAlert = new Alert("提示");
                    localAlert.setString("聊天語已達20條，不能再增加");
                    localAlert.setType(AlertType.WARNING);
                    localAlert.setTimeout(3000);
                    this.listener.display.setCurrent(localAlert);
                    return;
                }
                // Appends by copying into an array one longer, then persists the whole list.
                String[] lines = new String[this.chatLines.length + 1];
                System.arraycopy(this.chatLines, 0, lines, 0, this.chatLines.length);
                lines[this.chatLines.length] = this.inputText;
                this.chatLines = lines;
                GameClient.saveChatLog(this.chatLines);
            }
        }
        // Both send commands refuse empty text with a short alert and return early, so the parent
        // is not restored.
        if ((this.sendLabel.endsWith(label)) || (this.saveAndSendLabel.endsWith(label))) {
            if ((this.inputText == null) || (this.inputText.length() == 0)) {
                Alert localAlert = new Alert("提示", "發送內容不能為空！", null, AlertType.INFO);
                localAlert.setTimeout(1200);
                this.listener.display.setCurrent(localAlert);
                return;
            }
            // The parent is restored before sending, so the currentWindow notified in sendMessage
            // is the parent.
            returnToParent();
            sendMessage(this.recipientId, this.threadIndex, this.inputText);
        } else if (this.insertEmojiLabel.endsWith(label)) {
            // The picker gets the TextBox and its caret position so an emoticon can be inserted
            // there. It becomes the canvas's current window.
            EmoticonPicker picker = new EmoticonPicker(this.listener, this.display, this.textBox, this.textBox.getCaretPosition(), this.textBox);
            this.display.currentWindow = picker;
        } else {
            if (this.backLabel.endsWith(label)) {
                this.display.currentWindow = this;
            }
        }
        // Every path that does not return early shows the canvas again with whichever window was
        // chosen above.
        this.listener.display.setCurrent(this.display);
    }

    /**
     * Receives soft-key results, because the constructor set sink to this.
     */
    public final void onResult(String label) {
        if (this.backLabel.endsWith(label)) {
            returnToParent();
        } else if (this.sendLabel.endsWith(label)) {
            // With a saved line selected, that line is sent directly. Otherwise the TextBox opens
            // with the current input for editing.
            if (this.selectedIndex >= 0) {
                returnToParent();
                sendMessage(this.recipientId, this.threadIndex, this.chatLines[this.selectedIndex]);
            } else {
                this.textBox.setString(this.inputText);
                this.listener.display.setCurrent(this.textBox);
            }
        }
    }

    private void returnToParent() {
        this.display.currentWindow = this.parentScreen;
    }

    public final void handle(String label, int index) {
    }

    public final void setSession(long recipient, long session, int thread) {
        this.recipientId = recipient;
        this.sessionId = session;
        this.threadIndex = thread;
    }

    /**
     * Stores recipient, session, thread, conversation key and store flag, all of which later sends
     * depend on.
     */
    public final void open(long recipient, String key, long session, int thread, int storeFlag) {
        setSession(recipient, session, thread);
        this.conversationKey = key;
        this.storeFlag = storeFlag;
    }

    private void sendMessage(long recipient, int thread, String message) {
        if (this.storeFlag > 0) {
            // Payload fields in order: store flag, recipient, thread, escaped message, escaped
            // conversation key.
            byte[][] sendData = {
                    UiUtils.intToBytes(this.storeFlag),
                    UiUtils.longToBytes(recipient),
                    UiUtils.intToBytes(thread),
                    UiUtils.escapeString(message).getBytes(),
                    UiUtils.escapeString(this.conversationKey).getBytes()};

            this.listener.sendFields(new byte[]{6, 1, 14}, sendData);
            // Hands the sent message and key to the current window, which is the parent restored
            // just before this call.
            this.listener.gameCanvas.currentWindow.onResult(message, this.conversationKey);
        }
    }
}
