package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameRoomScreen extends BaseScreen {
   public int itemCount;
   public long[] itemIds = null;
   public int[] itemTypes = null;
   public int[] itemLevels = null;
   public int[] itemHighlights = null;
   public long[] itemPrices = null;
   public String[] itemNames = null;
   public int[][] itemStats = (int[][])null;
   public boolean[] itemLocked = null;
   private int seatOffset;
   private int[][] itemPositions;
   public static final int slotWidth;
   public static final int slotHeight;
   public int countdown = -1;
   private AnimatedSprite popup;
   public boolean isOnline;
   public boolean isOffline;
   public boolean isSending;
   public static boolean isMaintaining;
   public boolean isBusy;
   private boolean isSpeedPending;
   private boolean needsRefresh;
   public static int pollInterval;
   public String[] backgroundOptions;
   public ItemCatalog subScreen;
   private int[] toolIds;
   private int[] toolModes;
   private String[] toolLabels;
   public String[] playerNames = null;
   public int toolImageId;
   public String[] messageLines;
   private long messageTime;
   private int[][] columnWeights;
   private static int padding;
   private int listTop;
   private int listHeight;
   private int listOverflow;
   private String[][] rows = (String[][])null;
   private String[] statusLines = null;
   public int phase = -1;
   private boolean scrollable;
   private int scrollToggle;
   public long phaseStartTime = 0L;
   private boolean leaveRequested = false;
   public ChatScreen chatScreen;
   private boolean teamNames;

   public GameRoomScreen(GameClient var1, GameCanvas2 var2) {
      super(var1, var2);
      this.initState();
   }

   public final void setToolData(int[] var1, String[] var2, int[] var3) {
      this.toolIds = var1;
      this.toolLabels = var2;
      this.toolModes = var3;
   }

   public final void layoutItems() {
      int var1 = this.display.getWidth() - 20;
      int var2 = this.display.getHeight() - 20;
      this.itemPositions = UiUtils.circlePoints(10 + var1 / 2, 10 + var2 / 2, Math.min(var1 / 2, var2 / 2), 90, -360, this.itemCount);

      for(int var3 = 0; var3 < this.itemPositions.length; ++var3) {
         if (this.itemPositions[var3][0] < slotWidth / 2) {
            this.itemPositions[var3][0] = slotWidth / 2;
         } else if (this.itemPositions[var3][0] + slotWidth / 2 > this.display.getWidth()) {
            this.itemPositions[var3][0] = this.display.getWidth() - slotWidth / 2;
         }

         if (this.itemPositions[var3][1] < slotHeight) {
            this.itemPositions[var3][1] = slotHeight;
         } else if (this.itemPositions[var3][1] + slotHeight * 2 / 3 > this.display.getHeight()) {
            this.itemPositions[var3][1] = this.display.getHeight() - slotHeight * 2 / 3;
         }
      }

   }

   private void initState() {
      this.isOffline = false;
      this.isOnline = false;
      String var1 = this.listener.getSetting(9);
      if (!this.listener.getSetting(14).equals("1") && !this.listener.getSetting(14).equals("3")) {
         if (!var1.equals("-1") && var1.length() > 0) {
            this.isOnline = true;
         }
      } else {
         this.isOffline = true;
      }

      if (this.isOnline) {
         this.setCommandSet(2);
      } else if (this.isOffline) {
         this.setCommandSet(4);
      } else {
         this.setButtons((String)null, -1, (String)null, -1);
      }

   }

   public final void paintButtons(Graphics var1) {
      if (this.listener.busy && isMaintaining && !this.isBusy) {
         byte var2;
         if (this.listener.busy && this.display.currentWindow == this.listener.getProfile()) {
            var2 = 1;
         } else {
            var2 = 0;
         }

         if (var2 != 0) {
            UiUtils.drawOutlinedString(var1, "--系統託管中--", this.display.getWidth() / 2, (this.display.getHeight() - buttonHeight) / 2, 0, 16777215, 33);
            if (this.isOnline) {
               if (rightText != null && rightIcon != -1 && buttonStrip != null) {
                  UiUtils.drawImageTile(var1, buttonStrip, rightIcon, this.display.getWidth() - buttonWidth, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
               }
            } else {
               UiUtils.drawImageTile(var1, buttonStrip, 0, 0, this.display.getHeight() - buttonHeight, buttonWidth, buttonHeight);
            }

            return;
         }
      }

      super.paintButtons(var1);
      if (this.isSending && this.listener.busy && !this.isBusy) {
         UiUtils.drawOutlinedString(var1, "--發送中...--", this.display.getWidth() / 2, (this.display.getHeight() - buttonHeight) / 2, 0, 16777215, 33);
      }

   }

   private synchronized void paintMessage(Graphics var1) {
      if (this.messageLines != null) {
         int var2 = this.messageLines.length * this.display.height + 10;
         UiUtils.drawTiledBackground(var1, 0, 0, this.display.getWidth(), var2, -1258291201);
         var1.setColor(-1261646644);
         var1.drawRoundRect(2, 2, this.display.getWidth() - 5, var2 - 5, 3, 3);
         var1.setColor(0);

         for(int var3 = 0; var3 < this.messageLines.length; ++var3) {
            EmoticonPicker.drawEmoticonText(var1, this.messageLines[var3], 5, 5 + var3 * this.display.height, 20);
         }
      }

   }

   public void paint(Graphics var1) {
      this.paintMessage(var1);
      if (this.phase != -1) {
         this.paintStatus(var1);
      }

      if (this.countdown > 0 && this.popup != null) {
         var1.setColor(0);
         var1.fillRect(0, 0, this.display.getWidth(), this.display.getHeight());
         this.popup.paint(var1);
         this.popup.nextFrame();
         int[][] var2 = this.itemPositions;
         long[] var3 = this.itemIds;
         if (this.itemTypes != null && var2 != null && var3.length == var2.length) {
            for(int var4 = 0; var4 < var3.length; ++var4) {
               if (var3[var4] != 0L) {
                  int var5 = var2[var4][0] - slotWidth / 2;
                  int var6 = var2[var4][1] - slotHeight;
                  UiUtils.drawButton(var1, var5, var6, slotWidth, slotHeight, 0, 16777215, 13421772, 0, 15775540, (String)null, -1);
                  AvatarRenderer.drawAvatar(var1, this.itemTypes[var4], var5 + slotWidth / 2, var6 + slotHeight / 2, 3, this.listener);
                  this.paintItem(var1, var5, var6, var4);
               }
            }

         }
      } else {
         super.paint(var1);
         if (this.subScreen != null) {
            this.subScreen.paint(var1);
         }

      }
   }

   private void paintItem(Graphics var1, int var2, int var3, int var4) {
      String var5 = UiUtils.truncateToWidth(GameCanvas2.getFont(), this.itemNames[var4], 8);
      int var6 = 4 + UiUtils.measureWidth(var5, GameCanvas2.getFont());
      int var7 = this.display.height + 4;
      int var8 = var2 + (slotWidth - var6) / 2;
      int var9;
      if (var8 < 0) {
         var9 = 0;
         var8 = var9;
      } else if (var8 + var6 > this.display.getWidth()) {
         var9 = this.display.getWidth() - var6;
         var8 = var9;
      }

      UiUtils.drawButton(var1, var8, var3 + slotHeight, var6, var7, 0, 16777215, 13421772, 3, 15775540, var5, this.itemHighlights[var4] != 0 ? 16711680 : 0);
   }

   // Does nothing by default.
   public void refresh() {
   }

   public abstract void start();

   public final void onEnter() {
      long var1 = System.currentTimeMillis();
      long var3 = (var1 - this.phaseStartTime) / 1000L;
      if (this.countdown > 0) {
         this.countdown = this.popup != null ? this.countdown - 1 : 0;
         if (this.countdown == 0) {
            this.popup = null;
            this.display.bInfoBar = true;
            this.listener.getProfile().start();
         }

      } else {
         if (this.phase == 1) {
            if (var3 >= 20L && !this.leaveRequested) {
               this.leaveRequested = true;
               if (!this.isOnline) {
                  this.listener.setResumeScreen(this.listener.getConfirmScreen());
               }
            }
         } else if (this.phase == 2 && var3 >= 15L && !this.leaveRequested) {
            this.leaveRequested = true;
            int var5;
            if ((var5 = Integer.parseInt(this.listener.getSetting(14))) != 3) {
               this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)), 0L, Integer.parseInt(this.listener.getSetting(12)), Integer.parseInt(this.listener.getSetting(13)), "");
            }
         }

         if (this.messageLines != null && (var1 = (System.currentTimeMillis() - this.messageTime) / 1000L) >= 5L) {
            synchronized(this) {
               this.messageLines = null;
            }
         }

      }
   }

   public void onResult(String var1) {
      if (this.isOnline) {
         if (var1.equals("返回")) {
            this.listener.resetRoomSettings();
            this.listener.setResumeScreen(this.listener.getConfirmScreen());
         }

      } else {
         if (!this.isOffline || this.listener.busy || this.phase != -1) {
            if (this.phase == -1) {
               return;
            }

            if (var1.equals("繼續")) {
               this.continueGame();
               return;
            }

            if (var1.equals("離開")) {
               if (this.phase == 1) {
                  this.listener.setResumeScreen(this.listener.getConfirmScreen());
               } else if (this.phase == 2) {
                  this.requestLeave();
               }

               return;
            }

            if (!var1.equals("選項")) {
               return;
            }

            String[] var2 = new String[]{"繼續約戰", "退出遊戲"};
            this.menu.setItems(var2, (int[])null);
            this.menu.setPosition(this.display.getWidth() - this.menu.columnWidth, this.display.getHeight() - buttonHeight - var2.length * this.menu.itemHeight);
         } else {
            if (!var1.equals("選項")) {
               if (var1.equals("返回")) {
                  this.requestLeave();
               }

               return;
            }

            String[] var3 = new String[]{"允許速配", "繼續約戰"};
            if (3 == Integer.parseInt(this.listener.getSetting(14))) {
               var3 = new String[]{"發送聊天"};
            }

            int[] var5 = null;
            if (this.isSpeedPending) {
               var5 = new int[]{0};
            }

            this.menu.setItems(var3, var5);
         }

         this.menu.show();
      }
   }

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

   public final void startRound(long[] var1, String[] var2, int[] var3, int[] var4, int[] var5, long[] var6, int var7, int var8) {
      this.startRoundDetail(var1, var2, var3, var4, var5, var6, var7, var8, true);
   }

   public final void startRoundDetail(long[] var1, String[] var2, int[] var3, int[] var4, int[] var5, long[] var6, int var7, int var8, boolean var9) {
      this.display.bInfoBar = false;
      if (var1 != null) {
         this.itemCount = var1.length;
         this.listener.setSetting(33, this.itemCount + "");
         long var10 = Long.parseLong(this.listener.getSetting(0));
         if (this.isOnline) {
            var10 = Long.parseLong(this.listener.getSetting(9));
         }

         int var12 = UiUtils.indexOfLong(var10, var1);
         this.reset(this.itemCount);

         for(int var13 = 0; var13 < this.itemCount; ++var13) {
            int var14 = (var12 + var13) % this.itemCount;
            this.itemIds[var13] = var1[var14];
            this.itemNames[var13] = var2[var14];
            this.itemTypes[var13] = var3[var14];
            this.itemLevels[var13] = var4[var14];
            this.itemHighlights[var13] = var5[var14];
            this.itemPrices[var13] = var6[var14];
         }

         this.notifyBalance(this.itemPrices[0]);
         this.listener.gameMode = var7;
         this.listener.refreshInterval = var8;
         this.setButtons((String)null, -1, (String)null, -1);
      }

      if (!this.isOnline && this.popup == null && var9) {
         Image var15 = UiUtils.loadImages(new int[]{110})[0];
         this.popup = new AnimatedSprite();
         this.popup.setImage(var15, 3);
         this.popup.setPosition((this.display.getWidth() - this.popup.getWidth()) / 2, (this.display.getHeight() - buttonHeight - this.popup.getHeight()) / 2);
      }

      this.countdown = 15;
      this.needsRefresh = true;
      this.phase = -1;
      this.menu.visible = false;
      this.listener.setBusy(true);
      this.updateCommands();
   }

   public final void resetState() {
      this.menu.visible = false;
      isMaintaining = false;
      this.isSending = false;
      this.isBusy = false;
      this.display.addScrollMessage((String)null);
      this.updateCommands();
   }

   public final void setRows(String[][] var1) {
      this.resetState();
      this.scrollable = false;
      this.rows = var1;
      this.columnWeights = new int[var1.length][];

      for(int var2 = 0; var2 < this.columnWeights.length; ++var2) {
         if (var1[var2] != null) {
            this.columnWeights[var2] = new int[var1[var2].length];

            for(int var3 = 0; var3 < this.columnWeights[var2].length; ++var3) {
               this.columnWeights[var2][var3] = 100 / this.columnWeights[var2].length;
            }
         }
      }

      int var5 = Integer.parseInt(this.listener.getSetting(33));
      int var6 = var1.length - var5;
      this.listHeight = (this.display.height + padding * 2) * var6 + (AvatarRenderer.avatarHeight() + padding * 2) * var5;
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
      if (this.isOnline) {
         this.setCommandSet(2);
      } else {
         int var4;
         if ((var4 = Integer.parseInt(this.listener.getSetting(44))) == 1) {
            this.setCommandSet(5);
         } else {
            if (var4 != 2) {
               return;
            }

            this.setCommandSet(3);
         }
      }

   }

   public boolean handleKey(int var1, int var2) {
      if (this.subScreen != null && this.subScreen.visible) {
         this.subScreen.handleKey(var1, var2);
         return true;
      } else if ((this.menu == null || !this.menu.visible) && (isMaintaining || this.isSending) && !this.isBusy) {
         if (GameCanvas2.isLeftSoftKey(var1) || var2 == 8) {
            if (!this.isSending) {
               this.closeMaintenance();
            }

            return true;
         } else {
            return true;
         }
      } else if (super.handleKey(var1, var2)) {
         return true;
      } else {
         if (this.phase == 1) {
            if ((var2 == 1 || var2 == 6) && this.scrollable) {
               this.scrollToggle ^= 1;
               this.display.repaint();
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private void closeMaintenance() {
      isMaintaining = false;
      this.listener.getProfile().refresh();
      this.display.addScrollMessage((String)null);
   }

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
      this.setCommandSet(this.phase != -1 ? 6 : 4);
   }

   public final void onSpeedTimeout() {
      this.isSpeedPending = false;
      if (this.phase == 2) {
         this.phase = 3;
         this.statusLines = this.buildStatusText();
         this.setCommandSet(3);
         this.display.repaint();
      }
   }

   private boolean canUseItem(int var1, long var2) {
      int var4 = UiUtils.indexOfLong(var2, this.itemIds);
      switch(var1) {
      case 606:
         if (this.itemLocked[var4]) {
            return false;
         }
         break;
      case 607:
         if (this.itemTypes[var4] < 0) {
            return false;
         }
      }

      return true;
   }

   public final boolean useItem(int var1, long var2, long var4) {
      this.subScreen = null;
      if (var1 != -1 && var4 != -1L) {
         if (this.canUseItem(var1, var4)) {
            this.listener.sendGameRequest(var1, var2, 1, var4);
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

   public static long getLong(int var0) {
      return ItemCatalog.getCachedValue(var0);
   }

   public void handle(String var1, int var2) {
      if (var1.equals("遊戲道具")) {
         if (this.subScreen == null) {
            this.subScreen = new ItemCatalog(this.listener);
         }

         String[][] var3 = new String[this.toolIds.length][];
         long[][] var4 = new long[this.toolIds.length][];
         long[] var5 = new long[this.toolIds.length];

         for(int var6 = 0; var6 < this.toolIds.length; ++var6) {
            var5[var6] = getLong(this.toolIds[var6]);
            switch(this.toolModes[var6]) {
            case 0:
               var4[var6] = new long[]{this.itemIds[0]};
               var3[var6] = new String[]{this.playerNames[0]};
               break;
            case 1:
               int var9 = 0;
               var4[var6] = new long[this.itemIds.length - 1];
               var3[var6] = new String[this.itemIds.length - 1];

               for(int var8 = 0; var8 < this.itemIds.length; ++var8) {
                  if (this.itemIds[var8] != this.itemIds[0]) {
                     var4[var6][var9] = this.itemIds[var8];
                     var3[var6][var9] = this.playerNames[var8];
                     ++var9;
                  }
               }
            }
         }

         Image var10 = UiUtils.loadImages(new int[]{this.toolImageId})[0];
         AnimatedSprite[] var7 = new AnimatedSprite[this.toolIds.length];

         for(var2 = 0; var2 < var7.length; ++var2) {
            var7[var2] = new AnimatedSprite();
            var7[var2].setImage(var10, this.toolIds.length);
            var7[var2].setFrame(var2);
         }

         this.subScreen.setItems(2, var7, this.toolIds, var5, null, var3, var4, this.toolLabels);
         this.subScreen.listener = this;
         this.subScreen.visible = true;
      } else if (var1.equals("玩家檔案")) {
         if (this.needsRefresh) {
            this.needsRefresh = false;
            this.display.showLoading("正在獲取玩家檔案...");
            this.listener.getRankScreen().init(this.itemIds, this.playerNames);

            for(var2 = 0; var2 < this.itemIds.length; ++var2) {
               this.listener.sendItemTrade(this.itemIds[var2], 0, 0);
            }
         } else {
            this.listener.getRankScreen().handleLeftSoftKey();
         }
      } else if (var1.equals("發送聊天")) {
         if (this.chatScreen == null) {
            this.chatScreen = new ChatScreen(this.listener, this.display, this);
         }

         this.chatScreen.open(Long.parseLong(this.listener.getSetting(0)), this.listener.getSetting(2), -1L, 0, Integer.parseInt(this.listener.getSetting(12)));
         this.display.currentWindow = this.chatScreen;
      } else if (var1.equals("遊戲設置")) {
         this.listener.getOptionScreen().handleLeftSoftKey();
      } else if (var1.equals("背景設置")) {
         this.display.setWindow(this.listener.getGameListPanel(this.backgroundOptions));
      } else {
         String[] var12;
         if (var1.equals("退出遊戲")) {
            if (this.listener.busy) {
               this.listener.gameCanvas.enqueueDialog((String)null, "您已經選擇退出遊戲，將由寵物或者AI接打完本局，輸贏仍然由您承擔。", 6, "確定", 0, "取消", 1);
            } else {
               this.listener.setResumeScreen(this.listener.getConfirmScreen());
            }
         } else if (var1.equals("允許速配")) {
            if (!this.isSpeedPending) {
               this.isSpeedPending = true;
               this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)), 0L, Integer.parseInt(this.listener.getSetting(12)), Integer.parseInt(this.listener.getSetting(13)), "");
            }
         } else if (var1.equals("繼續約戰")) {
            if (this.phase != -1) {
               this.listener.setResumeScreen((BaseScreen)null);
               this.phase = -1;
               this.listener.setSetting(14, "1");
               this.listener.getFriendScreen().inBattle = true;
               this.listener.getFriendScreen().regionIndex = GameClient.getGameId(0);
               this.listener.getFriendScreen().requestData(12);
               this.listener.resetRoomSettings();
            } else {
               var12 = new String[]{"約戰列表", "我的好友"};
               this.menu.setItems(var12, (int[])null);
               this.menu.setPosition((this.display.getWidth() - this.menu.columnWidth) / 2, (this.display.getHeight() - buttonHeight - var12.length * (this.menu.itemHeight - 1) - 1) / 2);
               this.menu.show();
            }
         } else if (var1.equals("約戰列表")) {
            if (this.listener.friendScreen != null && this.listener.getFriendScreen().listKind == 9) {
               this.display.setWindow(this.listener.getFriendScreen());
            } else {
               this.listener.getFriendScreen().regionIndex = Integer.parseInt(this.listener.getSetting(12));
               this.listener.getFriendScreen().requestData(12);
               this.listener.setSetting(14, "1");
            }

            this.listener.getFriendScreen().inBattle = true;
         } else if (var1.equals("我的好友")) {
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

   public final void requestLeave() {
      try {
         this.leaveRequested = true;
         this.setButtons((String)null, -1, (String)null, -1);
         this.listener.sendIdLong(Integer.parseInt(this.listener.getSetting(12)), Long.parseLong(this.listener.getSetting(0)));
         this.display.addScrollMessage("請求離開，請稍候...");
      } catch (Exception var2) {
      }

   }

   private int columnX(int var1, int var2, boolean var3) {
      int var4 = 0;

      for(int var5 = 0; var5 < var2; ++var5) {
         var4 += this.columnWeights[var1][var5];
      }

      if (!var3) {
         var4 += this.columnWeights[var1][var2] / 2;
      }

      return this.display.getWidth() * var4 / 100;
   }

   public final void setColumn(int var1, int[] var2) {
      if (this.columnWeights != null) {
         this.columnWeights[var1] = var2;
      }

   }

   public final String[] buildStatusText() {
      String var1 = null;
      if (this.phase == 2) {
         if (this.listener.getSetting(14).equals("3")) {
            var1 = "您已選擇了繼續，正在等待其他玩家續局，若有玩家離局，請通知新玩家輸入設定初始密碼進入。";
         } else {
            var1 = "您已選擇了繼續，正在等待其他玩家續局，若有玩家離局，系統會自動速配新玩家進入。";
         }
      } else if (this.phase == 3) {
         var1 = "當前速配週期內無空閒玩家，按左鍵選擇繼續速配，按右鍵返回主功能表。";
      }

      String[] var2 = UiUtils.wrapText(var1, GameCanvas2.getFont(), this.display.getWidth() * 80 / 100, false);
      return var2;
   }

   public final void paintStatus(Graphics var1) {
      int var7;
      if (this.phase == 1) {
         UiUtils.drawTiledBackground(var1, 0, 0, this.display.getWidth(), this.display.getHeight(), -1275068416);
         var1.setColor(16777215);
         var1.drawString("結    算", this.display.getWidth() / 2, this.listTop - padding, 33);
         var7 = this.listTop + padding;
         if (this.scrollable) {
            if (this.scrollToggle == 1) {
               var7 -= this.listOverflow + tabHeight + 2;
            }

            UiUtils.drawImageTile(var1, tabImage, this.scrollToggle == 0 ? 1 : 0, (this.display.getWidth() - tabWidth) / 2, (this.scrollToggle == 0 ? this.display.getHeight() - buttonHeight : this.listTop) - tabHeight, tabWidth, tabHeight);
         }

         var1.setClip(0, this.listTop, this.display.getWidth(), this.display.getHeight() - this.listTop - buttonHeight - tabHeight);
         int var10 = Integer.parseInt(this.listener.getSetting(33));
         if (this.rows != null) {
            for(int var6 = 0; var6 < this.rows.length; ++var6) {
               boolean var8 = false;
               var1.setColor(13421772);
               var1.drawLine(1, var7 - padding, this.display.getWidth() - 2, var7 - padding);
               if (this.rows[var6] != null) {
                  for(int var9 = 0; var9 < this.rows[var6].length; ++var9) {
                     if (var6 > 0 && var6 <= var10 && var9 == 0) {
                        var8 = true;
                        int var4 = this.columnX(var6, var9, false) - AvatarRenderer.avatarWidth() / 2;
                        int var5 = var7;
                        AvatarRenderer.drawAvatar(var1, Integer.parseInt(this.rows[var6][var9]), var4, var5, 20, this.listener);
                        if (this.rows[var6][this.rows[var6].length - 1].indexOf(" X 2") != -1) {
                           if (ItemCatalog.arrowImage == null) {
                              ItemCatalog.arrowImage = UiUtils.loadImages(new int[]{19})[0];
                           }

                           var4 += AvatarRenderer.avatarWidth() - ItemCatalog.arrowImage.getWidth();
                           var4 += 3;
                           var5 += AvatarRenderer.avatarHeight() - ItemCatalog.arrowImage.getHeight();
                           var1.drawImage(ItemCatalog.arrowImage, var4, var5, 20);
                        }
                     } else {
                        var1.setColor(16777215);
                        int var2 = this.columnWeights[var6][var9] * this.display.getWidth() / 100;
                        String var3 = UiUtils.trimToWidth(this.rows[var6][var9], var1.getFont(), var2);
                        var1.drawString(var3, this.columnX(var6, var9, false), var7 + (var8 ? (AvatarRenderer.avatarHeight() - this.display.height) / 2 : 0) + 1, 17);
                     }

                     if (var9 != 0) {
                        var1.setColor(13421772);
                        var1.drawLine(this.columnX(var6, var9, true), var7 - padding, this.columnX(var6, var9, true), var7 + padding + (var8 ? AvatarRenderer.avatarHeight() : this.display.height));
                     }
                  }

                  var7 += padding * 2 + (var8 ? AvatarRenderer.avatarHeight() : this.display.height);
                  if (var6 == this.rows.length - 1) {
                     var1.setColor(13421772);
                     var1.drawLine(1, var7 - padding, this.display.getWidth() - 2, var7 - padding);
                  }
               }
            }
         }

         var1.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
      } else if (this.phase == 2 || this.phase == 3) {
         if (this.statusLines == null) {
            return;
         }

         var7 = this.display.getWidth() * 20 / 200;
         int var11 = this.display.height * (this.statusLines.length < 5 ? 5 : this.statusLines.length);
         int var12 = (this.display.getHeight() - var11) / 2;
         UiUtils.drawTiledBackground(var1, 0, var12 - this.display.height, this.display.getWidth(), var11 + this.display.height * 2, -1275068416);
         var1.setColor(16777215);

         for(int var13 = 0; var13 < this.statusLines.length; ++var13) {
            var1.drawString(this.statusLines[var13], var7, var12 + var13 * this.display.height, 20);
         }
      }

   }

   public final void notifyBalance(long var1) {
      if (!this.isOnline) {
         this.listener.setSetting(21, var1 + "");
      }

   }

   public final synchronized void onResult(String var1, String var2) {
      this.messageLines = UiUtils.wrapText("［" + var2 + "］：" + var1, GameCanvas2.getFont(), this.display.getWidth() - 10, true);
      this.messageTime = System.currentTimeMillis();
   }

   public void setPollInterval(int var1) {
      pollInterval = var1;
   }

   public final synchronized void reset(int var1) {
      this.itemCount = var1;
      this.itemIds = new long[this.itemCount];
      this.itemNames = new String[this.itemCount];
      this.itemTypes = new int[this.itemCount];
      this.itemLevels = new int[this.itemCount];
      this.itemHighlights = new int[this.itemCount];
      this.itemPrices = new long[this.itemCount];
      this.itemLocked = new boolean[this.itemCount];
      this.itemStats = new int[this.itemCount][3];
      if (var1 > 0) {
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

   private static String[] buildNames(int var0, boolean var1) {
      String[] var2 = null;
      if (var1) {
         var2 = new String[]{"本家"};

         for(int var3 = 0; var3 < var0 - 1; ++var3) {
            var2 = UiUtils.concat(var2, new String[]{"" + (char)(65 + var3)});
         }
      } else if (var0 == 2) {
         var2 = new String[]{"本家", "對家"};
      } else if (var0 == 3) {
         var2 = new String[]{"本家", "下家", "上家"};
      } else if (var0 == 4) {
         var2 = new String[]{"本家", "下家", "對家", "上家"};
      }

      return var2;
   }

   public final void onRecord(int var1, long var2, String var4, int var5, int var6, int var7, int var8, int var9) {
      if (this.active) {
         if (var7 == 0) {
            int var10;
            if (Long.parseLong(this.listener.getSetting(0)) == var2) {
               this.reset(this.itemCount);
               this.seatOffset = var1;
            }

            if ((var10 = (var1 + this.itemCount - this.seatOffset) % this.itemCount) != -1) {
               this.itemIds[var10] = var2;
               this.itemNames[var10] = var4;
               this.itemTypes[var10] = var5;
               this.itemLevels[var10] = var8;
               this.itemHighlights[var10] = var9;
               this.itemStats[var10][0] = var6;
            }
         } else if (var7 == 1) {
            int var11;
            if ((var11 = UiUtils.indexOfLong(var2, this.itemIds)) != -1) {
               this.itemIds[var11] = 0L;
               this.itemNames[var11] = null;
               this.itemTypes[var11] = 0;
               this.itemLevels[var11] = 0;
               this.itemHighlights[var11] = 0;
            }
         }

         this.display.repaint();
      }
   }

   public void updateCommands() {
      if (this.isOnline) {
         this.setButtons((String)null, -1, "返回", 2);
      }

   }

   public final boolean applyItem(int var1, long var2, long var4) {
      int var6 = UiUtils.indexOfLong(var4, this.itemIds);
      int var7 = UiUtils.indexOfLong(var2, this.itemIds);
      String var8 = null;
      switch(var1) {
      case 606:
         var8 = ItemCatalog.muteLabel;
         this.itemLocked[var6] = true;
         break;
      case 607:
         this.onResult("我是豬！我是豬！我是豬！我是豬！", this.itemNames[var6]);
         var8 = ItemCatalog.pigHeadCannonLabel;
         if (this.itemTypes[var6] > 0) {
            this.itemTypes[var6] = -this.itemTypes[var6];
         }
      }

      if (var8 != null) {
         this.display.addScrollMessage("［" + this.itemNames[var7] + "］" + "對" + "［" + this.itemNames[var6] + "］" + "使用了" + var8);
         return true;
      } else {
         return false;
      }
   }

   static {
      slotWidth = AvatarRenderer.avatarWidth() + 6;
      slotHeight = AvatarRenderer.avatarHeight() + 6;
      isMaintaining = false;
      padding = 2;
   }
}
