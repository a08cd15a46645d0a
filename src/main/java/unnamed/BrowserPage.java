/*
 * Shows a scrollable page of wrapped text built from a small tag markup, where a tag block at the
 * end of a line acts as a selectable button or a digit-entry field, and also hosts a message-board
 * reply flow. loadPage cuts one named section out of a markup string, substitutes &NAME&
 * references from an earlier page's lines, and reads an optional SET header for the title and soft
 * keys. wrapText then splits the rest into lines that each end with at most one block. Up and down
 * keys move the selection among enabled blocks on visible lines, scrolling when none remain, while
 * digit and clear keys edit a selected INPUT block in place. Confirming runs the block's numbered
 * actions, which either send fields to the server or open another section of the same markup as a
 * child page; buildPage turns server message records into such a page, and the LeaveWord TextBox
 * sends a reply tagged with the stored sessionId.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener only for the reply TextBox; canvas keys arrive through handleKey
 * instead.
 */
public final class BrowserPage extends BaseScreen implements CommandListener {

    private String pageName;
    private BaseScreen parentPage;
    private int[] outerBounds = new int[4]; // 外框 [x, y, w, h]
    private int[] innerBounds = new int[4]; // 內容區 [x, y, w, h]

    private int topLine;     // 目前可視區域頂端的列索引
    private int visibleLines; // 可視區域可容納的列數
    private int lineHeight;   // 每列文字高度（含行距）

    // 捲軸相關尺寸與狀態（這些在 paint() 中計算出來使用）
    private int scrollBarX, scrollBarY, scrollThumbPos, scrollTotal; // 滑桿位置與範圍
    private int scrollBarWidth = 4;   // 捲軸寬度（像素）
    private int scrollBarHeight;      // 捲軸高度（像素）

    private Vector lines = new Vector(); // 顯示的內容（每元素代表一行，以字串表示）

    // 目前選取 (反白) 的行與偏移資訊
    private int selectedLine = 0;
    /**
     * -1 means no block on selectedLine has been chosen, so selectNextLink scans that row from its
     * first character.
     */
    private int selectedOffset = -1; // 在該行內的自訂標籤起始位置（字串中的索引）
    /**
     * Must stay string-equal to the block text stored in lines at selectedOffset, because drawItem
     * highlights by equals and handleInputKey rewrites both together.
     */
    private String selectedCommand; // 目前選取項的自訂標籤區塊內容
    /**
     * Only reassigned when a page has a SET header; otherwise it keeps its current value, false
     * for a new instance.
     */
    private boolean supportFace; // 是否支援表情圖示
    /**
     * Non-null only between onResult("LeaveWord") and a send or back in commandAction.
     */
    private TextBox inputBox; // 輸入框
    private String backLabel = "返回";
    private String sendLabel = "立即發送";
    private String insertLabel = "插入表情";
    /**
     * Static, so every instance shares the value from the latest buildPage call.
     */
    private static int sessionId; // 伺服器回傳的識別值，留言時一併送出

    /**
     * Layout is computed once here: a 5 px margin on each side, with the vertical extent taken
     * from the base class's computeHeight and computeY.
     */
    public BrowserPage(GameClient client, BaseScreen parent) {
        super(client,client.gameCanvas);
        sink = this;
        this.parentPage = parent;

        // The parent's title text and image are carried over; a SET title later replaces the text.
        if (parent != null) {
            setText(parent.text);
            setImage(parent.image);
        }
        int height = computeHeight();

        outerBounds[0] = 5;
        outerBounds[1] = height;
        outerBounds[2] = display.getWidth() - 2 * outerBounds[0];
        outerBounds[3] = computeY(height);

        // 內容區矩形（預留內邊距 8px，並從外框往右縮 scrollBarWidth 以容納捲軸）
        innerBounds[0] = outerBounds[0] + 8;
        innerBounds[1] = outerBounds[1] + 8;
        // Width loses 16 px for both paddings plus the scroll bar strip.
        innerBounds[2] = outerBounds[2] - 16 - scrollBarWidth;
        innerBounds[3] = outerBounds[3] - 16;

        // 計算可視行數：依字型高度四捨五入
        lineHeight = GameCanvas2.getSmallFont().getHeight() + 1;
        // Rounds to the nearest whole line: an inner height of 100 with lineHeight 13 gives (100 +
        // 6) / 13 = 8 lines.
        visibleLines = (innerBounds[3] + lineHeight / 2) / lineHeight;

        // 調整內容區高度使其剛好容納 visibleLines 行
        int contentH = visibleLines * lineHeight;
        // Centres the exact-fit band in the padded area; in the example above 8 lines need 104 px,
        // so the top moves up by 2 and the band reaches slightly into the padding.
        innerBounds[1] += (innerBounds[3] - contentH) / 2;
        innerBounds[3] = contentH;

        // 設定左右軟鍵文字
        setButtons("Ok", 0, "Back", 2);
    }

    // 顯示一個預設名稱為 "page" 的頁面區塊
    public final void showPage(String aName) {
        // aName is the entire markup document, not a name; the default section is the one wrapped
        // in <page> and </page>.
        loadPage(aName, "page", null);
    }

    // 讀取指定名稱的頁面並套用任何 vars（來自舊頁面的變數，可選）
    private void loadPage(String aName, String aPageName, Vector vars) {
        // Keeping the whole markup lets SETPAGE later cut a different section out of the same
        // text.
        this.pageName = aName;

        // Example: aPageName "page2" gives "<page2>", and closingTag turns that into "</page2>".
        String name = '<' + aPageName + '>';
        String endTag = closingTag(name);
        // 取出頁面標籤之間的內容
        String text = removeBetween(aName, name, endTag);

        // vars are the lines of the page that opened this one, so &NAME& references pick up values
        // typed there.
        if (vars != null) {
            text = resolveVariables(text, vars);
        }
        // 解析並套用標記
        applyMarkup(text);
    }

