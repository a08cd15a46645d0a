/*
 * Shows notices in one of three layouts picked by `mode`. Mode 4 pages through a static list of at
 * most 20 `ChatEntry` boxes. Mode 5 shows one `ChatEntry` over the screen it covers, with
 * scrolling. The other modes list rows held in parallel arrays through the inherited frame list.
 * In the array modes, `loadItems` or `loadSummaries` fill the rows (view 1). "確定" sends a content
 * request, and the later `reply` call shows the text (view 2) and updates read status. Menu
 * choices go through `handle` to `runMenuAction`, and a delete waits for a confirm dialog before
 * `deleteCurrent` rebuilds every array without the selected row. `handleBackCommand` recomputes
 * the soft buttons after each such change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Receives soft-button labels through `onResult` and popup-menu picks through `handle`; both paths
 * end by refreshing the buttons.
 */
public final class NoticeScreen extends MenuPanel implements StringCallback, Callback {
   /**
    * Selects layout and behaviour: 4 is the paged flash list and 5 the single detail. Any other
    * value uses the arrays; of those, 2 and 3 also track read status and offer deletion.
    */
   private byte mode;

   // index of the entry whose content is currently opened
   private int openedIndex;

   /**
    * 1 means the row list is showing and 2 means opened content; for any other value
    * `handleBackCommand` returns without touching the buttons.
    */
   private byte view;

   /**
    * Shared by every instance and recomputed only when a mode-4 screen is constructed.
    */
   private static int lineCount;

   /**
    * Pixel height of one flash-list box, capped in the constructor so at least one box fits on a
    * page.
    */
   private static int itemHeight2;

   /**
    * Boxes per page in mode 4; the divisor for page counts in `addItems` and for box spacing in
    * `paintList`.
    */
   private static int itemsPerPage2;

   /**
    * Mailbox identifier sent with every request this screen makes.
    */
   private int noticeId;

   /**
    * `totalCount`, `unreadCount` and `capacity` come from `setCounts`; `countLabel` falls back to
    * the first two while the arrays are not loaded.
    */
   private int totalCount;

   private int unreadCount;

   private int capacity;

   /**
    * Has two roles. In mode 4 it is the rotation cursor into `items2` used by `nextContent`. In
    * the array modes it is the row count: `loadItems` sets it to `count` and `deleteCurrent`
    * decrements it, and a value of 0 hides the "確定" button.
    */
   private int currentIndex;

   /**
    * This and the following arrays are parallel columns indexed by row; `deleteCurrent` removes
    * the same row from each so they stay aligned.
    */
   private long[] ids;

   private long[] peerIds;

   private int[] flags;

   private int[] types;

   private int[] levels;

   /**
    * Values below 2 count as unread. `loadItems` normalises them to 0 or 2, `reply` raises them to
    * 2 or 6, and `showMenu` treats 6 or more as already processed.
    */
   private int[] statuses;

   private String[] times;

   private String[] sources;

   /**
    * Display label per row: the source, or the sender when the source is null or empty.
    */
   private String[] titles;

   private String[] senders;

   /**
    * Stripped text of the last content shown, passed to the reply and forward dialogs.
    */
   private String lastReply;

   private MessageScreen mailbox;

   /**
    * Shared by all instances; `addItems` and `nextContent` lock on it before changing or reading
    * it.
    */
   private static Vector items2 = new Vector();

   /**
    * Painted beneath the mode-5 detail, and restored as the window on back, delete and "下一條".
    */
   private BaseScreen previousScreen;

   private ChatEntry detail;

   /**
    * Index of the first wrapped line shown in mode 5; it moves in steps of `visibleLines`.
    */
   private int scrollOffset;

   /**
    * This and `visibleLines` are written only by `paintDetail`, so `handleKey` scrolls using the
    * values from the last paint.
    */
   private int lineTotal;

   private int visibleLines;

   /**
    * While set, it takes priority over every other button state, and the next "確定" runs
    * `deleteCurrent`.
    */
   private boolean confirmingDelete = false;

