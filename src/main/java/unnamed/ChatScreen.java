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
    private int selectedIndex = -1;
    private int topIndex;
    private int visibleRows;
    private int rowHeight;
    private long recipientId;
    private String conversationKey;
    private long sessionId;
    private int threadIndex;
    private int storeFlag;

    public ChatScreen(GameClient paramFileInformation, GameCanvas2 paramCanvas, BaseScreen paramMenu) {
        this(paramFileInformation, paramCanvas, paramMenu, 1);
    }

    private ChatScreen(GameClient paramFileInformation, GameCanvas2 paramCanvas, BaseScreen paramMenu, int paramInt) {
        super(paramFileInformation, paramCanvas);
        setFrame(11);
        this.text = "發送聊天";
        this.sink = this;
        this.parentScreen = paramMenu;
        Font largeFont = GameCanvas2.getLargeFont();
        this.chatLines = GameClient.loadChatLog();
        this.margin = 13;
        this.headerHeight = largeFont.getHeight() + 2 + 4;

        this.contentWidth = paramCanvas.getWidth() - 2 * this.margin;
        this.contentHeight = paramCanvas.getHeight() - this.headerHeight - this.buttonHeight - 1 - 6;
        this.inputX = this.margin + 10;
        this.inputY = this.headerHeight + paramCanvas.height + 4;
        this.inputWidth = this.contentWidth - 20;
        this.inputHeight = paramCanvas.height + 8;
        this.listX = this.margin;
        this.listY = this.inputY + this.inputHeight + 8;
        this.listWidth = this.contentWidth - this.scrollBarWidth;
        this.listHeight = this.headerHeight + this.contentHeight - this.listY - 4;
        this.rowHeight = paramCanvas.height + 3;
        this.rowHeight = paramCanvas.height;

        this.rowHeight = Math.max(this.rowHeight, EmoticonPicker.getCellHeight());
        this.rowHeight += 4;
        this.visibleRows = this.listHeight / this.rowHeight;
        int i = (this.listHeight - this.visibleRows * this.rowHeight) / 2;

        this.listY += i;
        this.listHeight -= 2 * i;
        int j = 20;
        this.textBox = new TextBox("編輯(" + j + "字以內):", "", j, 0);

        Command localCommand;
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

        int i = this.inputX + 4;
        paramGraphics.getFont().getHeight();
        int k = this.rowHeight - 4;
        int m = this.inputY + (this.inputHeight - k) / 2;
        int n = this.inputWidth - 8;

        int i1 = this.selectedIndex;
        int i2 = EmoticonPicker.measureWidth(paramGraphics.getFont(), this.inputText);
        paramGraphics.setColor(16777215);
        paramGraphics.setClip(i, m, n, k);
        // keep the end of an overlong input visible
        int i3;
        i3 = i2 <= n ? i : i - (i2 - n);
        EmoticonPicker.drawEmoticonText(paramGraphics, this.inputText, i3, m, 20);

        paramGraphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());

        if (i1 == -1) {
            paramGraphics.setColor(4040164);
            paramGraphics.drawRoundRect(this.inputX - 2, this.inputY - 2, this.inputWidth + 4, this.inputHeight + 4, 6, 6);
            if (System.currentTimeMillis() % 1500L < 1000L) {
                paramGraphics.setColor(4474111);
                int i4 = i + i2 + 1;
                if (i4 > i + n - 1) {
                    i4 = i + n - 1;
                }
                paramGraphics.drawLine(i4, m, i4, m + k);
            }
        }

        if (i1 >= 0) {
            paramGraphics.setColor(6485759);
            paramGraphics.fillRoundRect(this.listX, this.listY + (i1 - this.topIndex) * this.rowHeight - 1, this.listWidth - 2, k + 2, 6, 6);
            paramGraphics.setColor(4040164);
            paramGraphics.drawRoundRect(this.listX, this.listY + (i1 - this.topIndex) * this.rowHeight - 1, this.listWidth - 2, k + 2, 6, 6);
        }

        paramGraphics.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
        for (int i5 = this.topIndex; (i5 < this.chatLines.length) && (i5 < this.topIndex + this.visibleRows); i5++) {
            int i6 = this.listX;
            int i7 = this.listY + (i5 - this.topIndex) * this.rowHeight;
            paramGraphics.setColor(0);
            EmoticonPicker.drawEmoticonText(paramGraphics, this.chatLines[i5], i6, i7 + 2, 20);
        }

        paramGraphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());

        this.scrollBarX = (this.listX + this.listWidth);
        this.scrollBarY = this.listY;
        this.scrollBarHeight = this.listHeight;
        this.scrollThumbOffset = (this.topIndex * this.rowHeight);
        this.scrollThumbLength = (this.chatLines.length * this.rowHeight);
        UiUtils.drawScrollBar(paramGraphics, this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight, this.scrollThumbOffset, this.scrollThumbLength, new int[]{14740727, 11849704, 12640767, 6983353});
    }

    public final boolean handleKey(int paramInt1, int paramInt2) {
        // the left soft key acts as FIRE
        if (GameCanvas2.isLeftSoftKey(paramInt1)) {
            paramInt2 = 8;
        }
        super.handleKey(paramInt1, paramInt2);
        switch (paramInt2) {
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

    public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
        String str = paramCommand.getLabel();
        this.inputText = this.textBox.getString();
        this.inputText = UiUtils.replace(this.inputText, "\r", "");
        this.inputText = UiUtils.replace(this.inputText, "\n", "");
        if (this.saveAndSendLabel.endsWith(str)) {
            if ((this.inputText != null) && (this.inputText.length() > 0)) {
                if ((this.chatLines != null) && (this.chatLines.length >= 20)) {
                    Alert localAlert = new Alert("提示");
                    localAlert.setString("聊天語已達20條，不能再增加");
                    localAlert.setType(AlertType.WARNING);
                    localAlert.setTimeout(3000);
                    this.listener.display.setCurrent(localAlert);
                    return;
                }
                String[] arrayOfString = new String[this.chatLines.length + 1];
                System.arraycopy(this.chatLines, 0, arrayOfString, 0, this.chatLines.length);
                arrayOfString[this.chatLines.length] = this.inputText;
                this.chatLines = arrayOfString;
                GameClient.saveChatLog(this.chatLines);
            }
        }
        if ((this.sendLabel.endsWith(str)) || (this.saveAndSendLabel.endsWith(str))) {
            if ((this.inputText == null) || (this.inputText.length() == 0)) {
                Alert localAlert = new Alert("提示", "發送內容不能為空！", null, AlertType.INFO);
                localAlert.setTimeout(1200);
                this.listener.display.setCurrent(localAlert);
                return;
            }
            returnToParent();
            sendMessage(this.recipientId, this.threadIndex, this.inputText);
        } else if (this.insertEmojiLabel.endsWith(str)) {
            EmoticonPicker localFaceSelect = new EmoticonPicker(this.listener, this.display, this.textBox, this.textBox.getCaretPosition(), this.textBox);
            this.display.currentWindow = localFaceSelect;
        } else {
            if (this.backLabel.endsWith(str)) {
                this.display.currentWindow = this;
            }
        }
        this.listener.display.setCurrent(this.display);
    }

    public final void onResult(String paramString) {
        if (this.backLabel.endsWith(paramString)) {
            returnToParent();
        } else if (this.sendLabel.endsWith(paramString)) {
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

    public final void handle(String paramString, int paramInt) {
    }

    public final void setSession(long paramLong, long paramLong1, int paramInt) {
        this.recipientId = paramLong;
        this.sessionId = paramLong1;
        this.threadIndex = paramInt;
    }

    public final void open(long paramLong, String paramString, long paramLong1, int paramInt1, int paramInt2) {
        setSession(paramLong, paramLong1, paramInt1);
        this.conversationKey = paramString;
        this.storeFlag = paramInt2;
    }

    private void sendMessage(long paramLong, int paramInt, String paramString) {
        if (this.storeFlag > 0) {
            byte[][] sendData = {
                    UiUtils.intToAsciiBytes(this.storeFlag),
                    UiUtils.longToAsciiBytes(paramLong),
                    UiUtils.intToAsciiBytes(paramInt),
                    UiUtils.escapeString(paramString).getBytes(),
                    UiUtils.escapeString(this.conversationKey).getBytes()};

            this.listener.sendFields(new byte[]{6, 1, 14}, sendData);
            this.listener.gameCanvas.currentWindow.onResult(paramString, this.conversationKey);
        }
    }
}