    // 解析 SET 屬性區段，並將其餘內容斷行顯示
    private void applyMarkup(String text) {
        // The SET header must come first in the section and be closed by </SET>. The attributes
        // string runs from "SET" up to that closing tag and includes the '>' of the opening tag,
        // which extractValue treats as a delimiter.
        if (text.startsWith("<SET ")) {
            // 有 SET 屬性區段，解析屬性
            int endSet = text.indexOf("</SET>");
            String attributes = text.substring(1, endSet);

            // 顯示內容 (SET 之後的文字)
            text = text.substring(endSet + "</SET>".length());

            // 標題
            String value;
            if ((value = extractValue(attributes, "title=")) != null) {
                this.setText(value);
            }
            
            // A missing attribute, or any value other than true, turns emoticon drawing off.
            supportFace = "true".equals(extractValue(attributes, "supportFace="));

            if ((value = extractValue(attributes, "leftcmd=")) != null) {
                // The literal value null removes both the soft key label and its icon.
                if (value.equals("null")) {
                    super.leftText = null;
                    super.leftIcon = -1;
                } else {
                    super.leftText = value;
                }
            }
            if ((value = extractValue(attributes, "rightcmd=")) != null) {
                if (value.equals("null")) {
                    super.rightText = null;
                    super.rightIcon = -1;
                } else {
                    super.rightText = value;
                }
            }
            if ((value = extractValue(attributes, "leftIcon=")) != null) {
                // Icon values must be decimal integers, or parseInt throws.
                super.leftIcon = Integer.parseInt(value);
            }
            if ((value = extractValue(attributes, "rightIcon=")) != null) {
                super.rightIcon = Integer.parseInt(value);
            }
        }

        // 斷行並準備顯示內容
        Font font = GameCanvas2.getSmallFont();
        // Lines are rebuilt from scratch, then the first enabled block in view is selected,
        // starting from selectedLine and selectedOffset as they stand.
        lines = wrapText(text, innerBounds[2], font);
        selectNextLink();
    }

    // 將原始文字內容切斷成可以放入指定寬度的列，並保留 tag 區塊
    private static Vector wrapText(String text, int width, Font font) {
        String code, tagEnd, tagBegin; // 此處為切出來的自訂標籤與其起訖位置
        Vector results = new Vector(32);

        // Each pass wraps the plain text up to the next tag block, glues the whole block onto the
        // last wrapped line, and continues after its closing tag, so text after a block starts a
        // new line. Example: "Hi <A type=BUTTON>Go</A> bye" yields "Hi <A type=BUTTON>Go</A>",
        // followed by the lines wrapped from " bye".
        do {
            // findTagBlock returns null when the next '<' opens a closing tag such as </br>, so
            // that text is wrapped whole in one pass.
            tagBegin = findTagBlock(text);
            tagEnd = closingTag(tagBegin);

            String textBeforeTag;
            // When no block is left, substringBefore gets a null tag and returns all remaining
            // text for the final pass.
            String[] wrapped = UiUtils.wrapText(textBeforeTag = substringBefore(text, tagBegin),
                    font, width, false, true);

            if ((code = extractBetween(text, tagBegin, tagEnd)) != null) {
                // 將自訂標籤內容附加到最後一行（不改變行結構）
                wrapped[wrapped.length - 1] += code;
                text = substringAfter(text, tagEnd);
            }

            // 將斷好的列加入結果（由於 wrapped 可能包含 tag 文字，會完整保留）
            for (int i = 0; i < wrapped.length; i++) {
                results.addElement(wrapped[i]);
            }

        } while (code != null); // 若還有剩餘 tags 則繼續處理剩餘文字

        return results;
    }

    // 在可視範圍內移動到下一個已啟用的互動標籤區塊
    private boolean selectNextLink() {
        // Returns true when there is nothing to select, so handleKey does not scroll an empty
        // page. False means no enabled block remains on the visible rows, and the caller may
        // scroll.
        if (lines.size() == 0) {
            return true;
        }

        String line, tagBegin, tagEnd, code, attr;

        int col, row = selectedLine, offset = selectedOffset;

        // Only rows inside the current view are searched, from the selected row downward.
        for (; row < lines.size() && row < topLine + visibleLines; row++) {
            line = (String) lines.elementAt(row);

            // 從目前選取位置之後開始尋找下一個元素
            String subline = offset != -1
                    ? substringAfter(line, closingTag(tagBegin = findTagBlock(line.substring(offset))))
                    : line.substring(offset + 1);
            // On the selected row the search starts after the current block's closing tag, so the
            // same block is not found again; on later rows offset is -1 and the whole line is
            // searched.
            tagBegin = findTagBlock(subline);
            tagEnd = closingTag(tagBegin);

            if ((code = extractBetween(subline, tagBegin, tagEnd)) != null) {
                // A block is selectable when it has no enable= attribute or has enable=true.
                boolean enabled = (attr = extractValue(code, "enable=")) == null || "true".equals(attr);
                if (enabled) {
                    // indexOf gives the first copy of the block text on the row, which becomes the
                    // offset that handleInputKey splits the row at.
                    col = line.indexOf(code);
                    selectedCommand = code;
                    selectedLine = row;
                    selectedOffset = col;
                    return true;
                }
            }

            // 重設 offset 以便後續掃描整行
            offset = -1;
        }
        return false;
    }

    /**
     * Mirrors selectNextLink, moving upward from the selected row to topLine. On the selected row
     * the text is cut at the current block's closing tag, so only a block closed before it can
     * match, while earlier rows are searched whole. Returns false when nothing enabled lies above
     * in view, and also when the selection has been scrolled above topLine, because the loop then
     * never runs.
     */
    private boolean selectPreviousLink() {
        if (lines.size() == 0) {
            return true;
        }

        int col;
        String line, tagBegin, tagEnd, code, attr;
        int row = selectedLine, offset = selectedOffset;

        for (; row >= 0 && row >= topLine; row--) {
            line = (String) lines.elementAt(row);

            // 在完整行中向前尋找前一個元素
            String substring = offset != -1
                    ? substringBefore(line, closingTag(tagBegin = findTagBlock(line.substring(offset))))
                    : line.substring(offset + 1);
            tagBegin = findTagBlock(substring);
            tagEnd = closingTag(tagBegin);

            if ((code = extractBetween(substring, tagBegin, tagEnd)) != null) {
                boolean available = (attr = extractValue(code, "enable=")) == null || "true".equals(attr);
                if (available) {
                    col = line.indexOf(code);
                    selectedCommand = code;
                    selectedLine = row;
                    selectedOffset = col;
                    return true;
                }
            }

            // 重設 offset 以掃描整行
            offset = -1;
        }

        return false;
    }

