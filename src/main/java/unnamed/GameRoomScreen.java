/*
 * Runs one game-table screen. It keeps parallel per-seat arrays rotated so that index 0 is always
 * the local or watched player, and moves through phases: -1 while a round is being played, 1 for
 * the settlement table, 2 while waiting for others to continue, and 3 when no speed match was
 * found. startRoundDetail fills the seats and starts an intro countdown. onEnter counts that down
 * and fires phase timeouts. setRows switches to the result table, and continueGame or
 * onSpeedTimeout move into the waiting phases. Menu choices and soft-key commands arrive through
 * handle and onResult, and these send requests through the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameRoomScreen extends BaseScreen {
   /**
    * Number of seats; reset reallocates every per-seat array to this length.
    */
   public int itemCount;
   /**
    * Parallel per-seat arrays indexed by display slot, with slot 0 the local or watched player; an
    * id of 0 marks an empty seat, which paint skips.
    */
   public long[] itemIds = null;
   public int[] itemTypes = null;
   public int[] itemLevels = null;
   public int[] itemHighlights = null;
   public long[] itemPrices = null;
   public String[] itemNames = null;
   public int[][] itemStats = (int[][])null;
   public boolean[] itemLocked = null;
   /**
    * Server seat number of the local player, recorded by onRecord and used to rotate incoming seat
    * numbers into display slots.
    */
   private int seatOffset;
   /**
    * Bottom-centre point of each seat on screen, filled by layoutItems; slot tops sit slotHeight
    * above these points.
    */
   private int[][] itemPositions;
   public static final int slotWidth;
   public static final int slotHeight;
   /**
    * Frames left in the intro animation; -1 or 0 means no intro, and startRoundDetail sets it to
    * 15.
    */
   public int countdown = -1;
   private AnimatedSprite popup;
   public boolean isWatching;
   public boolean isPrivateRoom;
   public boolean isSending;
   /**
    * Static, so the maintenance-mode flag is shared by every instance of this screen.
    */
   public static boolean isMaintaining;
   public boolean isBusy;
   private boolean isSpeedPending;
   private boolean needsRefresh;
   public static int backgroundSkin;
   public String[] backgroundOptions;
   public ItemCatalog subScreen;
   private int[] toolIds;
   private int[] toolModes;
   private String[] toolLabels;
   public String[] playerNames = null;
   public int toolImageId;
   public String[] messageLines;
   private long messageTime;
   /**
    * Per row, the share of the screen width each column takes, in percent; columnX sums these.
    */
   private int[][] columnWeights;
   private static int padding;
   private int listTop;
   private int listHeight;
   private int listOverflow;
   private String[][] rows = (String[][])null;
   private String[] statusLines = null;
   /**
    * -1 during play, 1 for the settlement table, 2 waiting to continue, 3 no speed match found;
    * paint and the key and command handlers branch on it.
    */
   public int phase = -1;
   private boolean scrollable;
   /**
    * 0 shows the top of an overflowing result table and 1 shows it scrolled up by the overflow;
    * flipped with XOR in handleKey.
    */
   private int scrollToggle;
   /**
    * Time in milliseconds when the current phase began; onEnter measures the 20 s and 15 s
    * timeouts from it.
    */
   public long phaseStartTime = 0L;
   /**
    * Makes each phase timeout fire at most once; cleared when a new phase starts.
    */
   private boolean leaveRequested = false;
   public ChatScreen chatScreen;
   private boolean teamNames;

   public GameRoomScreen(GameClient var1, GameCanvas2 var2) {
      super(var1, var2);
      this.initState();
   }

   /**
    * Arrays are stored as given and must be equal length, because handle indexes all three with
    * the same loop counter.
    */
   public final void setToolData(int[] ids, String[] labels, int[] modes) {
      this.toolIds = ids;
      this.toolLabels = labels;
      this.toolModes = modes;
   }

   /**
    * Spreads the seats evenly on a circle centred in the screen, inset by 10 px on every side,
    * with radius half the smaller inset dimension. Each point is then clamped so the slot stays on
    * screen. For example, with slotWidth 40, an x of 5 becomes 20. A y is kept at least
    * slotHeight, so the slot top is not above 0, and it is kept 2/3 of slotHeight above the bottom
    * edge, so there is room for the name label drawn under it.
    */
   public final void layoutItems() {
      int width = this.display.getWidth() - 20;
      int height = this.display.getHeight() - 20;
      this.itemPositions = UiUtils.circlePoints(10 + width / 2, 10 + height / 2, Math.min(width / 2, height / 2), 90, -360, this.itemCount);

      for(int i = 0; i < this.itemPositions.length; ++i) {
         if (this.itemPositions[i][0] < slotWidth / 2) {
            this.itemPositions[i][0] = slotWidth / 2;
         } else if (this.itemPositions[i][0] + slotWidth / 2 > this.display.getWidth()) {
            this.itemPositions[i][0] = this.display.getWidth() - slotWidth / 2;
         }

         if (this.itemPositions[i][1] < slotHeight) {
            this.itemPositions[i][1] = slotHeight;
         } else if (this.itemPositions[i][1] + slotHeight * 2 / 3 > this.display.getHeight()) {
            this.itemPositions[i][1] = this.display.getHeight() - slotHeight * 2 / 3;
         }
      }

   }

   /**
    * Decides the viewing mode from settings. A setting 14 of "1" or "3" makes this a private room.
    * Otherwise, a non-empty setting 9 other than "-1" means watching someone else. The two modes
    * are therefore never both true. Each mode then selects its own command set, and a normal seat
    * gets empty buttons.
    */
   private void initState() {
      this.isPrivateRoom = false;
      this.isWatching = false;
      String watchedId = this.listener.getSetting(9);
      if (!this.listener.getSetting(14).equals("1") && !this.listener.getSetting(14).equals("3")) {
         if (!watchedId.equals("-1") && watchedId.length() > 0) {
            this.isWatching = true;
         }
      } else {
         this.isPrivateRoom = true;
      }

      if (this.isWatching) {
         this.setCommandSet(2);
      } else if (this.isPrivateRoom) {
         this.setCommandSet(4);
      } else {
         this.setButtons((String)null, -1, (String)null, -1);
      }

   }

   /**
    * While the listener is busy, maintenance is on and isBusy is false, and the current window is
    * the listener's profile, this draws the maintenance banner and only one button tile, then
    * returns without the base buttons. Watchers get the right tile, and only when a right label,
    * icon and strip exist. Everyone else gets tile 0 at the left. In every other case the base
    * buttons are drawn, with a sending banner on top while a send is pending.
    */
   public final void paintButtons(Graphics g) {
      if (this.listener.busy && isMaintaining && !this.isBusy) {
         byte tableShown;
         if (this.listener.busy && this.display.currentWindow == this.listener.getProfile()) {
            tableShown = 1;
         } else {
            tableShown = 0;
         }

         if (tableShown != 0) {
            UiUtils.drawOutlinedString(g, "--系統託管中--", this.display.getWidth() / 2, (this.display.getHeight() - buttonHeight) / 2, 0, 16777215, 33);
            if (this.isWatching) {
               if (rightText != null && rightIcon != -1 && buttonStrip != null) {
                  UiUtils.drawImageTile(g, buttonStrip, rightIcon, this.display.getWidth() - buttonWidth, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
               }
            } else {
               UiUtils.drawImageTile(g, buttonStrip, 0, 0, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
            }

            return;
         }
      }

      super.paintButtons(g);
      if (this.isSending && this.listener.busy && !this.isBusy) {
         UiUtils.drawOutlinedString(g, "--發送中...--", this.display.getWidth() / 2, (this.display.getHeight() - buttonHeight) / 2, 0, 16777215, 33);
      }

   }

   /**
    * Synchronized with the two-argument onResult and with the clearing in onEnter, so messageLines
    * is not swapped while it is being drawn. The box is one font height per line plus 10 px.
    */
   private synchronized void paintMessage(Graphics g) {
      if (this.messageLines != null) {
         int height = this.messageLines.length * this.display.height + 10;
         UiUtils.drawTiledBackground(g, 0, 0, this.display.getWidth(), height, -1258291201);
         g.setColor(-1261646644);
         g.drawRoundRect(2, 2, this.display.getWidth() - 5, height - 5, 3, 3);
         g.setColor(0);

         for(int i = 0; i < this.messageLines.length; ++i) {
            EmoticonPicker.drawEmoticonText(g, this.messageLines[i], 5, 5 + i * this.display.height, 20);
         }
      }

   }

   /**
    * During the intro countdown, a black screen with the popup animation is drawn instead of the
    * normal content. Each paint advances the animation by one frame. Each occupied seat is drawn
    * at its layout point, but only when the id and position arrays agree in length. This check
    * matters because reset can replace itemIds between a layout and a paint. Outside the
    * countdown, the base screen and any open item catalog are drawn.
    */
   public void paint(Graphics g) {
      this.paintMessage(g);
      if (this.phase != -1) {
         this.paintStatus(g);
      }

      if (this.countdown > 0 && this.popup != null) {
         g.setColor(0);
         g.fillRect(0, 0, this.display.getWidth(), this.display.getHeight());
         this.popup.paint(g);
         this.popup.nextFrame();
         int[][] positions = this.itemPositions;
         long[] ids = this.itemIds;
         if (this.itemTypes != null && positions != null && ids.length == positions.length) {
            for(int i = 0; i < ids.length; ++i) {
               if (ids[i] != 0L) {
                  int x = positions[i][0] - slotWidth / 2;
                  int y = positions[i][1] - slotHeight;
                  UiUtils.drawButton(g, x, y, slotWidth, slotHeight, 0, 16777215, 13421772, 0, 15775540, (String)null, -1);
                  AvatarRenderer.drawAvatar(g, this.itemTypes[i], x + slotWidth / 2, y + slotHeight / 2, 3, this.listener);
                  this.paintItem(g, x, y, i);
               }
            }

         }
      } else {
         super.paint(g);
         if (this.subScreen != null) {
            this.subScreen.paint(g);
         }

      }
   }

   /**
    * Draws the seat's name in a label 4 px wider than the trimmed text, centred under the slot and
    * clamped to the screen edges. The text is red (0xFF0000) when the seat's highlight flag is
    * non-zero.
    */
   private void paintItem(Graphics g, int x, int y, int seat) {
      String name = UiUtils.trimToWidth(GameCanvas2.getFont(), this.itemNames[seat], 8);
      int width = 4 + UiUtils.measureWidth(name, GameCanvas2.getFont());
      int height = this.display.height + 4;
      int left = x + (slotWidth - width) / 2;
      if (left < 0) {
         left = 0;
      } else if (left + width > this.display.getWidth()) {
         left = this.display.getWidth() - width;
      }

      UiUtils.drawButton(g, left, y + slotHeight, width, height, 0, 16777215, 13421772, 3, 15775540, name, this.itemHighlights[seat] != 0 ? 16711680 : 0);
   }

   // Does nothing by default.
   public void refresh() {
   }

   /**
    * Each subclass supplies its own game start.
    */
   public abstract void start();

   /**
    * Advances timers each time it is called. During the intro, countdown drops by one, or straight
    * to 0 if the popup is gone. At 0 the popup is released, the info bar returns and the profile
    * screen is started. Outside the intro, elapsed time is in whole seconds. For example, a phase
    * started at 10,000 ms and checked at 31,000 ms gives 21, which fires the phase 1 timeout.
    */
   public final void onEnter() {
      long now = System.currentTimeMillis();
      long elapsed = (now - this.phaseStartTime) / 1000L;
      if (this.countdown > 0) {
         this.countdown = this.popup != null ? this.countdown - 1 : 0;
         if (this.countdown == 0) {
            this.popup = null;
            this.display.bInfoBar = true;
            this.listener.getProfile().start();
         }

      } else {
         if (this.phase == 1) {
            // After 20 s on the result table, a seated player is sent to the confirm screen;
            // watchers stay.
            if (elapsed >= 20L && !this.leaveRequested) {
               this.leaveRequested = true;
               if (!this.isWatching) {
                  this.listener.setResumeScreen(this.listener.getConfirmScreen());
               }
            }
         } else if (this.phase == 2 && elapsed >= 15L && !this.leaveRequested) {
            this.leaveRequested = true;
            if (Integer.parseInt(this.listener.getSetting(14)) != 3) {
               this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)), 0L, Integer.parseInt(this.listener.getSetting(12)), Integer.parseInt(this.listener.getSetting(13)), "");
            }
         }

         // Chat messages clear themselves 5 s after arrival; the lock matches paintMessage.
         if (this.messageLines != null && (System.currentTimeMillis() - this.messageTime) / 1000L >= 5L) {
            synchronized(this) {
               this.messageLines = null;
            }
         }

      }
   }

   /**
    * Handles soft-key commands by mode. Watchers only react to 返回, which resets the room settings
    * and goes to the confirm screen.
    */
   public void onResult(String command) {
      if (this.isWatching) {
         if (command.equals("返回")) {
            this.listener.resetRoomSettings();
            this.listener.setResumeScreen(this.listener.getConfirmScreen());
         }

      } else {
         // The private-room idle branch (else) is taken only when this is a private room, the
         // listener is not busy and no phase is active; every other non-watcher case is handled
         // here.
         if (!this.isPrivateRoom || this.listener.busy || this.phase != -1) {
            // During play (phase -1), none of these commands apply.
            if (this.phase == -1) {
               return;
            }

            if (command.equals("繼續")) {
               this.continueGame();
               return;
            }

            if (command.equals("離開")) {
               // On the result table, leaving goes straight to the confirm screen; while waiting
               // in phase 2, a leave request is sent to the server instead.
               if (this.phase == 1) {
                  this.listener.setResumeScreen(this.listener.getConfirmScreen());
               } else if (this.phase == 2) {
                  this.requestLeave();
               }

               return;
            }

            if (!command.equals("選項")) {
               return;
            }

            String[] items = new String[]{"繼續約戰", "退出遊戲"};
            this.menu.setItems(items, (int[])null);
            // The menu is anchored to the bottom-right, just above the button bar.
            this.menu.setPosition(this.display.getWidth() - this.menu.columnWidth, this.display.getHeight() - buttonHeight - items.length * this.menu.itemHeight);
         } else {
            if (!command.equals("選項")) {
               if (command.equals("返回")) {
                  this.requestLeave();
               }

               return;
            }

            String[] items = new String[]{"允許速配", "繼續約戰"};
            // When setting 14 is 3, the idle menu offers only chat.
            if (3 == Integer.parseInt(this.listener.getSetting(14))) {
               items = new String[]{"發送聊天"};
            }

            int[] disabled = null;
            // While a speed-match request is outstanding, the first menu entry is disabled, so the
            // request cannot be sent twice.
            if (this.isSpeedPending) {
               disabled = new int[]{0};
            }

            this.menu.setItems(items, disabled);
         }

         this.menu.show();
      }
   }

   /**
    * Enters phase 2. The phase is set first because buildStatusText reads it. reset keeps only the
    * local player in slot 0 until others rejoin. The timeout clock and the once-only flag are
    * restarted before the query is sent.
    */
   public final void continueGame() {
      this.phase = 2;
      this.statusLines = this.buildStatusText();
      this.reset(this.itemCount);
      this.phaseStartTime = System.currentTimeMillis();
      this.leaveRequested = false;
      this.setCommandSet(6);
      this.display.repaint();
      this.listener.sendQuery(Integer.parseInt(this.listener.getSetting(12)), Long.parseLong(this.listener.getSetting(0)));
   }

   /**
    * Same as startRoundDetail with the intro animation enabled.
    */
   public final void startRound(long[] ids, String[] names, int[] avatars, int[] levels, int[] vipFlags, long[] balances, int gameMode, int refreshInterval) {
      this.startRoundDetail(ids, names, avatars, levels, vipFlags, balances, gameMode, refreshInterval, true);
   }

   /**
    * Loads a new round's seats when ids is non-null, rotating them so the local player, or the
    * watched player for watchers, lands in slot 0. For example, if ids are {A,B,C,D} and the
    * player is C at index 2, the slots become {C,D,A,B}. The seat count is stored in setting 33,
    * which later tells setRows and paintStatus how many table rows carry avatars.
    */
   public final void startRoundDetail(long[] ids, String[] names, int[] avatars, int[] levels, int[] vipFlags, long[] balances, int gameMode, int refreshInterval, boolean showIntro) {
      this.display.bInfoBar = false;
      if (ids != null) {
         this.itemCount = ids.length;
         this.listener.setSetting(33, this.itemCount + "");
         long myId = Long.parseLong(this.listener.getSetting(0));
         if (this.isWatching) {
            myId = Long.parseLong(this.listener.getSetting(9));
         }

         int mySeat = UiUtils.indexOf(myId, ids);
         this.reset(this.itemCount);

         for(int i = 0; i < this.itemCount; ++i) {
            int from = (mySeat + i) % this.itemCount;
            this.itemIds[i] = ids[from];
            this.itemNames[i] = names[from];
            this.itemTypes[i] = avatars[from];
            this.itemLevels[i] = levels[from];
            this.itemHighlights[i] = vipFlags[from];
            this.itemPrices[i] = balances[from];
         }

         // Slot 0 now holds this player's balance, so it is copied into setting 21, except for
         // watchers.
         this.notifyBalance(this.itemPrices[0]);
         this.listener.gameMode = gameMode;
         this.listener.refreshInterval = refreshInterval;
         this.setButtons((String)null, -1, (String)null, -1);
      }

      // The intro uses image 110 split into 3 frames. It is centred above the button bar and shown
      // only to seated players.
      if (!this.isWatching && this.popup == null && showIntro) {
         Image image = UiUtils.loadImages(new int[]{110})[0];
         this.popup = new AnimatedSprite();
         this.popup.setImage(image, 3);
         this.popup.setPosition((this.display.getWidth() - this.popup.getWidth()) / 2, (this.display.getHeight() - buttonHeight - this.popup.getHeight()) / 2);
      }

      // Each round start resets the countdown to 15, marks player profiles for re-fetching,
      // returns to phase -1, hides the menu and marks the listener busy.
      this.countdown = 15;
      this.needsRefresh = true;
      this.phase = -1;
      this.menu.visible = false;
      this.listener.setBusy(true);
      this.updateCommands();
   }

   /**
    * Clears maintenance and sending overlays, including the static maintenance flag shared with
    * other instances, and empties the scroll message.
    */
   public final void resetState() {
      this.menu.visible = false;
      isMaintaining = false;
      this.isSending = false;
      this.isBusy = false;
      this.display.addScrollMessage((String)null);
      this.updateCommands();
   }

   /**
    * Switches to the settlement table. Each non-null row starts with equal column widths of 100 /
    * n percent. For example, 3 columns get 33 each, so they span 99 %. The first setting-33 rows
    * after row 0 are counted at avatar height and the rest at font height, each with padding above
    * and below.
    */
   public final void setRows(String[][] table) {
      this.resetState();
      this.scrollable = false;
      this.rows = table;
      this.columnWeights = new int[table.length][];

      for(int i = 0; i < this.columnWeights.length; ++i) {
         if (table[i] != null) {
            this.columnWeights[i] = new int[table[i].length];

            for(int j = 0; j < this.columnWeights[i].length; ++j) {
               this.columnWeights[i][j] = 100 / this.columnWeights[i].length;
            }
         }
      }

      int avatarRows = Integer.parseInt(this.listener.getSetting(33));
      int textRows = table.length - avatarRows;
      this.listHeight = (this.display.height + padding * 2) * textRows + (AvatarRenderer.avatarHeight() + padding * 2) * avatarRows;
      // Overflow is the table height minus the space left between the heading row, the tab and the
      // button bar. A positive value pins the table under the heading and enables two-position
      // scrolling; otherwise the table is centred vertically.
      this.listOverflow = this.listHeight - (this.display.getHeight() - buttonHeight - (this.display.height + padding * 2) - tabHeight);
      if (this.listOverflow > 0) {
         this.listTop = this.display.height + padding * 2;
         this.scrollToggle = 0;
         this.scrollable = true;
      } else {
         this.listTop = (this.display.getHeight() - buttonHeight - this.listHeight) / 2;
      }

      this.phaseStartTime = System.currentTimeMillis();
      this.phase = 1;
      this.listener.setBusy(false);
      this.leaveRequested = false;
      this.active = true;
      this.messageLines = null;
      if (this.isWatching) {
         this.setCommandSet(2);
      } else {
         int zoneType;
         // Setting 44 picks the command set: 1 gives set 5, 2 gives set 3, and any other value
         // leaves the current commands unchanged.
         if ((zoneType = Integer.parseInt(this.listener.getSetting(44))) == 1) {
            this.setCommandSet(5);
         } else {
            if (zoneType != 2) {
               return;
            }

            this.setCommandSet(3);
         }
      }

   }

   /**
    * Key handling in priority order. An open item catalog takes every key. The maintenance or
    * sending overlay then swallows all keys, and the left soft key or game action 8 (FIRE) ends
    * maintenance, but not while sending. Next comes the base screen. On the result table, UP (1)
    * or DOWN (6) flips the scroll position, and all keys are consumed.
    */
   public boolean handleKey(int keyCode, int gameAction) {
      if (this.subScreen != null && this.subScreen.visible) {
         this.subScreen.handleKey(keyCode, gameAction);
         return true;
      } else if ((this.menu == null || !this.menu.visible) && (isMaintaining || this.isSending) && !this.isBusy) {
         if (GameCanvas2.isLeftSoftKey(keyCode) || gameAction == 8) {
            if (!this.isSending) {
               this.closeMaintenance();
            }

            return true;
         } else {
            return true;
         }
      } else if (super.handleKey(keyCode, gameAction)) {
         return true;
      } else {
         if (this.phase == 1) {
            if ((gameAction == 1 || gameAction == 6) && this.scrollable) {
               this.scrollToggle ^= 1;
               this.display.repaint();
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Ends maintenance mode, refreshes the profile screen and clears the scroll message.
    */
   private void closeMaintenance() {
      isMaintaining = false;
      this.listener.getProfile().refresh();
      this.display.addScrollMessage((String)null);
   }

   /**
    * Only the first call while not in maintenance posts the notice; repeated calls leave the
    * scroll message alone.
    */
   public final void showMaintenance() {
      if (!isMaintaining) {
         this.display.addScrollMessage((String)null);
         this.display.addScrollMessage("系統託管中，按左鍵取消託管。");
         this.isSending = false;
         isMaintaining = true;
      }

   }

   public final void showServerRejected() {
      this.display.addScrollMessage("伺服器拒絕離開牌桌");
      // Restores the commands for the current state: set 6 while a phase is active, set 4
      // otherwise.
      this.setCommandSet(this.phase != -1 ? 6 : 4);
   }

   /**
    * Clears the pending speed-match flag; only from phase 2 does it move to phase 3 and rebuild
    * the waiting text for it.
    */
   public final void onSpeedTimeout() {
      this.isSpeedPending = false;
      if (this.phase == 2) {
         this.phase = 3;
         this.statusLines = this.buildStatusText();
         this.setCommandSet(3);
         this.display.repaint();
      }
   }

   /**
    * Tool 606 is refused on a seat already locked, and tool 607 on a seat whose avatar type is
    * already negative. applyItem sets exactly these states, so neither tool can be used twice on
    * the same seat. Other tools are always allowed.
    */
   private boolean canUseItem(int toolId, long targetId) {
      int target = UiUtils.indexOf(targetId, this.itemIds);
      switch(toolId) {
      case 606:
         if (this.itemLocked[target]) {
            return false;
         }
         break;
      case 607:
         if (this.itemTypes[target] < 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Closes the item catalog and sends the use request when the target passes canUseItem. A tool
    * or target of -1 means nothing was chosen and returns false without a dialog. A refused target
    * shows the repeat-use dialog.
    */
   public final boolean useItem(int toolId, long price, long targetId) {
      this.subScreen = null;
      if (toolId != -1 && targetId != -1L) {
         if (this.canUseItem(toolId, targetId)) {
            this.listener.sendGameRequest(toolId, price, 1, targetId);
            this.display.repaint();
            return true;
         } else {
            this.display.enqueueDialog((String)null, ItemCatalog.repeatUseMessage, 10, "確定", 0, (String)null, -1);
            this.display.repaint();
            return false;
         }
      } else {
         this.display.repaint();
         return false;
      }
   }

   public static long getLong(int toolId) {
      return ItemCatalog.getCachedValue(toolId);
   }

   /**
    * Dispatches menu entries by their label text, then repaints.
    */
   public void handle(String item, int index) {
      if (item.equals("遊戲道具")) {
         if (this.subScreen == null) {
            this.subScreen = new ItemCatalog(this.listener);
         }

         String[][] targetNames = new String[this.toolIds.length][];
         long[][] targetIds = new long[this.toolIds.length][];
         long[] prices = new long[this.toolIds.length];

         // Builds the target lists per tool. Mode 0 targets only slot 0. Mode 1 targets every seat
         // whose id differs from slot 0. For example, ids {5,7,9} give targets {7,9} with names
         // from playerNames[1] and [2]. Any other mode leaves that tool's target arrays null.
         for(int i = 0; i < this.toolIds.length; ++i) {
            prices[i] = getLong(this.toolIds[i]);
            switch(this.toolModes[i]) {
            case 0:
               targetIds[i] = new long[]{this.itemIds[0]};
               targetNames[i] = new String[]{this.playerNames[0]};
               break;
            case 1:
               int count = 0;
               targetIds[i] = new long[this.itemIds.length - 1];
               targetNames[i] = new String[this.itemIds.length - 1];

               for(int j = 0; j < this.itemIds.length; ++j) {
                  if (this.itemIds[j] != this.itemIds[0]) {
                     targetIds[i][count] = this.itemIds[j];
                     targetNames[i][count] = this.playerNames[j];
                     ++count;
                  }
               }
            }
         }

         // All tool sprites share one image cut into one frame per tool; sprite i shows frame i.
         Image image = UiUtils.loadImages(new int[]{this.toolImageId})[0];
         AnimatedSprite[] sprites = new AnimatedSprite[this.toolIds.length];

         for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = new AnimatedSprite();
            sprites[i].setImage(image, this.toolIds.length);
            sprites[i].setFrame(i);
         }

         this.subScreen.setItems(2, sprites, this.toolIds, prices, null, targetNames, targetIds, this.toolLabels);
         this.subScreen.listener = this;
         this.subScreen.visible = true;
      } else if (item.equals("玩家檔案")) {
         // The first request after a round starts fetches every seat's profile; later requests
         // reopen the rank screen without asking the server again.
         if (this.needsRefresh) {
            this.needsRefresh = false;
            this.display.showLoading("正在獲取玩家檔案...");
            this.listener.getRankScreen().init(this.itemIds, this.playerNames);

            for(int i = 0; i < this.itemIds.length; ++i) {
               this.listener.sendItemTrade(this.itemIds[i], 0, 0);
            }
         } else {
            this.listener.getRankScreen().handleLeftSoftKey();
         }
      } else if (item.equals("發送聊天")) {
         if (this.chatScreen == null) {
            this.chatScreen = new ChatScreen(this.listener, this.display, this);
         }

         this.chatScreen.open(Long.parseLong(this.listener.getSetting(0)), this.listener.getSetting(2), -1L, 0, Integer.parseInt(this.listener.getSetting(12)));
         this.display.currentWindow = this.chatScreen;
      } else if (item.equals("遊戲設置")) {
         this.listener.getOptionScreen().handleLeftSoftKey();
      } else if (item.equals("背景設置")) {
         this.display.setWindow(this.listener.getGameListPanel(this.backgroundOptions));
      } else {
         String[] items;
         if (item.equals("退出遊戲")) {
            // While a round is in progress, leaving asks for confirmation first; otherwise it goes
            // straight to the confirm screen.
            if (this.listener.busy) {
               this.listener.gameCanvas.enqueueDialog((String)null, "您已經選擇退出遊戲，將由寵物或者AI接打完本局，輸贏仍然由您承擔。", 6, "確定", 0, "取消", 1);
            } else {
               this.listener.setResumeScreen(this.listener.getConfirmScreen());
            }
         } else if (item.equals("允許速配")) {
            if (!this.isSpeedPending) {
               this.isSpeedPending = true;
               this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)), 0L, Integer.parseInt(this.listener.getSetting(12)), Integer.parseInt(this.listener.getSetting(13)), "");
            }
         } else if (item.equals("繼續約戰")) {
            // With a phase active, this leaves the table for the battle list; during play, it
            // offers a choice between the battle list and friends.
            if (this.phase != -1) {
               this.listener.setResumeScreen((BaseScreen)null);
               this.phase = -1;
               this.listener.setSetting(14, "1");
               this.listener.getFriendScreen().inBattle = true;
               this.listener.getFriendScreen().regionIndex = GameClient.getGameId(0);
               this.listener.getFriendScreen().requestData(12);
               this.listener.resetRoomSettings();
            } else {
               items = new String[]{"約戰列表", "我的好友"};
               this.menu.setItems(items, (int[])null);
               this.menu.setPosition((this.display.getWidth() - this.menu.columnWidth) / 2, (this.display.getHeight() - buttonHeight - items.length * (this.menu.itemHeight - 1) - 1) / 2);
               this.menu.show();
            }
         } else if (item.equals("約戰列表")) {
            // Reuses an already loaded list of the right kind (9 for battles, 1 for friends)
            // instead of requesting it again.
            if (this.listener.friendScreen != null && this.listener.getFriendScreen().listKind == 9) {
               this.display.setWindow(this.listener.getFriendScreen());
            } else {
               this.listener.getFriendScreen().regionIndex = Integer.parseInt(this.listener.getSetting(12));
               this.listener.getFriendScreen().requestData(12);
               this.listener.setSetting(14, "1");
            }

            this.listener.getFriendScreen().inBattle = true;
         } else if (item.equals("我的好友")) {
            if (this.listener.friendScreen != null && this.listener.getFriendScreen().listKind == 1) {
               this.display.setWindow(this.listener.getFriendScreen());
            } else {
               this.listener.getFriendScreen().inBattle = false;
               this.listener.getFriendScreen().requestData(3);
               this.listener.setSetting(14, "1");
            }
         }
      }

      this.display.repaint();
   }

   /**
    * Marks the leave as requested and clears the buttons before sending. Any exception, such as a
    * setting that fails to parse, is swallowed after those two steps, so the waiting notice is
    * then not shown.
    */
   public final void requestLeave() {
      try {
         this.leaveRequested = true;
         this.setButtons((String)null, -1, (String)null, -1);
         this.listener.sendIdLong(Integer.parseInt(this.listener.getSetting(12)), Long.parseLong(this.listener.getSetting(0)));
         this.display.addScrollMessage("請求離開，請稍候...");
      } catch (Exception var2) {
      }

   }

   /**
    * Returns a pixel x from the percentage weights of the columns before this one, plus half of
    * this column's weight when the centre is wanted. For example, with weights {25,25,50} and
    * width 240, column 2 starts at 120 and is centred at 180.
    */
   private int columnX(int row, int column, boolean leftEdge) {
      int percent = 0;

      for(int i = 0; i < column; ++i) {
         percent += this.columnWeights[row][i];
      }

      if (!leftEdge) {
         percent += this.columnWeights[row][column] / 2;
      }

      return this.display.getWidth() * percent / 100;
   }

   /**
    * Replaces one row's column weights; it has no effect before setRows has created the table.
    */
   public final void setColumn(int var1, int[] var2) {
      if (this.columnWeights != null) {
         this.columnWeights[var1] = var2;
      }

   }

   /**
    * Picks the waiting text for phases 2 and 3 and wraps it to 80 % of the screen width.
    */
   public final String[] buildStatusText() {
      String text = null;
      if (this.phase == 2) {
         if (this.listener.getSetting(14).equals("3")) {
            text = "您已選擇了繼續，正在等待其他玩家續局，若有玩家離局，請通知新玩家輸入設定初始密碼進入。";
         } else {
            text = "您已選擇了繼續，正在等待其他玩家續局，若有玩家離局，系統會自動速配新玩家進入。";
         }
      } else if (this.phase == 3) {
         text = "當前速配週期內無空閒玩家，按左鍵選擇繼續速配，按右鍵返回主功能表。";
      }

      return UiUtils.wrapText(text, GameCanvas2.getFont(), this.display.getWidth() * 80 / 100, false);
   }

   /**
    * Phase 1 draws the settlement table with a heading above listTop. Row 0 is a header. Rows 1 to
    * the seat count draw an avatar in column 0, parsed from the cell as an avatar id, and text in
    * the other columns. Phases 2 and 3 draw the wrapped waiting text.
    */
   public final void paintStatus(Graphics g) {
      if (this.phase == 1) {
         UiUtils.drawTiledBackground(g, 0, 0, this.display.getWidth(), this.display.getHeight(), -1275068416);
         g.setColor(16777215);
         g.drawString("結    算", this.display.getWidth() / 2, this.listTop - padding, 33);
         int rowY = this.listTop + padding;
         // In the scrolled position, rows move up by the overflow plus the tab height plus 2. The
         // tab tile (frame 1 at the bottom, frame 0 at the top) shows which way the list can move.
         if (this.scrollable) {
            if (this.scrollToggle == 1) {
               rowY -= this.listOverflow + tabHeight + 2;
            }

            UiUtils.drawImageTile(g, tabImage, this.scrollToggle == 0 ? 1 : 0, (this.display.getWidth() - tabWidth) / 2, (this.scrollToggle == 0 ? this.display.getHeight() - buttonHeight : this.listTop) - tabHeight, tabWidth, tabHeight);
         }

         // Clips rows to the area between listTop and the tab above the button bar; the
         // full-screen clip is restored after the loop.
         g.setClip(0, this.listTop, this.display.getWidth(), this.display.getHeight() - this.listTop - buttonHeight - tabHeight);
         int seatCount = Integer.parseInt(this.listener.getSetting(33));
         if (this.rows != null) {
            for(int row = 0; row < this.rows.length; ++row) {
               boolean withAvatar = false;
               g.setColor(13421772);
               g.drawLine(1, rowY - padding, this.display.getWidth() - 2, rowY - padding);
               if (this.rows[row] != null) {
                  for(int col = 0; col < this.rows[row].length; ++col) {
                     if (row > 0 && row <= seatCount && col == 0) {
                        withAvatar = true;
                        int x = this.columnX(row, col, false) - AvatarRenderer.avatarWidth() / 2;
                        int y = rowY;
                        AvatarRenderer.drawAvatar(g, Integer.parseInt(this.rows[row][col]), x, y, 20, this.listener);
                        // A last cell containing " X 2" adds an arrow image at the avatar's
                        // lower-right corner. The image is loaded once and cached in a static
                        // field.
                        if (this.rows[row][this.rows[row].length - 1].indexOf(" X 2") != -1) {
                           if (ItemCatalog.arrowImage == null) {
                              ItemCatalog.arrowImage = UiUtils.loadImages(new int[]{19})[0];
                           }

                           x += AvatarRenderer.avatarWidth() - ItemCatalog.arrowImage.getWidth();
                           x += 3;
                           y += AvatarRenderer.avatarHeight() - ItemCatalog.arrowImage.getHeight();
                           g.drawImage(ItemCatalog.arrowImage, x, y, 20);
                        }
                     } else {
                        g.setColor(16777215);
                        int width = this.columnWeights[row][col] * this.display.getWidth() / 100;
                        String text = UiUtils.trimToWidth(this.rows[row][col], g.getFont(), width);
                        // Text beside an avatar is moved down to sit vertically centred against
                        // the avatar's height.
                        g.drawString(text, this.columnX(row, col, false), rowY + (withAvatar ? (AvatarRenderer.avatarHeight() - this.display.height) / 2 : 0) + 1, 17);
                     }

                     if (col != 0) {
                        g.setColor(13421772);
                        g.drawLine(this.columnX(row, col, true), rowY - padding, this.columnX(row, col, true), rowY + padding + (withAvatar ? AvatarRenderer.avatarHeight() : this.display.height));
                     }
                  }

                  // Each row advances by its own height: avatar height for avatar rows, otherwise
                  // font height, plus padding above and below.
                  rowY += padding * 2 + (withAvatar ? AvatarRenderer.avatarHeight() : this.display.height);
                  if (row == this.rows.length - 1) {
                     g.setColor(13421772);
                     g.drawLine(1, rowY - padding, this.display.getWidth() - 2, rowY - padding);
                  }
               }
            }
         }

         g.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
      } else if (this.phase == 2 || this.phase == 3) {
         if (this.statusLines == null) {
            return;
         }

         // The text starts 10 % in from the left. The backdrop is at least 5 lines tall and
         // extends one line above and one line below the text.
         int left = this.display.getWidth() * 20 / 200;
         int height = this.display.height * (this.statusLines.length < 5 ? 5 : this.statusLines.length);
         int top = (this.display.getHeight() - height) / 2;
         UiUtils.drawTiledBackground(g, 0, top - this.display.height, this.display.getWidth(), height + this.display.height * 2, -1275068416);
         g.setColor(16777215);

         for(int i = 0; i < this.statusLines.length; ++i) {
            g.drawString(this.statusLines[i], left, top + i * this.display.height, 20);
         }
      }

   }

   /**
    * Watchers skip this, because slot 0 then holds the watched player rather than the local one.
    */
   public final void notifyBalance(long var1) {
      if (!this.isWatching) {
         this.listener.setSetting(21, var1 + "");
      }

   }

   /**
    * Chat message overload; stores the wrapped "［sender］：message" text and its arrival time, which
    * onEnter uses to clear it after 5 s.
    */
   public final synchronized void onResult(String message, String sender) {
      this.messageLines = UiUtils.wrapText("［" + sender + "］：" + message, GameCanvas2.getFont(), this.display.getWidth() - 10, true);
      this.messageTime = System.currentTimeMillis();
   }

   public void setBackgroundSkin(int skin) {
      backgroundSkin = skin;
   }

   /**
    * Reallocates every per-seat array at the new size, which drops locks, stats and other seat
    * data. Slot 0 is refilled from the local player's settings. Names are rebuilt and positions
    * laid out again, so callers rotating seats must reset before writing slots.
    */
   public final synchronized void reset(int count) {
      this.itemCount = count;
      this.itemIds = new long[this.itemCount];
      this.itemNames = new String[this.itemCount];
      this.itemTypes = new int[this.itemCount];
      this.itemLevels = new int[this.itemCount];
      this.itemHighlights = new int[this.itemCount];
      this.itemPrices = new long[this.itemCount];
      this.itemLocked = new boolean[this.itemCount];
      this.itemStats = new int[this.itemCount][3];
      if (count > 0) {
         this.itemIds[0] = Long.parseLong(this.listener.getSetting(0));
         this.itemNames[0] = this.listener.getSetting(2);
         this.itemTypes[0] = Integer.parseInt(this.listener.getSetting(4));
         this.itemLevels[0] = Integer.parseInt(this.listener.getSetting(15));
         this.itemHighlights[0] = Integer.parseInt(this.listener.getSetting(28));
         this.itemPrices[0] = Long.parseLong(this.listener.getSetting(21));
      }

      this.playerNames = buildNames(this.itemCount, this.teamNames);
      this.layoutItems();
   }

   /**
    * Lettered labels are 本家 followed by A, B, C and so on, one per other seat. Without letters,
    * only 2, 3 and 4 seats have labels, and any other count returns null.
    */
   private static String[] buildNames(int count, boolean lettered) {
      String[] labels = null;
      if (lettered) {
         labels = new String[]{"本家"};

         for(int i = 0; i < count - 1; ++i) {
            labels = UiUtils.concat(labels, new String[]{"" + (char)(65 + i)});
         }
      } else if (count == 2) {
         labels = new String[]{"本家", "對家"};
      } else if (count == 3) {
         labels = new String[]{"本家", "下家", "上家"};
      } else if (count == 4) {
         labels = new String[]{"本家", "下家", "對家", "上家"};
      }

      return labels;
   }

   /**
    * Applies a seat change, but only while the screen is active. For kind 0, a record for the
    * local player resets the seats and records its server seat, so the local player maps to slot
    * 0. Every seat is then rotated by that offset: with 4 seats and offset 2, server seat 1 goes
    * to slot (1+4-2)%4 = 3. For kind 1, the leaving player's slot is emptied, but its price and
    * stats stay.
    */
   public final void onRecord(int seat, long playerId, String name, int avatar, int coins, int kind, int level, int vip) {
      if (this.active) {
         if (kind == 0) {
            int slot;
            if (Long.parseLong(this.listener.getSetting(0)) == playerId) {
               this.reset(this.itemCount);
               this.seatOffset = seat;
            }

            if ((slot = (seat + this.itemCount - this.seatOffset) % this.itemCount) != -1) {
               this.itemIds[slot] = playerId;
               this.itemNames[slot] = name;
               this.itemTypes[slot] = avatar;
               this.itemLevels[slot] = level;
               this.itemHighlights[slot] = vip;
               this.itemStats[slot][0] = coins;
            }
         } else if (kind == 1) {
            int slot;
            if ((slot = UiUtils.indexOf(playerId, this.itemIds)) != -1) {
               this.itemIds[slot] = 0L;
               this.itemNames[slot] = null;
               this.itemTypes[slot] = 0;
               this.itemLevels[slot] = 0;
               this.itemHighlights[slot] = 0;
            }
         }

         this.display.repaint();
      }
   }

   /**
    * Watchers always get a single 返回 button; other modes keep their buttons.
    */
   public void updateCommands() {
      if (this.isWatching) {
         this.setButtons((String)null, -1, "返回", 2);
      }

   }

   /**
    * Applies a tool's visible effect. Tool 606 marks the target locked. Tool 607 posts a chat line
    * as if said by the target and makes its avatar type negative, which canUseItem then refuses.
    * Only these two tools announce a scroll message naming the user and the target and return
    * true.
    */
   public final boolean applyItem(int toolId, long userId, long targetId) {
      int target = UiUtils.indexOf(targetId, this.itemIds);
      int user = UiUtils.indexOf(userId, this.itemIds);
      String toolName = null;
      switch(toolId) {
      case 606:
         toolName = ItemCatalog.muteLabel;
         this.itemLocked[target] = true;
         break;
      case 607:
         this.onResult("我是豬！我是豬！我是豬！我是豬！", this.itemNames[target]);
         toolName = ItemCatalog.pigHeadCannonLabel;
         if (this.itemTypes[target] > 0) {
            this.itemTypes[target] = -this.itemTypes[target];
         }
      }

      if (toolName != null) {
         this.display.addScrollMessage("［" + this.itemNames[user] + "］" + "對" + "［" + this.itemNames[target] + "］" + "使用了" + toolName);
         return true;
      } else {
         return false;
      }
   }

   static {
      // Slots are the avatar size plus a 6 px margin; table rows get 2 px of padding above and
      // below.
      slotWidth = AvatarRenderer.avatarWidth() + 6;
      slotHeight = AvatarRenderer.avatarHeight() + 6;
      isMaintaining = false;
      padding = 2;
   }
}