   /**
    * Also points `sink` at the mailbox; only modes 4 and 5 change the title, so other modes keep
    * their current text.
    */
   public final void setModeAndListener(MessageScreen mailbox, byte mode) {
      this.mailbox = mailbox;
      this.mode = mode;
      this.sink = mailbox;
      switch (mode) {
         case 4:
            this.setText("蛙蛙閃報");
            break;
         case 5:
            this.setText("新到消息");
      }
   }

   /**
    * -1 means no rows are loaded, which tells `countLabel` to use the stored total instead.
    */
   private int idCount() {
      return this.ids != null ? this.ids.length : -1;
   }

   /**
    * Counts rows whose status is below 2; returns -1 when no statuses are loaded.
    */
   private int countUnread() {
      if (this.statuses != null) {
         int count = 0;
         for (int i = 0; i < this.statuses.length; i++) {
            if (this.statuses[i] < 2) {
               count++;
            }
         }
         return count;
      }
      return -1;
   }

   /**
    * Because `items2` is static, this empties the flash list for every instance.
    */
   public static void clearFlashNews() {
      if (items2 != null) {
         items2.removeAllElements();
      }
   }

   /**
    * Constructing with mode 4 also recomputes the static flash-list layout before the screen is
    * switched to 5. The covered window must be captured before `currentWindow` is replaced. The
    * last line redirects `sink` to this screen, overriding the mailbox that `setModeAndListener`
    * set.
    */
   public static void showNotice(GameClient client, long id, int kind, String source, String sender, String content, int flag, long time) {
      GameCanvas2 gc2 = client.gameCanvas;
      NoticeScreen ns = new NoticeScreen(client, gc2, "蛙蛙閃報", (byte) 4, null);
      ns.mode = 5;
      ns.setModeAndListener(client.getProgressScreen(), (byte) 5);
      ns.previousScreen = gc2.currentWindow;
      ns.detail = new ChatEntry(source, sender, flag, time, id, kind, content);
      ns.handleBackCommand();
      gc2.currentWindow = ns;
      gc2.blocked = true;
      ns.sink = ns;
   }