    // 將字串中第一個標籤區塊的內容改為 newValue
    private static String replaceLinkTarget(String text, String newValue) {
        // Example: "<A type=INPUT>4##</A>" with newValue "42#" becomes "<A type=INPUT>42#</A>";
        // findTagBlock gives exactly the opening tag here because the text ends with the block.
        String tagBegin, tagEnd;
        tagBegin = findTagBlock(text); // 找出起始標籤
        tagEnd = closingTag(tagBegin); // 找出對應的結束標籤

        return rebuildLink(text, tagBegin, tagEnd, newValue);
    }

    // 重建標籤：將起始標籤之後直到結束標籤之間的內容替換為 newValue
    private static String rebuildLink(String s, String tagBegin, String tagEnd, String newValue) {
        // Text before the first tagBegin and after the first tagEnd is kept; only what lay between
        // them is replaced.
        String before = substringBefore(s, tagBegin); // 保留原內容頭部
        String after = substringAfter(s, tagEnd); // 保留結尾

        return before + tagBegin + newValue + tagEnd + after;
    }

    /**
     * Consumes every key. An INPUT block gets the first claim, then the base class, then up/down
     * navigation, and the screen is repainted before returning true.
     */
    public final boolean handleKey(int aKey, int aGameKey) {
        if (GameCanvas2.isLeftSoftKey(aKey)) {
            aGameKey = 8; // 左軟鍵視為確認
        }
        String code;
        // 若選取的是 INPUT 類型，優先交給輸入處理
        if (selectedCommand != null && (code = extractValue(selectedCommand, "type=")) != null && code.equals("INPUT") && handleInputKey(aKey)) {
            return true;
        }

        // Runs after INPUT handling, so digits and the clear key reach the field first; the left
        // soft key arrives here already remapped.
        if (super.handleKey(aKey,aGameKey)) {
            return true;
        }

        switch (aGameKey) {
            case 1: // 上
                // Scrolls only when no enabled block is left above in view; the scroll itself
                // leaves the selection unchanged.
                if (!selectPreviousLink() && topLine > 0) {
                    topLine--;
                }
                break;
            case 6: // 下
                // topLine stops once the last line is in view: with 20 lines and 8 visible, it
                // tops out at 12.
                if (!selectNextLink() && topLine + visibleLines < lines.size()) {
                    topLine++;
                }
                break;
            default:
                break;
        }
        display.repaint();
        return true;
    }

    // 處理在 INPUT tag 內按鍵（數字輸入、刪除游標前的字元）
    private boolean handleInputKey(int aKey) {
        String content;
        // content is the field text between the INPUT tags, where each '#' is an empty slot still
        // to be filled.
        String tagBegin = findTagBlock(selectedCommand);
        String tagEnd = closingTag(tagBegin);
        content = removeBetween(selectedCommand, tagBegin, tagEnd); // INPUT 內的顯示文字

        // 數字鍵直接填入 '#' 的位置
        if (aKey >= '0' && aKey <= '9') {
            int digit = aKey - '0';
            display.menu = null;
            int charCaret = 0;

            // The digit fills the first '#': starting from "###", the keys 4, 2 and 7 give "4##",
            // "42#" and "427", after which further digits are ignored.
            if (content != null && (charCaret = content.indexOf('#')) != -1) {
                String head = content.substring(0, charCaret);
                String tail = "";

                if (charCaret + 1 < content.length()) {
                    tail = content.substring(charCaret + 1);
                }

                // 以數字取代 '#'
                String trimmed = head + digit + tail;
                String before, after;

                // The row is split at the block so only the block's content is rewritten, and
                // selectedCommand is updated the same way so it stays equal to the text on the
                // row.
                before = ((String) lines.elementAt(selectedLine)).substring(0, selectedOffset);
                after = ((String) lines.elementAt(selectedLine)).substring(selectedOffset);
                after = replaceLinkTarget(after, trimmed);

                String text = before + after;
                lines.setElementAt(text, selectedLine);
                selectedCommand = replaceLinkTarget(selectedCommand, trimmed);
                display.repaint();
            }

            return true;
        }

        // 右軟鍵或清除鍵（-8）刪除游標（'#'）前的一個字元
        int charCaret = 0;
        boolean advance = GameCanvas2.isRightSoftKey(aKey);
        charCaret = content.indexOf('#'); // 游標位置（若目前在內容開頭則不處理）

        // charCaret 0 means every slot is already empty, so the key is not handled and falls
        // through to the base class.
        if ((advance || aKey == -8) && charCaret != 0) {
            // A full field (no '#') clears its last character; otherwise the character before the
            // first '#' is cleared: "427" gives "42#", then "4##", then "###".
            charCaret = charCaret != -1 ? charCaret : content.length();
            charCaret--; // 要刪除的字元位置

            String head, tail;
            head = "";

            if (charCaret > 0) {
                head = content.substring(0, charCaret);
            }
            tail = "";
            if (charCaret < content.length() - 1) {
                tail = content.substring(charCaret + 1);
            }
            
            String trimmed = head + '#' + tail;
            
            // 以新內容更新該行與目前選取項
            String before, after;

            before = ((String) lines.elementAt(selectedLine)).substring(0, selectedOffset);
            after = ((String) lines.elementAt(selectedLine)).substring(selectedOffset);
            after = replaceLinkTarget(after, trimmed);

            String text = before + after;
            lines.setElementAt(text, selectedLine);
            selectedCommand = replaceLinkTarget(selectedCommand, trimmed);

            display.repaint();
            return true;
        }

        return false;
    }

