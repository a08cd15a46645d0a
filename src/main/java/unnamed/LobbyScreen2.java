/*
 * Runs a carousel lobby menu: the selected entry is shown in the centre, with the previous and
 * next entries in side panels and arrow sprites between them. Menu ids and labels live in static
 * parallel arrays shared by every instance. They persist until resetMenu, and addMenuItem can
 * extend them. moveSelection updates the static selectedIndex and the title label, and in mode 1
 * it reloads the three panel images; layoutItems then derives positions from those images' sizes,
 * so the constructor runs them in that order. Key actions step the selection. The left soft
 * command dispatches the selected label to an action by its text; the right one opens a two-column
 * pop-up holding the same labels plus an exit entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LobbyScreen2 extends BaseScreen implements StringCallback, Callback {

   public Image titleImage;
   public AnimatedSprite[] sprites;
   public AnimatedSprite[] buttons;
   public AnimatedSprite prevArrow;
   public AnimatedSprite nextArrow;
   public String selectedLabel;
   public int titleY;
   public int itemX;
   public int itemY;
   public int firstX;
   public int secondX;
   public int thirdX;
   public int firstBtnY;
   public int firstBtnX;
   public int secondBtnY;
   public int thirdBtnX;
   public int panelY;
   public int panelWidth;
   public int panelHeight;
   /**
    * Each row pairs a numeric menu id, parsed by addMenuItem, with the label that gets appended.
    */
   public static final String[][] labelTable = new String[][]{{"7", "\u6230\u968a\u8cfd\u5340"}, {"8", "\u6bd4\u8cfd\u6392\u884c"}};
   /**
    * Static, so the selection survives when a new screen instance is built; only resetMenu puts it
    * back to 0.
    */
   public static int selectedIndex = 0;
   /**
    * menuIds[i] belongs to menuLabels[i]; in mode 1, moveSelection turns the id into image numbers
    * and offsetIndex returns it.
    */
   public static int[] menuIds;
   public static String[] menuLabels;
   /**
    * Static and written from several places: the constructor, openRankings and openRecharge (to
    * 1), and openSettings (to 15). Layout and paint branch only on 1 or 2, so any other value
    * skips every mode-specific part.
    */
   public static int screenMode;
   /**
    * In mode 1 this is the same array as menuLabels. addMenuItem replaces menuLabels with a new
    * array, so refreshMenu is needed to point this at it again.
    */
   public String[] menuItems;

   public LobbyScreen2(GameClient client, GameCanvas2 canvas, int mode) {
      super(client, canvas);
      titleImage = null;
      sprites = null;
      buttons = null;
      prevArrow = null;
      nextArrow = null;
      menuItems = null;
      selectedLabel = null;
      screenMode = mode;
      // Both arrows share tabImage cut into four equal columns; frame 2 is the previous arrow and
      // frame 3 the next one.
      prevArrow = new AnimatedSprite();
      nextArrow = new AnimatedSprite();
      prevArrow.setImage(tabImage, 4);
      prevArrow.setFrame(2);
      nextArrow.setImage(tabImage, 4);
      nextArrow.setFrame(3);
      menuItems = null;
      if(mode == 1) {
         loadMenuLabels();
         // Mode 1 needs the title image, the shared labels and three empty sprites; moveSelection
         // fills the sprites with images.
         int[] titleImageIds = new int[] {111};
         titleImage = UiUtils.loadImages(titleImageIds)[0];
         menuItems = menuLabels;
         sprites = null;
         sprites = new AnimatedSprite[3];

         for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = new AnimatedSprite();
         }
      }

      // This must come before layoutItems. An AnimatedSprite with no image reports width and
      // height 0, so laying out first would place everything as if the sprites were empty.
      this.moveSelection(0);
      this.layoutItems();
   }

   /**
    * Builds the defaults only when the arrays are null, so entries added by addMenuItem are kept.
    * The eighth default has an empty label and id 1; dispatchMenuItem opens a MatchMenuScreen for
    * the empty label.
    */
   public static void loadMenuLabels() {
      if(menuLabels == null) {
         menuIds = new int[] {0, 2, 3, 4, 5, 6, 9, 1};
         menuLabels = new String[] {"\u904a\u6232\u5927\u5ef3", "\u7d04\u6230\u5217\u8868", "\u6211\u7684\u4fe1\u7bb1", "\u6211\u7684\u5730\u76e4", "\u500b\u4eba\u8a2d\u7f6e", "\u6211\u7684\u86d9\u53cb", "\u5145\u503c\u4e2d\u5fc3", ""};
      }

   }

   /**
    * Clears both arrays so the next loadMenuLabels rebuilds the eight defaults, and resets the
    * shared selection.
    */
   public static void resetMenu() {
      menuLabels = null;
      menuIds = null;
      selectedIndex = 0;
   }

   /**
    * Appends one id and one label by copying each array into a new one longer by one. menuIds must
    * already be loaded. An out-of-range index is ignored, and repeating an index adds a duplicate
    * entry. Example: with the eight defaults, addMenuItem(1) gives nine entries, the last with id
    * 8.
    */
   public static void addMenuItem(int tableIndex) {
      if(tableIndex >= 0 && tableIndex <= labelTable.length - 1) {
         int[] ids = new int[menuIds.length + 1];
         System.arraycopy(menuIds, 0, ids, 0, menuIds.length);
         ids[ids.length - 1] = Integer.parseInt(labelTable[tableIndex][0]);
         String[] labels = new String[menuLabels.length + 1];
         System.arraycopy(menuLabels, 0, labels, 0, menuLabels.length);
         labels[labels.length - 1] = labelTable[tableIndex][1];
         menuIds = ids;
         menuLabels = labels;
      }

   }

   /**
    * Re-points menuItems at the current shared labels; moveSelection(0) then refreshes the label
    * and images for the kept index.
    */
   public final void refreshMenu() {
      this.menuItems = menuLabels;
      this.moveSelection(0);
   }

   /**
    * Clearing active makes paint draw nothing, and the image and sprite references are dropped.
    */
   public final void release() {
      active = false;
      titleImage = null;
      sprites = null;
      buttons = null;
      prevArrow = null;
      nextArrow = null;
      menuItems = null;
      selectedLabel = null;
   }

   /**
    * Computes every drawing position once; paint only reads these fields. The side panels are
    * drawn from x = -6 and x = width - panelWidth + 6, so the visible width of each panel is
    * panelWidth - 6.
    */
   private void layoutItems() {
      int totalHeight = 0;
      if(screenMode == 1) {
         // Mode 1 stacks the centre sprite and the side sprites with overlaps. The height is h1 +
         // h0 + 2/5·h0 - 3/8·h0 - 3/10·h0, each term rounded down separately. Example: h1 = 60, h0
         // = 40 gives 60 + 40 + 16 - 15 - 12 = 89.
         totalHeight = sprites[1].getHeight() + sprites[0].getHeight() + sprites[0].getHeight() * 2 / 5 - sprites[0].getHeight() * 3 / 8 - sprites[0].getHeight() * 3 / 10;
         // Centres that stack above the soft-button bar, then moves down by the title image's
         // height plus one pixel.
         this.titleY = (display.getHeight() - totalHeight - buttonHeight) / 2 + titleImage.getHeight() + 1;
         this.itemX = (display.getWidth() - sprites[1].getWidth()) / 2;
         // Side items start 3/8 of a side sprite's height above the bottom of the centre sprite,
         // so they overlap it.
         this.itemY = this.titleY + sprites[1].getHeight() - sprites[0].getHeight() * 3 / 8;
         this.panelY = this.itemY + sprites[0].getHeight() - sprites[0].getHeight() * 3 / 10;
         this.panelWidth = display.getWidth() * 2 / 5 + 18;
         this.panelHeight = sprites[0].getHeight() * 1 / 4 + display.height;
         // Centres the side sprite in the left panel's visible width minus a further 6 pixels.
         this.firstX = (this.panelWidth - 12 - sprites[0].getWidth()) / 2;
      } else if(screenMode == 2) {
         this.panelHeight = buttons[1].getHeight() + 6;
         this.titleY = (display.getHeight() - buttonHeight - sprites[0].getHeight()) / 2;
         this.itemX = (display.getWidth() - sprites[0].getWidth() - buttons[0].getWidth()) / 2;
         this.panelY = this.titleY + buttons[0].getHeight();
         this.panelWidth = display.getWidth() * 2 / 5 + 12;
         this.itemY = this.panelY + (this.panelHeight - sprites[1].getHeight()) / 2;
         this.firstX = (this.panelWidth - 6 - sprites[1].getWidth() - buttons[1].getWidth()) / 2;
         this.firstBtnX = this.itemX + sprites[0].getWidth();
         this.firstBtnY = (display.getHeight() - buttonHeight - buttons[0].getHeight()) / 2;
         this.secondX = this.firstX + sprites[1].getWidth();
         this.thirdBtnX = display.getWidth() - this.panelWidth + 6 + this.firstX + sprites[1].getWidth();
         this.secondBtnY = this.panelY + 3;
      }

      // The right item sits 15 pixels into the right panel, whose left edge is width - panelWidth
      // + 6, plus the same inset used on the left.
      this.thirdX = display.getWidth() - this.panelWidth + 15 + this.firstX;
      // prevArrow ends 2 pixels before the left panel's visible right edge (panelWidth - 6);
      // nextArrow starts 3 pixels inside the right panel. Both are centred vertically using
      // prevArrow's height; the arrows share one image and frame size.
      this.prevArrow.setPosition(this.panelWidth - 6 - this.prevArrow.getWidth() - 2, this.panelY + (this.panelHeight - this.prevArrow.getHeight()) / 2);
      this.nextArrow.setPosition(display.getWidth() - this.panelWidth + 6 + 3, this.panelY + (this.panelHeight - this.prevArrow.getHeight()) / 2);
   }

   /**
    * Wraps index + offset into range. Adding the length first keeps the sum non-negative, for
    * example (0 + 8 - 1) % 8 = 7. Mode 1 returns the menu id at that position; other modes return
    * the position itself. Any exception returns index unchanged.
    */
   private int offsetIndex(int index, int offset) {
      try {
         return screenMode == 1?menuIds[(index + menuIds.length + offset) % menuIds.length]:(index + menuItems.length + offset) % menuItems.length;
      } catch (Exception e) {
         return index;
      }
   }

   /**
    * Draws only while active with both menu arrays loaded. The order is background, title bar with
    * the selected label, centre item, left panel with the previous item, right panel with the next
    * item, arrows, the base screen, and the pop-up menu last so it covers the rest.
    */
   public final void paint(Graphics graphics) {
      if(active && menuIds != null && menuLabels != null) {
         // Any exception stops the frame partway through; nothing is rethrown.
         try {
            display.drawBackground(graphics);
            int arc = display.height * 2 / 3;
            int titleWidth = display.getWidth() - buttonWidth * 2;
            int titleHeight = GameCanvas2.getLargeFont().getHeight() + 8;
            int top = 5;
            if(this.selectedLabel != null) {
               UiUtils.drawButton(graphics, (display.getWidth() - titleWidth) / 2, top, titleWidth, titleHeight, GameCanvas2.getColor(2)[0], GameCanvas2.getColor(2)[1], GameCanvas2.getColor(2)[2], arc, GameCanvas2.getColor(2)[3], null, -1);
               graphics.setFont(GameCanvas2.getLargeFont());
               graphics.setColor(GameCanvas2.getColor(2)[5]);
               // Anchor 17 is HCENTER|TOP, so the label is centred on the screen's midline.
               graphics.drawString(this.selectedLabel, display.getWidth() / 2, 10, 17);
               if(screenMode == 1) {
                  graphics.drawImage(this.titleImage, display.getWidth() / 2, top + titleHeight, 17);
               }

               graphics.setFont(GameCanvas2.getFont());
            }

            if(screenMode == 1) {
               this.sprites[1].setPosition(this.itemX, this.titleY);
               this.sprites[1].paint(graphics);
            } else if(screenMode == 2) {
               UiUtils.drawButton(graphics, (display.getWidth() - titleWidth) / 2, (display.getHeight() - buttonHeight - titleHeight) / 2, titleWidth, titleHeight, GameCanvas2.getColor(2)[0], GameCanvas2.getColor(2)[1], GameCanvas2.getColor(2)[2], arc, GameCanvas2.getColor(2)[3], null, -1);
               this.buttons[0].setPosition(this.firstBtnX, this.firstBtnY);
               this.buttons[0].paint(graphics);
               this.sprites[0].setPosition(this.itemX, this.titleY);
               this.sprites[0].setFrame(this.offsetIndex(selectedIndex, 0));
               this.sprites[0].paint(graphics);
            }

            top = this.panelY;
            UiUtils.drawButton(graphics, -6, top, this.panelWidth, this.panelHeight, GameCanvas2.getColor(2)[0], GameCanvas2.getColor(2)[1], GameCanvas2.getColor(2)[2], arc, GameCanvas2.getColor(2)[3], null, -1);
            if(screenMode == 1) {
               this.sprites[0].setPosition(this.firstX, this.itemY);
               this.sprites[0].paint(graphics);
               graphics.setColor(0);
               // Anchor 33 is HCENTER|BOTTOM, so the previous item's label sits under its sprite,
               // one pixel above the panel's bottom edge.
               graphics.drawString(menuLabels[this.nextIndex(selectedIndex, -1)], this.sprites[0].getX() + this.sprites[0].getWidth() / 2, top + this.panelHeight - 1, 33);
            } else if(screenMode == 2) {
               // Mode 2 reuses sprites[1] for both side panels. Each use sets its position and
               // frame just before painting, so one sprite draws two different frames in a single
               // paint.
               this.sprites[1].setPosition(this.firstX, this.itemY);
               this.sprites[1].setFrame(this.offsetIndex(selectedIndex, -1));
               this.sprites[1].paint(graphics);
               this.buttons[1].setPosition(this.secondX, this.secondBtnY);
               this.buttons[1].setFrame(0);
               this.buttons[1].paint(graphics);
            }

            UiUtils.drawButton(graphics, display.getWidth() - this.panelWidth + 6, top, this.panelWidth, this.panelHeight, GameCanvas2.getColor(2)[0], GameCanvas2.getColor(2)[1], GameCanvas2.getColor(2)[2], arc, GameCanvas2.getColor(2)[3], null, -1);
            if(screenMode == 1) {
               this.sprites[2].setPosition(this.thirdX, this.itemY);
               this.sprites[2].paint(graphics);
               graphics.setColor(0);
               graphics.drawString(menuLabels[this.nextIndex(selectedIndex, 1)], this.sprites[2].getX() + this.sprites[2].getWidth() / 2, top + this.panelHeight - 1, 33);
            } else if(screenMode == 2) {
               this.sprites[1].setPosition(this.thirdX, this.itemY);
               this.sprites[1].setFrame(this.offsetIndex(selectedIndex, 1));
               this.sprites[1].paint(graphics);
               this.buttons[1].setPosition(this.thirdBtnX, this.secondBtnY);
               this.buttons[1].setFrame(0);
               this.buttons[1].paint(graphics);
            }

            this.prevArrow.paint(graphics);
            this.nextArrow.paint(graphics);
            super.paint(graphics);
            if(super.menu != null) {
               super.menu.paint(graphics);
            }
         } catch (Exception e) {
            // painting errors are ignored
         }

      }
   }

   public final void onEnter() {}

   /**
    * The base class gets the key first. Actions 2 and 6 step back, 5 and 1 step forward, and any
    * other action returns false so it stays unhandled.
    */
   public final boolean handleKey(int keyCode, int action) {
      if(super.handleKey(keyCode, action)) {
         return true;
      } else {
         if(action == 2) {
            this.moveSelection(-1);
         } else if(action == 5) {
            this.moveSelection(1);
         } else if(action == 6) {
            this.moveSelection(-1);
         } else {
            if(action != 1) {
               return false;
            }

            this.moveSelection(1);
         }

         return true;
      }
   }

   /**
    * Wraps by one step only: below 0 goes to the last item and past the end goes to 0. A larger
    * step therefore lands on the first or last item rather than wrapping by the remainder.
    * Example: with 8 items, nextIndex(0, -1) gives 7.
    */
   private int nextIndex(int index, int delta) {
      int result;
      if((result = index + delta) < 0) {
         result = this.menuItems.length - 1;
      }

      if(result > this.menuItems.length - 1) {
         result = 0;
      }

      return result;
   }

   /**
    * In mode 1, loads images for the previous, selected and next entries from two number bases
    * plus the entry's id. Example with the defaults at index 0: previous id 1 gives 60, current id
    * 0 gives 47, next id 2 gives 61. Each setImage with one column makes the whole image a single
    * frame.
    */
   private void moveSelection(int delta) {
      selectedIndex = this.nextIndex(selectedIndex, delta);
      this.selectedLabel = this.menuItems[selectedIndex];
      if(screenMode == 1) {
         Image[] images = UiUtils.loadImages(new int[] {59 + menuIds[this.nextIndex(selectedIndex, -1)], 47 + menuIds[selectedIndex], 59 + menuIds[this.nextIndex(selectedIndex, 1)]});
         this.sprites[0].setImage(images[0], 1);
         this.sprites[1].setImage(images[1], 1);
         this.sprites[2].setImage(images[2], 1);
      }

      display.repaint();
   }

   private void openMailbox() {
      display.showLoading("\u6b63\u5728\u9032\u5165\u6211\u7684\u4fe1\u7bb1...");
      // Shows a loading message, then sends a heartbeat through the listener.
      super.listener.sendHeartbeat();
   }

   private void openWorldMap() {
      PetScreen screen = super.listener.getRankScreen();
      screen.handleRightSoftKey();
      display.setWindow(screen);
   }

   private void openSettings() {
      super.listener.getOptionScreen().handleRightSoftKey();
      display.setWindow(super.listener.getOptionScreen());
      // screenMode is static, so later layout and paint in any LobbyScreen2 see 15 until another
      // path sets it again.
      screenMode = 15;
   }

   private void openFriends() {
      display.showLoading("\u6b63\u5728\u8b80\u53d6\u7dda\u4e0a\u597d\u53cb...");
      // Setting 0 is parsed as a long; a null or non-numeric value throws NumberFormatException
      // out of this method.
      super.listener.sendScore(Long.parseLong(super.listener.getSetting(0)), 1, 99L);
   }

   private void openRankings() {
      screenMode = 1;
      display.setWindow(super.listener.getRankingsPanel());
   }

   /**
    * Queues a fixed notice message through the display.
    */
   private void showBetaNotice() {
      display.enqueueNotice(null, "\u60a8\u7684\u904a\u6232\u7248\u672c\u66ab\u4e0d\u652f\u63f4\u6b64\u529f\u80fd\uff01\n\u8a73\u60c5\u8acb\u767b\u9304wap.portal.example\u67e5\u770b\uff01");
   }

   /**
    * The left command acts on the selected entry. The right one opens a pop-up listing every entry
    * plus the exit label.
    */
   public final void onResult(String command) {
      if(command.equals(super.leftText)) {
         this.dispatchMenuItem(this.menuItems[selectedIndex]);
      } else if(command.equals(super.rightText)) {
         String[] items = new String[this.menuItems.length + 1];
         System.arraycopy(this.menuItems, 0, items, 0, this.menuItems.length);
         items[items.length - 1] = "\u9000\u51fa\u904a\u6232";
         super.menu.setItems(items, null);
         super.menu.multiColumn = true;
         super.menu.visible = true;
         // Right-aligns two columns above the soft-button bar. Rows are items rounded up by half:
         // 9 items give (9 + 2 - 1) / 2 = 5 rows, so y = height - buttonHeight - 5·(itemHeight -
         // 1) - 1.
         super.menu.setPosition(display.getWidth() - super.menu.columnWidth * 2 + 1, display.getHeight() - buttonHeight - (items.length + 2 - 1) / 2 * (super.menu.itemHeight - 1) - 1);
         super.menu.show();
      }

   }

   /**
    * Pop-up callback; index is ignored and the action is chosen by the label text alone.
    */
   public final void handle(String label, int index) {
      this.dispatchMenuItem(label);
   }

   /**
    * Matches on exact label text, so the strings in menuLabels, labelTable and the exit entry must
    * equal these literals. An unmatched label sets confirm and back buttons instead, and every
    * path ends with a repaint.
    */
   private void dispatchMenuItem(String label) {
      if(label.equals("\u904a\u6232\u5927\u5ef3")) {
         this.enterGame(false);
      } else if(label.equals("\u7d04\u6230\u5217\u8868")) {
         this.openBattleList();
      } else if(label.equals("\u6211\u7684\u4fe1\u7bb1")) {
         this.openMailbox();
      } else if(label.equals("\u6211\u7684\u5730\u76e4")) {
         this.openWorldMap();
      } else if(label.equals("\u500b\u4eba\u8a2d\u7f6e")) {
         this.openSettings();
      } else if(label.equals("\u6211\u7684\u86d9\u53cb")) {
         this.openFriends();
      } else if(label.equals("\u5145\u503c\u4e2d\u5fc3")) {
         this.openRecharge();
      } else if(label.equals("")) {
         display.setWindow(new MatchMenuScreen(super.listener, display, ""));
      } else if(label.equals("\u6230\u968a\u8cfd\u5340")) {
         this.showBetaNotice();
      } else if(label.equals("\u6bd4\u8cfd\u6392\u884c")) {
         this.openRankings();
      } else if(label.equals("\u793e\u5340\u5546\u5e97")) {
         display.openShop();
      } else if(label.equals("\u9000\u51fa\u904a\u6232")) {
         // The exit entry switches the game canvas to the listener's game menu.
         super.listener.gameCanvas.setWindow(super.listener.getGameMenu());
      } else {
         this.setButtons("confirm", 0, "back", 4);
      }

      display.repaint();
   }

   /**
    * Setting 14 becomes "3" or "0". The only caller in this class passes false. Setting 12
    * receives the game id as text before the zone list is requested.
    */
   private void enterGame(boolean alternateMode) {
      if(alternateMode) {
         super.listener.setSetting(14, "3");
      } else {
         super.listener.setSetting(14, "0");
      }

      super.listener.needsRefresh = false;
      super.listener.setSetting(12, GameClient.getGameId(0) + "");
      super.listener.requestZoneList(0, "");
   }

   private void openBattleList() {
      // Marks the friend screen as in battle and sets its region to the game id before requesting
      // data of kind 12.
      super.listener.getFriendScreen().inBattle = true;
      super.listener.getFriendScreen().regionIndex = GameClient.getGameId(0);
      super.listener.getFriendScreen().requestData(12);
   }

   private void openRecharge() {
      screenMode = 1;
      RechargeScreen screen = super.listener.getScreenForType(0);
      screen.clearReturnTarget();
      // With no user items yet, user info is requested, but only if setting 48 holds more than 7
      // characters; otherwise a two-button dialog is queued. A screen that already has items is
      // shown directly.
      if(screen.userItemCount == 0) {
         String phoneNumber;
         if((phoneNumber = super.listener.getSetting(48)) != null && phoneNumber.length() > 7) {
            display.showLoading("\u7372\u53d6\u5145\u503c\u63a5\u5165\u8cc7\u8a0a...");
            super.listener.requestUserInfo(phoneNumber, 0, 0);
         } else {
            display.enqueueDialog(null, "\u7121\u624b\u6a5f\u865f\u78bc\uff0c\u7121\u6cd5\u5145\u503c", 10, "\u78ba\u5b9a", 0, "\u53d6\u6d88", 1);
         }
      } else {
         display.setWindow(screen);
      }

   }
}