   /**
    * Repaints the covered screen, dims it, draws the centred title and a rule, then draws the
    * wrapped detail text clipped to the space above the buttons. For example, with a display
    * height of 320, a button height of 30 and a line height of 20: `y` is 30, `lineY` is 50, the
    * text area is 320-50-30-1 = 239, and `visibleLines` is 11.
    */
   private void paintDetail(Graphics graphics) {
      if (this.previousScreen != null) {
         this.previousScreen.paint(graphics);
      }
      // Limiting the clip to the area above the button strip keeps the dimming off the soft
      // buttons.
      graphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight() - buttonHeight);
      UiUtils.drawTiledBackground(graphics, 0, 0, this.display.getWidth(), this.display.getHeight() - buttonHeight, -2013265920);
      graphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
      graphics.setColor(16777215);
      Font font = graphics.getFont();
      graphics.drawString(this.text, (this.display.getWidth() - font.stringWidth(this.text)) / 2, 10, 0);
      int y = 10 + this.display.height;
      graphics.drawLine(0, y, this.display.getWidth(), y);
      int lineY = y + this.display.height;
      int lineHeight = this.display.getHeight() - lineY - buttonHeight - 1;
      String text = "來源：" + this.detail.name + '\n' + "發佈時間：" + this.detail.tag + '\n' + "內容：" + this.detail.content;
      // Width minus 24 leaves the 12-pixel margin used at x=12 on each side.
      String[] lines = UiUtils.wrapText(text, font, this.display.getWidth() - 24, true);
      this.lineTotal = lines.length;
      this.visibleLines = lineHeight / this.display.height;
      graphics.setClip(0, lineY, this.display.getWidth(), lineHeight);
      int i = 0;
      // Stops at whichever comes first: the last wrapped line or the last line that fits.
      while (i + this.scrollOffset < lines.length && i < this.visibleLines) {
         EmoticonPicker.drawEmoticonText(graphics, lines[i + this.scrollOffset], 12, lineY + i * font.getHeight(), 20);
         i++;
      }
      graphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
      // The up-arrow tile appears once scrolled; the down arrow appears while lines remain below
      // the visible page.
      if (this.scrollOffset > 0) {
         UiUtils.drawImageTile(graphics, tabImage, 0, (this.display.getWidth() - tabWidth) / 2, lineY - tabHeight + 2, tabWidth, tabHeight);
      }
      if (this.scrollOffset + this.visibleLines < this.lineTotal) {
         UiUtils.drawImageTile(graphics, tabImage, 1, (this.display.getWidth() - tabWidth) / 2, this.display.getHeight() - buttonHeight - tabHeight + 2, tabWidth, tabHeight);
      }
      super.paintButtons(graphics);
   }

   /**
    * Once the arrays are dropped, `countLabel` falls back to `totalCount` and `unreadCount`.
    */
   public final void clearStyledText() {
      this.senders = null;
      this.titles = null;
      this.sources = null;
      this.times = null;
      this.statuses = null;
      this.levels = null;
      this.types = null;
      this.flags = null;
      this.peerIds = null;
      this.ids = null;
      this.lastReply = null;
      this.mailbox = null;
   }

   public NoticeScreen(GameClient gameClient, GameCanvas2 gameCanvas2, String title, byte mode, MessageScreen mailbox) {
      super(gameClient, gameCanvas2, title);
      this.mode = mode;
      this.mailbox = mailbox;
      this.sink = this.mailbox;
      this.state = 16;
      // Only mode 4 computes the static box layout that `paintList` and `addItems` rely on.
      if (mode == 4) {
         // measures how many lines a full-length entry wraps into
         lineCount = UiUtils.wrapText(
                 "\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1\u6ee1",
                 GameCanvas2.getFont(),
                 gameCanvas2.getWidth() - 24,
                 false)
            .length
            + 4;
         // One extra line of height on top of `lineCount`. For example, if `lineCount` is 6 and
         // the line height is 20, a box is 140 pixels; with an `entryLimit` of 250 that gives one
         // box per page.
         itemHeight2 = gameCanvas2.height * (lineCount + 1);
         int entryLimit = gameCanvas2.getHeight() - buttonHeight - 5 - itemHeight;
         if (itemHeight2 > entryLimit) {
            itemHeight2 = entryLimit;
         }
         itemsPerPage2 = entryLimit / itemHeight2;
      }
      this.styledText = true;
   }

   /**
    * Prefers live counts from the arrays and falls back to the stored counts when they return -1.
    * For example, 3 unread of 20 with a capacity of 20 gives "(3/20)[滿]".
    */
   public final String countLabel() {
      int total = this.idCount();
      if (total == -1) {
         total = this.totalCount;
      }
      int i;
      if ((i = this.countUnread()) == -1) {
         i = this.unreadCount;
      }
      return total >= this.capacity
         ? new StringBuffer().append("(").append(i).append("/").append(total).append(")").append("[滿]").toString()
         : new StringBuffer().append("(").append(i).append("/").append(total).append(")").toString();
   }

   /**
    * Spreads the spare height evenly over `itemsPerPage2`+1 gaps. For example, an inner height of
    * 250 with one 140-pixel box gives a pad of 110/2 = 55.
    */
   private void paintList(Graphics graphics) {
      super.paintFrame(graphics);
      super.paintButtons(graphics);
      if (items2 == null || items2.size() == 0) {
         graphics.setColor(0);
         graphics.drawString("(暫無內容)", 12, itemHeight, 0);
         return;
      }
      graphics.setFont(GameCanvas2.getFont());
      int lineHeight = this.display.height;
      int innerHeight = this.display.getHeight() - buttonHeight - 5 - itemHeight;
      int pad = (innerHeight - itemsPerPage2 * itemHeight2) / (itemsPerPage2 + 1);
      int contentY = itemHeight + pad;
      int height = itemHeight2;
      int boxWidth = this.display.getWidth() - 18 + 2;
      int graphicsHeight = lineHeight;
      int i = 0;
      // The shown entry index is the page offset (`itemsPerPage2` × `pageIndex`) plus `i`; the
      // loop stops at the list end or when the page is full.
      while (i + itemsPerPage2 * super.pageIndex < items2.size() && i < itemsPerPage2) {
         graphics.setColor(16777215);
         graphics.fillRoundRect(8, contentY + i * (height + pad), boxWidth, height, graphicsHeight, graphicsHeight);
         graphics.setColor(0);
         graphics.drawRoundRect(8, contentY + i * (height + pad), boxWidth, height, graphicsHeight, graphicsHeight);
         // Starts text half a line into the box; each later box shifts by `height` + `pad`.
         int textY = contentY + lineHeight / 2;
         String name = ((ChatEntry) items2.elementAt(i + itemsPerPage2 * super.pageIndex)).name;
         String time = ((ChatEntry) items2.elementAt(i + itemsPerPage2 * super.pageIndex)).tag;
         String content = ((ChatEntry) items2.elementAt(i + itemsPerPage2 * super.pageIndex)).content;
         String[] lines = UiUtils.wrapText("發佈者：" + name + '\n' + "發佈時間：" + time + '\n' + "內容：" + content, GameCanvas2.getFont(), this.display.getWidth() - 24, true);
         int lineIndex = 0;
         while (lineIndex < lines.length) {
            EmoticonPicker.drawEmoticonText(graphics, lines[lineIndex], 12, textY + i * (height + pad) + lineIndex * lineHeight, 20);
            lineIndex++;
         }
         i++;
      }
      super.drawPageArrows(graphics);
   }

   public final void setCounts(int id, int total, int unread, int cap) {
      this.noticeId = id;
      this.totalCount = total;
      this.unreadCount = unread;
      this.capacity = cap;
   }

   /**
    * Skips any entry whose flag is 1, or adds all of them when `flags` is null. It then trims the
    * oldest entries down to 20, shifting `currentIndex` down so it keeps pointing at the same
    * entry. Finally it clamps the cursor into range and recomputes `pageTotal` by ceiling
    * division. For example, 20 entries with 3 per page gives (20+2)/3 = 7 pages.
    */
   public final synchronized void addItems(int count, String[] names, String[] times, String[] contents, int[] flags) {
      synchronized (items2) {
         for (int i = 0; i < count; i++) {
            if (flags == null || flags[i] != 1) {
               items2.addElement(new ChatEntry(names[i], times[i], contents[i]));
            }
         }
         while (items2.size() > 20) {
            items2.removeElementAt(0);
            this.currentIndex--;
         }
         // Trimming can leave the cursor negative, and an empty list leaves it at -1 here, which
         // the next branch cannot reach; an empty list stays safe because `nextContent` returns
         // early.
         if (this.currentIndex >= items2.size()) {
            this.currentIndex = items2.size() - 1;
         } else if (this.currentIndex < 0) {
            this.currentIndex = 0;
         }
         super.pageTotal = (items2.size() + itemsPerPage2 - 1) / itemsPerPage2;
         super.pageIndex = 0;
      }
   }

   /**
    * Round-robin: returns the formatted entry at the cursor and advances it, wrapping to 0 after
    * the last entry. Returns null when the list is empty.
    */
   public final String nextContent() {
      synchronized (items2) {
         if (items2.size() == 0) {
            return null;
         }
         ChatEntry entry = (ChatEntry) items2.elementAt(this.currentIndex);
         this.currentIndex++;
         if (this.currentIndex >= items2.size()) {
            this.currentIndex = 0;
         }
         return entry.format();
      }
   }

   public final void requestNotice() {
      listener.sendIntTriple(this.noticeId, 1, 100);
   }

   /**
    * Shows a waiting notice and sends the selected row's id; the text comes back later through
    * `reply`.
    */
   private void requestContent() {
      this.display.enqueueUrgent(null, "正在獲取資訊...");
      listener.sendUserAction(this.ids[super.selectedIndex], this.noticeId);
   }

   /**
    * Keeps the caller's arrays by reference and allocates only new status and title arrays. Each
    * status becomes 2 if it is above 1, and 0 otherwise. Unread is counted from the incoming
    * values below 2. The loop runs `count` times, so every array must hold at least `count`
    * entries.
    */
   public final synchronized void loadItems(int count, long[] ids, long[] peerIds, int[] flags, int[] statuses, int[] types, int[] levels, String[] times, String[] sources, String[] senders) {
      this.currentIndex = count;
      this.ids = ids;
      this.peerIds = peerIds;
      this.flags = flags;
      this.types = types;
      this.levels = levels;
      this.times = times;
      this.sources = sources;
      this.senders = senders;
      this.titles = null;
      this.titles = new String[count];
      this.statuses = new int[count];
      this.unreadCount = 0;
      for (int i = 0; i < this.statuses.length; i++) {
         this.statuses[i] = statuses[i] > 1 ? 2 : 0;
         this.titles[i] = sources[i] != null && sources[i].length() >= 1 ? sources[i] : senders[i];
         if (statuses[i] < 2) {
            this.unreadCount++;
         }
      }
      if (count == 0 || this.titles == null) {
         this.setHeaderText("(暫無內容)");
      } else {
         this.setFrameList(MessageScreen.icon, 6, this.statuses, this.titles);
      }
      this.view = 1;
      this.handleBackCommand();
      super.selectedIndex = 0;
      this.display.repaint();
   }

   /**
    * Modes 2 and 3 rebuild through `loadItems` with the screen's own arrays, which re-normalises
    * statuses and recounts unread. Other modes redraw the titles if any rows remain.
    */
   private void showList() {
      if (this.mode == 3 || this.mode == 2) {
         this.loadItems(this.currentIndex, this.ids, this.peerIds, this.flags, this.statuses, this.types, this.levels, this.times, this.sources, this.senders);
      } else if (this.currentIndex != 0 && this.titles != null) {
         this.setSingleItems(MessageScreen.icon, 6, 3, this.titles);
      } else {
         this.setHeaderText("(暫無內容)");
      }
      this.view = 1;
      this.handleBackCommand();
      this.display.repaint();
   }

   /**
    * Here titles are the same array as sources, and no status, type or sender columns are set.
    */
   public final synchronized void loadSummaries(int count, long[] ids, long[] peerIds, String[] times, String[] sources) {
      this.currentIndex = count;
      this.ids = ids;
      this.peerIds = peerIds;
      this.times = times;
      this.sources = sources;
      this.titles = sources;
      if (count == 0 || this.titles == null) {
         this.setHeaderText("(暫無內容)");
      } else {
         this.setSingleItems(MessageScreen.icon, 6, 3, this.titles);
      }
      super.selectedIndex = 0;
      this.view = 1;
      this.handleBackCommand();
      this.display.repaint();
   }

   /**
    * Mode 5 ignores replies. Mode 1 with a known time shows the text and the time; otherwise a
    * source, time and content block is built from the selected row. In modes 2 and 3, an unread
    * row becomes 2 and `unreadCount` drops by one. A `flag` above 0, or a row still at 3, is then
    * marked 6 (processed).
    */
   public final synchronized void reply(String text, int flag) {
      String content = UiUtils.stripMetaTag(text);
      if (this.mode == 5) {
         return;
      }
      if (this.mode == 1 && this.times[super.selectedIndex] != null) {
         this.setHeaderText(content + '\n' + this.times[super.selectedIndex]);
      } else {
         this.setHeaderText("來源：" + this.senders[super.selectedIndex] + '\n' + "發佈時間：" + this.times[super.selectedIndex] + '\n' + "內容：" + content);
      }
      this.lastReply = content;
      this.view = 2;
      if (this.mode == 3 || this.mode == 2) {
         if (this.statuses[super.selectedIndex] < 2) {
            this.statuses[super.selectedIndex] = 2;
            this.unreadCount--;
         }
         if (this.statuses[super.selectedIndex] == 3 || flag > 0) {
            this.statuses[super.selectedIndex] = 6;
         }
      }
      this.handleBackCommand();
      // Setting the current window again makes the display pick up the new header text.
      this.display.setWindow(this.display.currentWindow);
      this.display.repaint();
   }

   /**
    * Priority order: the delete confirmation first, then an open menu, then the array modes by
    * view, and finally modes 4 and 5. A null label with mode -1 hides the left button. In view 2,
    * types 1 and 3 always get "選項", while other types get it only in modes 2 and 3.
    */
   private void handleBackCommand() {
      int index = this.openedIndex;
      String leftLabel;
      byte leftMode;
      String rightLabel;
      byte rightMode;
      if (this.confirmingDelete) {
         leftLabel = "確定";
         leftMode = 0;
         rightLabel = "取消";
         rightMode = 1;
      } else if (this.menu.visible) {
         leftLabel = "確定";
         leftMode = 0;
         rightLabel = "返回";
         rightMode = 2;
      } else if (this.mode != 4 && this.mode != 5) {
         switch (this.view) {
            case 1:
               if (this.currentIndex == 0) {
                  leftLabel = null;
                  leftMode = -1;
               } else {
                  leftLabel = "確定";
                  leftMode = 0;
               }
               rightLabel = "返回";
               rightMode = 2;
               break;
            case 2:
               if (this.mode == 1) {
                  leftLabel = null;
                  leftMode = -1;
               } else if (this.types[index] != 1 && this.types[index] != 3) {
                  if (this.mode == 3 || this.mode == 2) {
                     leftLabel = "選項";
                     leftMode = 3;
                  } else {
                     leftLabel = null;
                     leftMode = -1;
                  }
               } else {
                  leftLabel = "選項";
                  leftMode = 3;
               }
               rightLabel = "返回";
               rightMode = 2;
               break;
            default:
               return;
         }
      } else {
         leftLabel = "選項";
         leftMode = 3;
         rightLabel = "返回";
         rightMode = 2;
      }
      this.setButtons(leftLabel, leftMode, rightLabel, rightMode);
   }

   /**
    * Sends the mailbox id and clears the loaded ids and counters, so `countLabel` then reports
    * (0/0).
    */
   public final void updateLayout() {
      listener.sendInt(this.noticeId);
      this.ids = null;
      this.totalCount = 0;
      this.currentIndex = 0;
      this.unreadCount = 0;
   }

   public final synchronized void paint(Graphics graphics) {
      if (this.mode == 5) {
         this.paintDetail(graphics);
      } else if (this.mode == 4) {
         this.paintList(graphics);
      } else {
         super.paint(graphics);
      }
      // Drawn after the screen so the popup menu overlays every layout.
      if (this.menu != null && this.menu.visible) {
         this.menu.paint(graphics);
      }
   }

   /**
    * Mode 5 sends the detail's `score` and `rank` and returns to the covered screen. Otherwise it
    * sends the row id and copies every column, skipping the selected row: source index `i`+1 is
    * used from the selection onward. For example, with 4 rows and row 1 selected, the new rows are
    * old rows 0, 2 and 3.
    */
   private void deleteCurrent() {
      if (this.mode == 5) {
         listener.sendUserQuery(this.detail.score, this.detail.rank);
         this.display.setWindow(this.previousScreen);
         this.display.blocked = false;
      } else {
         listener.sendUserQuery(this.ids[super.selectedIndex], this.noticeId);
         this.currentIndex--;
         // copy every column except the selected row
         int total = this.ids.length - 1;
         long[] ids = new long[total];
         // With no rows left, `ids` becomes an empty array while every other column becomes null,
         // and the copy loop does not run.
         long[] peerIds = total > 0 ? new long[total] : null;
         int[] statuses = total > 0 ? new int[total] : null;
         int[] types = total > 0 ? new int[total] : null;
         int[] levels = total > 0 ? new int[total] : null;
         String[] times = total > 0 ? new String[total] : null;
         String[] sources = total > 0 ? new String[total] : null;
         String[] senders = total > 0 ? new String[total] : null;
         int[] flags = total > 0 ? new int[total] : null;
         for (int i = 0; i < total; i++) {
            ids[i] = this.ids[i >= super.selectedIndex ? i + 1 : i];
            peerIds[i] = this.peerIds[i >= super.selectedIndex ? i + 1 : i];
            statuses[i] = this.statuses[i >= super.selectedIndex ? i + 1 : i];
            types[i] = this.types[i >= super.selectedIndex ? i + 1 : i];
            levels[i] = this.levels[i >= super.selectedIndex ? i + 1 : i];
            times[i] = this.times[i >= super.selectedIndex ? i + 1 : i];
            sources[i] = this.sources[i >= super.selectedIndex ? i + 1 : i];
            senders[i] = this.senders[i >= super.selectedIndex ? i + 1 : i];
            flags[i] = this.flags[i >= super.selectedIndex ? i + 1 : i];
         }
         this.ids = ids;
         this.peerIds = peerIds;
         this.statuses = statuses;
         this.types = types;
         this.levels = levels;
         this.times = times;
         this.sources = sources;
         this.senders = senders;
         this.flags = flags;
         // Steps the selection back when the deleted row was the last one, so it still points at a
         // valid row.
         if (ids != null && super.selectedIndex > ids.length - 1) {
            super.selectedIndex--;
         }
         this.showList();
      }
   }

   /**
    * After the parent's handling, mode 4 pages with actions 1 and 6, clamped to the valid page
    * range. Mode 5 scrolls a full page at a time, only while the text is longer than one page.
    * Every path returns true.
    */
   public final boolean handleKey(int keyCode, int action) {
      if (super.handleKey(keyCode, action)) {
         return true;
      }
      if (this.mode == 4) {
         switch (action) {
            case 1:
               if (super.pageIndex > 0) {
                  super.pageIndex--;
               }
               break;
            case 6:
               if (super.pageIndex < super.pageTotal - 1) {
                  super.pageIndex++;
               }
         }
      }
      if (this.mode == 5 && this.lineTotal > this.visibleLines) {
         switch (action) {
            case 1:
               // Moves only by whole pages, so an offset that would go below 0 leaves the position
               // unchanged.
               if (this.scrollOffset - this.visibleLines >= 0) {
                  this.scrollOffset -= this.visibleLines;
               }
               break;
            case 6:
               if (this.scrollOffset + this.visibleLines < this.lineTotal) {
                  this.scrollOffset += this.visibleLines;
               }
         }
         return true;
      } else {
         return true;
      }
   }

   /**
    * "確定" either finishes a pending delete or, in list view, requests the selected row's content.
    * Recording `openedIndex` here is what lets the later menu and buttons act on that row. Back
    * and cancel undo the innermost state in order: the confirmation, the mode-5 overlay, the
    * opened content, then the list itself.
    */
   public final void onResult(String label) {
      if ("選項".equals(label)) {
         this.showMenu();
      } else if ("確定".equals(label)) {
         if (this.confirmingDelete) {
            this.confirmingDelete = false;
            this.deleteCurrent();
         } else {
            if (this.view == 1) {
               this.requestContent();
            }
            this.saveCursor(0);
            this.openedIndex = super.selectedIndex;
         }
      } else if ("返回".equals(label) || "取消".equals(label)) {
         if (this.confirmingDelete) {
            this.confirmingDelete = false;
            this.handleBackCommand();
            this.display.repaint();
         } else if (this.mode == 5) {
            this.display.setWindow(this.previousScreen);
            this.display.blocked = false;
         } else if (2 == this.view) {
            this.view = 1;
            this.showList();
         } else if (this.view == 1) {
            // Leaving the list hands control to the mailbox menu, saving and restoring the mailbox
            // screen's own cursor around the call.
            listener.getProgressScreen().saveCursor(0);
            listener.getProgressScreen().showMailboxMenu(true);
            listener.getProgressScreen().restoreCursor(0);
         } else if (this.mode == 4) {
            listener.getProgressScreen().showMailboxMenu(false);
         }
         this.restoreCursor(0);
      }
   }

   /**
    * Builds options from the mode, or from the opened row's type. A `peerIds` value of 0 drops
    * reply and profile entries. For mode 5, the null last slot is filled with delete, and "下一條" is
    * put first while the top-right button is visible. For type 3, a status of 6 or more leaves
    * only delete plus profile; for example, an unprocessed row with a peer gets 4 options.
    */
   private void showMenu() {
      int index = this.openedIndex;
      String[] options = null;
      if (this.mode == 4) {
         options = new String[]{"發佈閃報"};
      } else if (this.mode == 5) {
         switch (this.detail.flags) {
            case 1:
               options = new String[]{"回  覆", null};
               break;
            case 3:
               options = new String[]{"接  受", "拒  絕", null};
               break;
            default:
               options = new String[]{null};
         }
         options[options.length - 1] = "刪  除";
         if (this.display.topRightButton.isVisible()) {
            String[] newArray = new String[options.length + 1];
            newArray[0] = "下一條";
            System.arraycopy(options, 0, newArray, 1, options.length);
            options = newArray;
         }
      } else if (this.types[index] == 1) {
         if (this.peerIds[index] == 0L) {
            options = new String[]{"轉  發", "刪  除"};
         } else {
            options = new String[]{"回  覆", "轉  發", "刪  除"};
         }
      } else if (this.types[index] == 3) {
         // 1 when the row is already processed, which removes accept and reject.
         byte processed = (byte) (this.statuses[index] >= 6 ? 1 : 0);
         if (this.peerIds[index] != 0L) {
            options = new String[processed != 0 ? 2 : 4];
         } else {
            options = new String[processed != 0 ? 1 : 3];
         }
         if (processed != 0) {
            options[0] = "刪  除";
            if (this.peerIds[index] != 0L) {
               options[1] = "對方檔案";
            }
         } else {
            options[0] = "接  受";
            options[1] = "拒  絕";
            options[2] = "刪  除";
            if (this.peerIds[index] != 0L) {
               options[3] = "對方檔案";
            }
         }
      } else if (this.mode == 2 || this.mode == 3) {
         options = new String[]{"刪  除"};
      }
      if (options != null && this.mode == 2 || this.mode == 3 || this.mode == 5 || this.mode == 4 || this.types[index] == 1 || this.types[index] == 3) {
         this.menu.setItems(options, null);
         this.menu.listener = this;
         this.menu.show();
      }
      this.handleBackCommand();
      this.display.repaint();
   }

   /**
    * A target of -1 means the menu closed without a choice; either way the buttons are recomputed
    * afterwards.
    */
   public final void handle(String label, int target) {
      if (target == -1) {
         this.handleBackCommand();
         this.display.repaint();
      } else {
         this.runMenuAction(label);
      }
      this.handleBackCommand();
   }

   private void runMenuAction(String label) {
      int idx = this.openedIndex;
      if (label.equals("發佈閃報")) {
         this.mailbox.openDialog(label, 0L, null);
      } else if (label.equals("刪  除")) {
         // Only raises the confirmation dialog; the deletion itself runs when `onResult` later
         // receives "確定".
         this.confirmingDelete = true;
         this.display.enqueueDialog(null, "確定刪除該郵件？", -1, "確定", (byte) 0, "取消", (byte) 1);
      } else if (label.equals("接  受") || label.equals("拒  絕")) {
         // Sends 1 for accept and 2 for reject. In mode 5, flag 3 becomes 2 so the next menu shows
         // only delete; in the array modes, the row is marked 6 so its menu drops both choices.
         byte action = label.equals("接  受") ? (byte) 1 : 2;
         if (this.mode == 5) {
            listener.sendUserCommand(this.detail.score, action);
            if (this.detail.flags == 3) {
               this.detail.flags = 2;
            }
         } else {
            listener.sendUserCommand(this.ids[idx], action);
            this.statuses[idx] = 6;
         }
         this.display.enqueueNotice(null, "正在發送...");
      } else if (label.equals("對方檔案")) {
         // The profile screen opens with a two-choice menu sized to the button height.
         String[] options = new String[]{"加為好友", "發送消息"};
         ChoiceMenu menu = new ChoiceMenu(this.display, options, buttonHeight);
         listener.getRankScreen().openWithMenu(this.peerIds[idx], menu);
      } else if (label.equals("回  覆")) {
         if (this.mode == 5) {
            // Mode 5 passes the detail's `time` field, where the array modes pass the row's peer
            // id and the last reply text.
            this.mailbox.openDialog(label, this.detail.time, null);
         } else {
            this.mailbox.openDialog(label, this.peerIds[idx], this.lastReply);
         }
      } else if (label.equals("轉  發")) {
         this.mailbox.openDialog(label, this.peerIds[idx], this.lastReply);
      } else if (label.equals("下一條")) {
         // Closes the overlay and unblocks the display, clears the window status, and sends an
         // empty packet.
         this.display.setWindow(this.previousScreen);
         this.display.blocked = false;
         this.display.setWindowStatus(null);
         listener.sendEmptyPacket();
      }
   }
}