    /**
     * Draws the base screen, the panel, the visible lines clipped to the content band, then the
     * scroll bar. Each line is anchored at its bottom, so view row k has its bottom at
     * innerBounds[1] + (k + 1) * lineHeight.
     */
    public final void paint(Graphics g) {
        super.paintContents(g,false);
        super.paint(g);
        // 繪製外框與陰影（僅作裝飾）
        drawPanel(g, outerBounds[0], outerBounds[1], outerBounds[2], outerBounds[3], 4473924, 5460819, 9671571, 1904902);

        g.setColor(14342874); // 文字顏色
        int x = innerBounds[0], y = innerBounds[1];

        // 設定繪圖剪裁區，確保文字不會繪到外框外
        g.setClip(innerBounds[0], innerBounds[1], innerBounds[2], innerBounds[3]);
        for (int i = topLine; i < topLine + visibleLines && i < lines.size(); i++) {
            drawItem(g, (String) lines.elementAt(i), x, y + lineHeight, Graphics.BOTTOM | Graphics.LEFT, selectedCommand, innerBounds, supportFace);
            y += lineHeight;
        }
        // Restores a full-screen clip so the scroll bar, which lies outside the content band, is
        // not cut off.
        g.setClip(0, 0, display.getWidth(), display.getHeight());

        // 計算捲軸位置與尺寸（供 drawScrollBar 使用）
        scrollBarX = innerBounds[0] + innerBounds[2] + 2; 
        scrollBarY = innerBounds[1];
        scrollBarHeight = innerBounds[3];
        // Thumb position and range are both in pixels: 20 lines of 13 px with topLine 5 give 65
        // out of 260.
        scrollThumbPos = topLine * lineHeight; // 滑桿目前頂端位置
        scrollTotal = lines.size() * lineHeight;  // 滑桿總範圍

        UiUtils.drawScrollBar(g, scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight,
                scrollThumbPos, scrollTotal,new int[]{4473924,2236962,1904902,7566195});
    }

    // 繪製單一列內容：支援文字區塊與互動標籤區塊
    private void drawItem(Graphics g, String line, int x, int y, int anchor, String selectedTag, int[] textRect, boolean supportFace) {
        // Draws the plain text, then the first tag block as a widget, then recurses on whatever
        // follows the block, starting at the widget's right edge.
        if (line == null || line.length() == 0) {
            return;
        }

        int fontLeading = g.getFont().getHeight(); // 字型高度
        String tagBegin, tagEnd, tagText;

        // 換行符號以畫線表示
        if ("</br>".equals(line)) {
            // A line that is exactly </br> becomes a rule across the content band at mid-row. With
            // BOTTOM anchoring and font height 12, y 100 moves to 106 and then 94, the middle of
            // the row spanning 88 to 100.
            y += fontLeading / 2;
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= fontLeading;
            }
            g.drawLine(textRect[0], y, textRect[0] + textRect[2], y);
            return;
        }

        // With no block, tagBegin is null and substringBefore returns the whole line, so only text
        // is drawn.
        tagBegin = findTagBlock(line);
        tagEnd = closingTag(tagBegin);

        // tagText 為標籤前的純文字
        tagText = substringBefore(line, tagBegin);
        int drawX = x, drawY = y;
        if (tagText != null) {
            if (tagText.length() > 0) {
                if (supportFace) {
                    EmoticonPicker.drawEmoticonText(g, tagText, drawX, drawY, anchor);
                } else {
                    g.drawString(tagText, drawX, drawY, anchor);
                }
            }

            // 取出標籤區塊並畫成可互動區塊
            String area = extractBetween(line, tagBegin, tagEnd);
            if (area != null) {
                // The widget starts where the preceding text ends.
                drawX += g.getFont().stringWidth(tagText);

                int areaW = 0, areaH = fontLeading, areaY = drawY, areaX = drawX + 1;

                // 支援上下對齊的高度偏移
                if ((anchor & Graphics.BOTTOM) != 0) {
                    // Box rectangles are given from their top, so with BOTTOM anchoring the top
                    // lies one font height above y.
                    areaY -= fontLeading;
                }

                String type = extractValue(area, "type=");
                boolean enable = (tagText = extractValue(area, "enable=")) == null || "true".equals(tagText);
                // Highlighting is by string equality with selectedCommand, so an identical block
                // elsewhere is highlighted too.
                boolean isActive = area.equals(selectedTag); // 目前選取（反白）

                int nextValue;
                // offsetH makes the box taller by that many pixels, extending below the row's top.
                if ((tagText = extractValue(area, "offsetH=")) != null) {
                    nextValue = Integer.parseInt(tagText);
                    areaH += nextValue;
                }

                int oldColor = g.getColor();
                String ctrl = removeBetween(area, tagBegin, tagEnd);
                if (ctrl == null) {
                    ctrl = "";
                }

                // INPUT 以固定字寬計算，其餘依實際字串寬度
                nextValue = ("INPUT".equals(type) ? g.getFont().charWidth('8') * ctrl.length()
                        : g.getFont().stringWidth(ctrl)) + 10;
                // INPUT width uses the width of '8' per character, so the box keeps its size as
                // '#' slots turn into digits; for example, "###" with an 8 that is 6 px wide gives
                // 6 * 3 + 10 = 28.
                areaW = nextValue;

                // hAncer 可指定水平對齊（LEFT/CENTER/RIGHT）
                if ((tagText = extractValue(area, "hAncer=")) != null) {
                    if (tagText.equals("LEFT")) {
                        areaX = textRect[0];
                    } else if (tagText.equals("CENTER")) {
                        areaX = textRect[0] + (textRect[2] - areaW) / 2;
                    } else if (tagText.equals("RIGHT")) {
                        areaX = textRect[0] + (textRect[2] - areaW);
                    }
                }

                // 繪製不同型別的互動元件
                if ("BUTTON".equals(type)) {
                    // Blocks of any other type still take up width but draw nothing.
                    drawButton(g, ctrl, areaX, areaY, areaW, areaH, isActive, enable);
                } else if ("INPUT".equals(type)) {
                    drawInputBox(g, ctrl, areaX, areaY, areaW, areaH, isActive, enable);
                }

                areaX = areaX + areaW + 1;
                String remainder = substringAfter(line, tagEnd);
                g.setColor(oldColor);

                // 遞迴繪製剩餘文字
                if (remainder != null && remainder.length() > 0) {
                    // The remainder keeps the original y and continues after the box plus a 1 px
                    // gap.
                    drawItem(g, remainder, areaX, drawY, anchor, selectedTag, textRect, supportFace);
                }
            }
        }
    }

    // 繪製 INPUT 型別（文字框），若 isActive 會在文字後方畫閃爍游標
    private void drawInputBox(Graphics g, String text, int x, int y, int w, int h, boolean isActive, boolean enabled) {
        // 儲存並恢復剪裁區，以免影響其他繪圖區域
        int tmpX, tmpY, tmpW, tmpH, tmpColor;
        // The caller's clip is saved because the bevel and text steps narrow it.
        tmpX = g.getClipX();
        tmpY = g.getClipY();
        tmpW = g.getClipWidth();
        tmpH = g.getClipHeight();

        // 文字框背景（若停用則使用較灰色）
        tmpColor = 16777215;
        if (!enabled) {
            tmpColor = 13487564;
        }

        g.setColor(tmpColor);
        g.fillRect(x, y, w, h);

        // 內框與陰影以增強立體感
        g.setColor(9079434);

        // Clipped so that only the top and left edges of this rectangle show. The next one,
        // clipped from x + 2, shows only its right and bottom edges, giving a two-tone inset
        // border.
        g.setClip(x, y, w - 2, h - 2);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setClip(tmpX, tmpY, tmpW, tmpH);

        g.setColor(15263974);
        g.setClip(x + 2, y + 2, w - 2, h - 2);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        // Text is clipped to the box so long content cannot spill out.
        g.setClip(x, y, w, h);

        tmpColor = 0;

        g.setColor(tmpColor);

        // 文字在文字框內垂直置中
        int drawX = x + 4;
        // Centres the text vertically within the box height, which may include offsetH.
        int drawY = y + (h - g.getFont().getHeight()) / 2;
        if (text != null && text.length() > 0) {
            // The tile is drawn whenever the first character is not '#', that is, once the first
            // slot holds a digit or when the field has no slots.
            if (text.indexOf('#') != 0) {
                // 在畫面右下角繪製圖示
                UiUtils.drawImageTile(g, buttonStrip, 10,
                        (display.getWidth() - buttonWidth),
                        (display.getHeight() - buttonHeight),
                        buttonWidth, buttonHeight);
                
            }

            // Empty slots show as spaces; the width of the trimmed text later places the cursor.
            text = text.replace('#', ' ');
            g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }

        // 還原剪裁區
        g.setClip(tmpX, tmpY, tmpW, tmpH);

        // 若為選取狀態，在文字後方顯示閃爍游標
        if (isActive && System.currentTimeMillis() % 1500 < 1000) {
            // The cursor shows during the first 1000 ms of every 1500 ms, so it blinks only as
            // often as the screen is repainted.
            g.setColor(16677120);

            int cursorX = drawX;
            if (text != null) {
                // Example: "42##" shows as "42  ", and the cursor sits right after "42".
                cursorX += g.getFont().stringWidth(text.trim());
            }
            g.drawLine(cursorX, drawY + 1, cursorX, drawY + g.getFont().getHeight() - 2);
        }
    }

    // 繪製按鈕樣式的互動項目（背景、邊框、文字與反白提示）
    private static void drawButton(Graphics graphics, String text, int x, int y, int width, int height, boolean isActive, boolean isEnabled) {
        int savedX, savedY, savedW, savedH;
        // Uses the same bevel technique as drawInputBox, with a gradient fill and a palette chosen
        // by isEnabled; when active, the highlight is drawn over the outer border.
        savedX = graphics.getClipX();
        savedY = graphics.getClipY();
        savedW = graphics.getClipWidth();
        savedH = graphics.getClipHeight();
        // 色彩陣列： (0,1 漸層背景) (2 外框) (3,4 內框) (5 文字色)
        int[] colors = null;

        if (isEnabled) {
            colors = new int[]{
                16777215, 5431039, 13752025, 10276094, 5616381, 2894892
            };
        } else {
            colors = new int[]{
                13750737, 9079434, 7764863, 15987699, 7239034, 2894892
            };
        }

        // 繪製外框與背景
        UiUtils.drawGradientRect(graphics, x, y, width, height, colors[0], colors[1], false);

        graphics.setColor(colors[2]);
        graphics.drawRect(x, y, width, height);

        graphics.setColor(colors[3]);
        graphics.setClip(x, y, width - 2, height - 2);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);

        graphics.setClip(savedX, savedY, savedW, savedH);

        graphics.setColor(colors[4]);
        graphics.setClip(x + 2, y + 2, width - 2, height - 2);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setClip(savedX, savedY, savedW, savedH);

        // 文字置中
        graphics.setColor(colors[5]);
        // Text is centred horizontally on the box and vertically within its height.
        graphics.drawString(text, x + width / 2, y + (height - graphics.getFont().getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);

        // 反白邊框
        if (isActive) {
            graphics.setColor(16677120);
            graphics.drawRect(x, y, width, height);
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        }
    }

    /**
     * The strings tested here are the ones this class puts on the soft keys: Ok and Back from the
     * constructor, and leftcmd/rightcmd values such as LeaveWord from a SET header, plus QuitIE.
     */
    public final void onResult(String str) {
        BrowserPage page;
        if ("QuitIE".equals(str)) {
            // Climbs past every BrowserPage ancestor, so QuitIE leaves the whole chain at once and
            // hands setWindow the first ancestor that is not a BrowserPage, which is null if the
            // chain ends without one.
            for (page = this; page.parentPage != null && page.parentPage instanceof BrowserPage;) {
                page = (BrowserPage) page.parentPage; // 找到最頂層的父頁面
            }
            display.setWindow(page.parentPage);
            return;
        }

        if ("LeaveWord".equals(str)) {
            int charCount = 0;
            // The limit of 30 characters also appears in the TextBox title; constraint 0 allows
            // any text.
            charCount = 30;
            inputBox = new TextBox("\u7de8\u8f2f(" + charCount + "\u5b57\u4ee5\u5167):", "", charCount, 0);
            Command back = new Command(backLabel, Command.BACK, 2);
            Command send = new Command(sendLabel, Command.OK, 1);
            Command insertFace = new Command(insertLabel, Command.OK, 1);

            inputBox.addCommand(back);
            inputBox.addCommand(send);
            inputBox.addCommand(insertFace);
            inputBox.setCommandListener(this);
            // The reply box replaces the canvas on screen until commandAction brings the canvas
            // back.
            listener.display.setCurrent(inputBox);
            return;
        }

        if ("Ok".equals(str)) {
            if (selectedCommand != null) {
                // Ok runs the selected block's actions; with nothing selected it does nothing.
                runActions(selectedCommand);
            }
        } else if ("Back".equals(str)) {
            // Back returns to the screen that created this page.
            display.setWindow(parentPage);
        }
    }

    // 將字串中的所有 'name' 替換為 'value'，回傳新的字串
    private static String replaceAll(String src, String name, String value) {
        String before, after;
        // Example: src "&A&+&A&" with name "&A&" and value "5" gives "5+5"; moving caret past the
        // inserted value stops a value that contains name from being replaced again.
        int caret = 0;

        while ((caret = src.indexOf(name, caret)) != -1) {
            before = src.substring(0, caret);
            after = src.substring(caret + name.length());
            src = before + value + after; // 以新字串接合
            caret += value.length();      // 跳過剛插入的內容避免重複
        }
        return src;
    }

    // 尋找並用 vars 中的值取代格式為 &NAME& 的變數
    private static String resolveVariables(String text, Vector vars) {
        String name, value;
        // Each pair of '&' marks a candidate name. A found name is replaced everywhere and the
        // scan restarts at the same start; an unknown one moves start by one, so its closing '&'
        // can open the next pair. Example: with vars holding "<N>12</N>", "x=&N&" becomes "x=12".
        int start = 0, end = 0;

        while (true) {
            if ((start = text.indexOf('&', start)) == -1 || (end = text.indexOf('&', start + 1)) == -1) {
                break;
            }

            name = text.substring(start, end + 1); // 包含起訖 '&'
            value = lookupVariable(name, vars);
            if (value == null) {
                start += 1; // 避免無窮迴圈，往下移一格
                continue;
            }
            text = replaceAll(text, name, value); // 執行替換
        }

        return text;
    }

    // 在 vars（頁面變數集合）中尋找名稱對應的值（會回傳清理後的字串）
    private static String lookupVariable(String reference, Vector vars) {
        // reference must include both '&' marks. A row matches when it contains "<name" and
        // "</name>", and rows are searched from the last one back, so the lowest matching row
        // wins.
        String value, varName = reference.substring(1, reference.length() - 1); // 去掉前後的 '&'
        String tag = '<' + varName;
        String endTag = "</" + varName + '>';
        for (int i = vars.size() - 1; i >= 0; i--) {
            String vartag = (String) vars.elementAt(i);
            // removeBetween skips to the last '>' before the closing tag, so attributes on the
            // opening tag are not part of the value: "<AMT MAX=99>42#</AMT>" yields "42#", then
            // "42".
            if ((value = removeBetween(vartag, tag, endTag)) != null) {
                value = value.replace('#', ' ').trim(); // 將 '#' 轉為空白，並去前後空白
                
                // 處理 MAX 與 MIN 屬性，若超出範圍則回傳空字串
                String res = extractBetween(vartag, tag, endTag);
                String attr;
                // When MAX or MIN is present, a non-empty value must parse as an integer. A value
                // out of range becomes "", which SENDMSG later rejects; for example, 150 against
                // MAX=99 gives "".
                if ((attr = extractValue(res, "MAX=")) != null) {
                    int maxValue = Integer.parseInt(attr);
                    if (value.length()>0 && Integer.parseInt(value) > maxValue) {
                        value="";
                    }
                }
                if ((attr = extractValue(res, "MIN=")) != null) {
                    int minValue = Integer.parseInt(attr);
                    if (value.length()>0 && Integer.parseInt(value) < minValue) {
                        value="";
                    }
                }
                return value;
            }
        }
        return null;
    }

    // 執行 tag 中定義的 action（例如 SENDMSG 或 SETPAGE）
    private void runActions(String aVar) {
        // Actions are numbered action=, 1action=, 2action= and so on, stopping at the first
        // missing number. Action n takes <PARA0>, <PARA1>... when n is 0, or <nPARA0>, <nPARA1>...
        // otherwise, read until the first missing index.
        int id = 0;
        String action, pt, tagBegin, arg, code;
        while (true) {
            if ((action = extractValue(aVar, ((id == 0 ? "" : id + "") + "action="))) == null) {
                break;
            }

            // 收集該 action 的所有參數（PARA0/PARA1...）
            Vector args = new Vector();
            pt = ((id == 0 ? "" : id + "") + "PARA");
            for (int i = 0;; i++) {
                tagBegin = '<' + pt + i + '>';
                code = "</" + pt + i + '>';
                if ((arg = extractBetween(aVar, tagBegin, code)) != null) {
                    // Parameters are resolved against this page's own lines, so &NAME& picks up
                    // what was typed into INPUT blocks here.
                    args.addElement(resolveVariables(removeBetween(arg, tagBegin, code), lines));
                    continue;
                }
                break;
            }

            // 依 action 類型執行相應功能
            if (action.equals("SENDMSG")) {
                if (args.size() == 0) {
                    // A SENDMSG without parameters ends the whole action list.
                    return;
                }
                arg = (String) args.elementAt(0);
                int sumCode;

                if (arg != null) {
                    // The first two characters of the first parameter are skipped and the rest is
                    // read as hex; its low 24 bits become a 3-byte big-endian header, so
                    // "0x0A0B0C" gives {10, 11, 12}.
                    sumCode = Integer.parseInt(arg.substring(2), 16);
                    byte[] head = {(byte) ((sumCode >> 16) & 0xff), (byte) ((sumCode >> 8) & 0xff),
                        (byte) ((sumCode >> 0) & 0xff)
                    };

                    Vector body = new Vector();
                    for (int i = 1; i < args.size(); i++) {
                        code = (String) args.elementAt(i);
                        try {
                            // Every later parameter must be a decimal integer; a single failure
                            // shows a notice and stops all remaining actions without sending
                            // anything.
                            sumCode = Integer.parseInt(code);
                            body.addElement(UiUtils.intToBytes(sumCode));
                        } catch (Exception e) {
                            display.enqueueNotice("", "\u8f38\u5165\u7121\u6548\uff01");
                            return;
                        }
                    }
                    byte[][] source = new byte[body.size()][];
                    body.copyInto(source);

                    display.enqueueUrgent("", "\u6b63\u5728\u8b80\u53d6\u4e2d...");
                    listener.sendFields(head, source);
                }
            } else if (action.equals("SETPAGE")) {
                // SETPAGE needs at least one parameter, the name of the section to open.
                arg = (String) args.elementAt(0);

                BrowserPage page = null;

                // The child keeps this page as its parent, so Back returns here, and it receives
                // these lines as its variables.
                page = new BrowserPage(listener, this);
                page.loadPage(pageName, arg, lines);
                display.setWindow(page);
            }
            id++;
        }
    }

    // 回傳原始字串中 aTag 之後的子字串（若找不到則回傳 null）
    private static String substringAfter(String str, String pt) {
        // Example: ("a</A>b", "</A>") gives "b"; callers treat null as "no such tag".
        int start;
        if ((start = str.indexOf(pt)) == -1) {
            return null;
        }

        return str.substring(start + pt.length());
    }

    // 回傳原始字串中 tag 之前的子字串（若 tag 為 null，則回傳整個字串）
    private static String substringBefore(String str, String tag) {
        // A non-null tag must occur in str, since a missing one makes start -1 and substring
        // throws.
        int start = tag != null ? str.indexOf(tag) : str.length();
        return str.substring(0, start);
    }

    // 計算 '<' 前純文字的寬度
    public static int textWidth(String text, Font font) {
        // Only text before the first '<' is measured, using the emoticon-aware measurer; with no
        // '<', the whole string counts.
        int width, index;

        if ((index = text.indexOf('<')) == -1) {
            index = text.length();
        }

        width = EmoticonPicker.measureWidth(font, text.substring(0, index));
        return width;
    }

    // 從 tag 字串中取出屬性值（找到 attrName 後直到空白或 '>'）
    private static String extractValue(String tag, String attrName) {
        // Example: on "<A type=BUTTON enable=false>", "type=" yields "BUTTON" and "enable=" yields
        // "false", cut off by the '>'.
        return extractAttribute(tag, attrName, ' ');
    }

    // 從 tag 字串中取出屬性值，attrName 為屬性名稱，delim 為值結束的字元
    private static String extractAttribute(String tag, String attrName, char delim) {
        int startIdx = 0, endIdx = 0;

        // The first occurrence anywhere in tag is taken, including one inside text between tags.
        if ((startIdx = tag.indexOf(attrName)) != -1) {
            startIdx += attrName.length();

            int tagEnd = tag.indexOf('>', startIdx);
            // The value ends at delim or at '>', whichever comes first, or at the end of tag when
            // neither follows.
            if ((endIdx = tag.indexOf(delim, startIdx)) == -1 || (tagEnd != -1 && tagEnd < endIdx)) {
                endIdx = tagEnd; // 若沒有空白，或 '>' 在空白之前，改找 '>' 為結束
            }
            if (endIdx == -1) {
                endIdx = tag.length();
            }
            return tag.substring(startIdx, endIdx);
        }

        return null;
    }

    // 抓取位於 tagBegin 與 tagEnd 之間的完整區塊（包含標籤本身）
    private static String extractBetween(String s, String tagBegin, String tagEnd) {
        // The result includes both tags and ends at the first tagEnd after tagBegin: ("x<A
        // k=1>Go</A>y", "<A k=1>", "</A>") gives "<A k=1>Go</A>".
        if (tagBegin == null || tagEnd == null) {
            return null;
        }
        int startPos, endPos;

        startPos = s.indexOf(tagBegin);
        endPos = s.indexOf(tagEnd, startPos);

        // 找不到起始或結束標籤時回傳 null
        if (startPos == -1 || endPos == -1) {
            return null;
        }

        return s.substring(startPos, endPos + tagEnd.length());
    }

    // 取出 tagBegin 與 tagEnd 之間的內容（不含標籤本身）；任一標籤為 null 時回傳原字串
    private static String removeBetween(String s, String tagBegin, String tagEnd) {
        // Null tags return s unchanged, but tags that are not found return null, so callers see
        // two different outcomes.
        if (tagBegin == null || tagEnd == null) {
            return s;
        }
        int startPos, endPos, gap, lastPos = 0;

        startPos = s.indexOf(tagBegin);
        endPos = s.indexOf(tagEnd, startPos);

        if (startPos == -1 || endPos == -1) {
            return null;
        }
        gap = tagBegin.length();

        // 若 tagBegin 不是以 '>' 結尾，以結束標籤前最後一個 '>' 計算起始標籤長度（gap）
        if (tagBegin.charAt(gap - 1) != '>') {
            // A prefix such as "<AMT" may be followed by attributes, so the last '>' before the
            // closing tag marks the end of the opening tag, provided the content itself holds no
            // '>'.
            if ((lastPos = s.lastIndexOf('>', endPos - 1)) != -1) {
                gap = lastPos - startPos + 1;
            }
        }

        return s.substring(startPos + gap, endPos);
    }

    // 找出字串中第一個起始標籤 <...>，若找不到則回傳 null
    private static String findTagBlock(String s) {
        // Strings of three characters or fewer never hold a block.
        if (s != null && s.length() > 3) { // 長度需大於 3
            int innerBegin, innerEnd;

            innerBegin = s.indexOf('<');
            // Searching back from three characters before the end skips the final '>' of a closing
            // tag that ends the string, so a string ending with one block yields exactly its
            // opening tag. With more text after the block the result runs further, and callers
            // rely only on its start and on the name closingTag takes from it.
            innerEnd = s.lastIndexOf('>', s.length() - 3);

            if (innerEnd == -1) {
                innerEnd = s.indexOf('>', innerBegin); // 至少有個 '>'
            }

            // A '<' that begins a closing tag such as </br> counts as no block, which is how
            // wrapText passes separators through as text.
            if (innerBegin == -1 || innerEnd == -1 || s.charAt(innerBegin + 1) == '/') {
                return null;
            }

            return s.substring(innerBegin, innerEnd + 1);
        }

        return null;
    }

    // 給定 <tagName attr...> 回傳對應的關閉標籤 </tagName>
    private static String closingTag(String tag) {
        // Example: "<A type=BUTTON>" gives "</A>" and "<page>" gives "</page>", with the name
        // ending at the first space or '>'; a string that does not both start with '<' and end
        // with '>' gives null.
        if (tag == null) {
            return null;
        }
        int end;

        if (tag.charAt(0) == '<' && tag.charAt(tag.length() - 1) == '>') {
            // 找出空白作為 tag 名稱的結束位置
            if ((end = tag.indexOf(' ')) == -1) {
                end = tag.indexOf('>');
            }
            tag = tag.substring(1, end);
            return "</" + tag + '>';
        }

        return null;
    }

    /**
     * Handles the reply TextBox commands, so inputBox must already be set by onResult; labels are
     * compared with endsWith against the stored labels.
     */
    public final void commandAction(Command c, Displayable d) {
        String s = c.getLabel();
        String content = inputBox.getString();

        if (sendLabel.endsWith(s)) {
            // An empty reply only shows an alert for 1200 ms and leaves the TextBox as the current
            // screen.
            if (content == null || content.length() == 0) {
                Alert alert = new Alert("\u63d0\u793a",
                        "\u767c\u9001\u5167\u5bb9\u4e0d\u80fd\u70ba\u7a7a\uff01", null, AlertType.INFO);
                alert.setTimeout(1200);
                listener.display.setCurrent(alert);
                return;
            }

            // Line breaks are removed before escaping, so the reply goes out as one line, together
            // with the sessionId from the latest buildPage.
            s = UiUtils.replace(content, "\r", "");
            s = UiUtils.replace(s, "\n", "");
            byte[][] pkt = new byte[][]{UiUtils.intToBytes(sessionId), UiUtils.escapeString(s).getBytes()};

            byte[] head = new byte[]{
                120, 1, 8
            };
            listener.sendFields(head, pkt);

            display.currentWindow = this;
            display.enqueueNotice("", "\u6b63\u5728\u767c\u9001\u4e2d...");
            inputBox = null;

        } else if (insertLabel.endsWith(s)) {
            // The picker receives the TextBox and its caret position, so inputBox is kept for it.
            EmoticonPicker page = new EmoticonPicker(listener, display, inputBox, inputBox.getCaretPosition(), inputBox);
            display.currentWindow = page;
        } else if (backLabel.endsWith(s)) {
            display.currentWindow = this;
            inputBox = null;
        }

        // Every path except the empty-send alert returns the display to the canvas.
        listener.display.setCurrent(display);
    }

    // 當伺服器回傳留言資料時，建立並顯示新的 BrowserPage 實例
    public static void buildPage(byte[][] fields, GameClient client) {
        // parse header
        sessionId = UiUtils.parseIntBytes(fields[0]);
        UiUtils.parseIntBytes(fields[1]);

        // count must not exceed the number of pieces in each of fields[3] to fields[6]; those
        // fields are split at byte value 125 and read in parallel, one record per index.
        int count = UiUtils.parseIntBytes(fields[2]);

        // unpack
        int[] itemIds = new int[count];
        byte[][] raws = UiUtils.splitBytes(fields[3], (byte) 125);
        for (int i = 0; i < count; i++) {
            itemIds[i] = UiUtils.parseIntBytes(raws[i]);
        }

        String[] roleNames = new String[count];
        raws = UiUtils.splitBytes(fields[4], (byte) 125);
        for (int i = 0; i < count; i++) {
            roleNames[i] = UiUtils.unescapeString(new String(raws[i]));
        }

        String[] contents = new String[count];
        raws = UiUtils.splitBytes(fields[5], (byte) 125);
        for (int i = 0; i < count; i++) {
            contents[i] = UiUtils.unescapeString(new String(raws[i]));
        }

        // unpack
        String[] dates = new String[count];
        raws = UiUtils.splitBytes(fields[6], (byte) 125);
        for (int i = 0; i < count; i++) {
            dates[i] = UiUtils.unescapeString(new String(raws[i]));
        }

        // build message
        StringBuffer buffer = new StringBuffer(1024);
        for (int i = 0; i < count; i++) {
            // '<' in server text is replaced by its full-width form so it cannot open a tag. Each
            // record becomes name:content, a line break, [date], then </br>, which drawItem draws
            // as a rule when it forms a whole line.
            buffer.append(roleNames[i].replace('<', '\uff1c')).append(":").append(contents[i].replace('<', '\uff1c')).append("\n[").append(dates[i]).append("]").append("</br>");
        }
        // 建立留言頁面
        BaseScreen app = client.gameCanvas.currentWindow;
        // The current window becomes the parent, so Back returns to it. The SET header below turns
        // on emoticons and puts LeaveWord on the left soft key, which onResult turns into the
        // reply TextBox.
        BrowserPage page = new BrowserPage(client, app);

        // show page
        page.loadPage("<page><SET supportFace=true leftIcon=9 leftcmd=LeaveWord></SET>"
                + buffer.toString() + "    </page>", "page", null);
        client.gameCanvas.setWindow(page);
    }
}
