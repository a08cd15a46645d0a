/*
 * Drives a multi-state recharge and membership screen whose integer state picks what is shown,
 * painted and done on each key. configure loads parallel per-item arrays and opens either a
 * selectable option list (mode 0, state 20) or a left/right amount picker (state 21).
 * handleConfirm and handleBack move between sibling screens taken from the listener by state
 * number, start network requests, or return to a saved return target. showMessage lays out header
 * lines, reserved blank rows and body lines, and drawMessagePage paints custom content into those
 * reserved rows. A numeric form collects card details, and commandAction checks and submits them.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class RechargeScreen extends MenuPanel implements StringCallback, Callback, CommandListener {

   private Image bannerImage;
   /**
    * Record rows for the state-31 history table, set through setRecordRows; null until then.
    */
   private String[][] tableData = (String[][]) null;
   /**
    * Count of leading itemNames entries listed as purchasable; list indices at and after it map to
    * the three extra options added in configure.
    */
   public int userItemCount;
   private int[] itemIds;
   private String[] itemNames;
   /**
    * Per-item flags; when set, confirming the item in state 20 opens that item's own screen
    * instead of starting the purchase directly.
    */
   private boolean[] pendingFlags;
   /**
    * Per-item kind read in handleConfirm: 1 starts an SMS task, 2 an HTTP post, 3 opens the card
    * form flow, 4 opens a charge prompt.
    */
   private int[] itemTypes;
   private String[] itemUrls;
   private String[] itemParams;
   private String[] itemLabels;
   private int[] itemAmounts;
   private String[] itemDescriptions;
   /**
    * Index of the type-4 item picked in state 20; state 34 reads it from the screen returned for
    * type 0, so it must be recorded on that screen.
    */
   private int chargeItemIndex;
   public int rechargeMode;
   /**
    * Selected amount in states 21 and 32; wraps at both ends in handleKey and is reset to 0 after
    * a state-21 confirm.
    */
   private int currentIndex = 0;
   /**
    * Return target pair; when returnDisplayable is null, back and finish actions fall back to the
    * type-0 screen.
    */
   private Displayable returnDisplayable;
   private BaseScreen returnScreen;
   /**
    * Number of wrapped header lines; reserved option rows start at this item index.
    */
   private int messageLineCount;
   /**
    * Number of blank rows reserved after the header for custom drawing; 0 disables that drawing.
    */
   private int optionCount;
   private AnimatedSprite leftCursor;
   private AnimatedSprite rightCursor;
   /**
    * Built once in state 23 and reused as the separator row in the membership text.
    */
   private String dashLine = "";
   private Form form;
   private TextField accountField = null;
   private TextField serialField = null;
   private TextField passwordField = null;


   public RechargeScreen(GameClient client, GameCanvas2 canvas, String title) {
      super(client, canvas, title);
      // Points the inherited sink at this screen itself.
      this.sink = this;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Type 4 is the OK command type, which the recharge command in buildRechargeForm uses; any
      // other command, such as the back command, just restores the canvas.
      if(command.getCommandType() == 4) {
         String account;
         // Fields are checked in order account, serial, password, and only the first empty one
         // gets a 3-second error alert, so the user fixes them one at a time.
         if ((account = this.accountField.getString()) != null && account.length() > 0) {
            String serial;
            if((serial = this.serialField.getString()) != null && serial.length() > 0) {
               String password;
               if ((password = this.passwordField.getString()) != null && password.length() > 0) {
                  // The canvas is shown again before the loading indicator so the indicator is
                  // visible while the request runs.
                  this.listener.display.setCurrent(this.display);
                  this.listener.gameCanvas.showLoading("正在話費卡充值...");
                  // The selected amount name is passed in two argument positions.
                  this.listener.sendBytes(account, this.itemNames[this.currentIndex], serial, password, this.itemNames[this.currentIndex]);
               } else {
                  Alert alert;
                  (alert = new Alert("輸入錯誤")).setString("您的神州行卡密碼輸入有誤！");
                  alert.setType(AlertType.ERROR);
                  alert.setTimeout(3000);
                  this.listener.display.setCurrent(alert);
               }
            } else {
               Alert alert;
               (alert = new Alert("輸入錯誤")).setString("您的神州行卡序列號輸入有誤！");
               alert.setType(AlertType.ERROR);
               alert.setTimeout(3000);
               this.listener.display.setCurrent(alert);
            }
         } else {
            Alert alert;
            (alert = new Alert("輸入錯誤")).setString("您的蛙號輸入有誤！");
            alert.setType(AlertType.ERROR);
            alert.setTimeout(3000);
            this.listener.display.setCurrent(alert);
         }
      } else {
         this.listener.display.setCurrent(this.display);
      }

   }

   public final void configure(int mode, int userItemCount, int[] itemIds, String[] itemNames, boolean[] pendingFlags, int[] itemTypes, String[] itemUrls, String[] itemParams, String[] itemLabels, String[] itemExtras, int[] itemAmounts, String[] itemDescriptions) {
      this.rechargeMode = mode;
      this.userItemCount = userItemCount;
      this.itemIds = itemIds;
      this.itemNames = itemNames;
      this.pendingFlags = pendingFlags;
      this.itemTypes = itemTypes;
      this.itemUrls = itemUrls;
      this.itemParams = itemParams;
      this.itemLabels = itemLabels;
      this.itemAmounts = itemAmounts;
      this.itemDescriptions = itemDescriptions;
      // Mode 0 builds the option list; any other mode builds the amount picker.
      if(mode == 0) {
         this.state = 20;
         // The banner image is loaded only once and kept for later calls.
         if(this.bannerImage == null) {
            this.bannerImage = UiUtils.loadImages(new int[]{34})[0];
         }

         this.setTextAndFrame("充值中心", 13);
         // The prompt includes the current balance from setting 21, wrapped to the text width.
         String[] promptLines = UiUtils.wrapText("我目前擁有" + this.listener.getSetting(21) + "蛙幣，請選擇購買蛙幣數量：", GameCanvas2.getFont(), this.textWidth, false);
         String[] vipOptions = new String[]{"申請VIP", "取消VIP", "蛙幣帳戶查詢"};
         // The option list is the first userItemCount names followed by three fixed entries; e.g.
         // with 4 items the fixed entries sit at indices 4, 5 and 6, matching the userItemCount +
         // 0..2 checks in handleConfirm.
         String[] options = new String[userItemCount + vipOptions.length];
         System.arraycopy(this.itemNames, 0, options, 0, userItemCount);
         System.arraycopy(vipOptions, 0, options, userItemCount, vipOptions.length);
         this.setIndexedItems(this.bannerImage, 2, 0, 1, promptLines, options);
      } else {
         this.state = 21;
         this.currentIndex = 0;
         String description = this.itemDescriptions[this.currentIndex];
         // The extra hint is appended only when item 0 is type 1, and only to this first
         // description; changing the amount in handleKey shows the plain description.
         if(itemTypes[0] == 1) {
            description = description + "\n提示：索愛用戶在發送短信點播提示頁面選擇否，可能導致下次無法短信點播，如要重啟短信點播，請在本遊戲程式屬性中重設或關機重啟遊戲。";
         }

         // One reserved row holds the selected amount drawn by drawMessagePage.
         this.showMessage("左右按鍵選擇您想要的金額", description, 1);
      }

      this.setButtons("確定", 0, "返回", 2);
      this.display.setWindow(this);
   }

   /**
    * Stores history rows, then rebuilds the current state's layout so row count and paging reflect
    * them.
    */
   public final void setRecordRows(String[][] tableData) {
      this.tableData = tableData;
      this.showState();
   }

   public final void showState() {
      // Buttons are reset first, so each state starts with the same confirm and back labels.
      this.setButtons("確定", 0, "返回", 2);
      RechargeScreen target;
      String header;
      String body;
      int optionLines;
      switch(this.state) {
      case 22:
         this.setHeaderText("  您的充值已經提交，後臺正在處理，蛙幣到帳後會將有滾動消息提示（金額大於2元的充值會分多條2元的充值消息提示），充值不成功或者超過日充值上限部分將不扣費，有疑問請電：\n852-55500001\n852-55500002");
         return;
      case 23:
         // The dash line is built on first use: width grows by one dash per step while it still
         // fits, e.g. dash width 6 and textWidth 100 gives 16 dashes, since the 17th would reach
         // 102.
         if(this.dashLine.length() == 0) {
            int width = 0;

            while((width += GameCanvas2.getFont().charWidth('-')) <= this.textWidth) {
               this.dashLine = this.dashLine + '-';
            }
         }

         this.showVipInfo();
         return;
      case 24:
         this.setHeaderText("  取消VIP後，從下個月開始，您將失去一切專屬VIP的特權，\n*消息箱縮為20條\n*好友數量縮為10個\n*高級群降為普通群\n*購物和抽水無優惠\n............\n您確定取消VIP嗎？");
         return;
      case 25:
         this.setHeaderText("  恭喜您正式成為蛙園VIP會員，盡情享受您的VIP特權吧，有任何疑問歡迎致電852-55500001 852-55500002，小青將竭誠為您服務！");
         return;
      case 26:
         this.setHeaderText("  您已成功取消VIP功能，有任何疑問歡迎致電852-55500001 852-55500002，小青將竭誠為您服務！");
         return;
      // States 30 and 31 fall through to the shared showMessage call at the end with their chosen
      // header, body and reserved row count.
      case 30:
         target = this;
         header = "您的蛙幣帳戶當前金額為：";
         body = "左鍵查看最近5筆主充值明細，右鍵返回。";
         optionLines = 2;
         break;
      case 31:
         this.setText("充值明細");
         // A table with more than one row reserves one blank row per table row so the drawn table
         // has room and paging; otherwise no rows are reserved and only the empty-history text is
         // shown.
         if(this.tableData != null && this.tableData.length > 1) {
            target = this;
            header = null;
            body = "系統只提供最近5筆充值明細查詢\n有疑問請致電852-55500001\n852-55500002";
            optionLines = this.tableData.length;
         } else {
            target = this;
            header = null;
            body = "最近無充值明細記錄！";
            optionLines = 0;
         }
         break;
      case 32:
         // State 32 only resets the selection; its content comes from the showMessage call made on
         // it in handleConfirm.
         this.currentIndex = 0;
         return;
      case 33:
         this.setHeaderText("  您的充值申請已經提交，後臺正在處理，充值成功後蛙幣會在幾分鐘後到帳，蛙幣到帳後會將有滾動消息提示， \n有疑問請電：\n852-55500001\n852-55500002");
         return;
      default:
         return;
      }

      target.showMessage(header, body, optionLines);
   }

   /**
    * Builds three titled sections, each as title, dash line, then wrapped text. E.g. with 3 intro,
    * 19 perk and 4 fee lines, items has 32 entries and titles sit at 0, 5 and 24.
    */
   private void showVipInfo() {
      String[] introLines = UiUtils.wrapText("購物8折，超大消息箱，超多好友數量，優先速配代打，兌換實物特權，昵稱飄紅顯示等十幾項高級功能和特權，只有蛙園VIP才能享受.\n是否立即申請成為VIP?", GameCanvas2.getFont(), this.textWidth - 2, false);
      String[] perkLines = UiUtils.wrapText("*社區購物全場8折\n*遊戲競猜抽水更低\n*超大個人消息箱\n*超大個人衣櫃\n*超多好友數量\n*可建立高級群\n*可建立超大幫會\n*昵稱飄紅顯示\n*享受更大額度貸款\n*速配優先特權\n*寵物代打優先特權\n*觀戰遊戲特權\n*兌換實物獎品特權\n*購買限量物品道具特權\n*購買特色頭像服飾特權\n*領養高級寵物特權\n*遊戲獎勵任務特權\n*客服優先回應特權\n*更多特權不斷增加中...", GameCanvas2.getFont(), this.textWidth - 2, false);
      String[] feeLines = UiUtils.wrapText("VIP每月需要繳納8000蛙幣會員費，申請成功後立即享受VIP各項特權.如需取消VIP，請在主功能表-獲取蛙幣-取消VIP欄目中操作.", GameCanvas2.getFont(), this.textWidth - 2, false);
      // three sections, each preceded by a title line and a dash separator line
      this.items = new String[introLines.length + perkLines.length + feeLines.length + 6];
      this.items[0] = "申請VIP";
      this.items[1] = this.dashLine;
      this.items[introLines.length + 2] = "VIP特權一覽";
      this.items[introLines.length + 3] = this.dashLine;
      this.items[introLines.length + perkLines.length + 4] = "VIP資費說明";
      this.items[introLines.length + perkLines.length + 5] = this.dashLine;
      System.arraycopy(introLines, 0, this.items, 2, introLines.length);
      System.arraycopy(perkLines, 0, this.items, introLines.length + 4, perkLines.length);
      System.arraycopy(feeLines, 0, this.items, introLines.length + perkLines.length + 6, feeLines.length);
      this.setItems(this.items);
      // The highlight and colour arrays are sized after setItems so they match the final item
      // count; only the three titles are highlighted.
      this.highlighted = new boolean[this.getItemCount()];
      this.itemColors = new int[this.getItemCount()];
      this.highlighted[0] = true;
      this.highlighted[introLines.length + 2] = true;
      this.highlighted[introLines.length + perkLines.length + 4] = true;
      this.hasItems = false;
   }

   public final boolean handleKey(int key, int gameAction) {
      // The base handler gets the key first; only keys it does not consume reach the amount
      // cycling below.
      if(super.handleKey(key, gameAction)) {
         return true;
      } else {
         // Cycling applies only to the two amount-picker states, where itemNames holds the
         // amounts.
         if(this.state == 21 || this.state == 32) {
            // left/right cycle through the available amounts
            int previousIndex = this.currentIndex;
            // Game action 5 is RIGHT and 2 is LEFT; e.g. with 3 amounts, RIGHT from index 2 wraps
            // to 0 and LEFT from 0 wraps to 2.
            if(gameAction == 5) {
               ++this.currentIndex;
               if(this.currentIndex >= this.itemNames.length) {
                  this.currentIndex = 0;
               }
            } else if(gameAction == 2) {
               --this.currentIndex;
               if(this.currentIndex < 0) {
                  this.currentIndex = this.itemNames.length - 1;
               }
            }

            // State 21 rebuilds its description for the new amount; state 32 keeps its text and
            // only redraws the label.
            if(this.state == 21 && previousIndex != this.currentIndex) {
               this.showMessage("左右按鍵選擇您想要的金額", this.itemDescriptions[this.currentIndex], 1);
            }

            if(previousIndex != this.currentIndex) {
               this.display.repaint();
            }
         }

         // The key is handed to the base handler again, and that result is returned.
         return super.handleKey(key, gameAction);
      }
   }

   public final void onResult(String label) {
      // The activated button is told apart by comparing its label with the current left and right
      // button texts.
      if(label.equals(this.leftText)) {
         this.handleConfirm();
      } else if(label.equals(this.rightText)) {
         this.handleBack();
      }

   }

   private void handleConfirm() {
      RechargeScreen next;
      HttpTask task;
      switch(this.state) {
      case 20:
         int selected;
         // Indices past the purchasable items select the three extra entries added in configure,
         // in the same order.
         if((selected = this.selectedIndex) == this.userItemCount) {
            (next = this.listener.getListScreen(23)).clearReturnTarget();
            next.setText(this.getSelectedItem());
            // The return target is passed on only to the membership and balance screens, so their
            // back action can return to the original caller.
            if(this.returnScreen != null) {
               next.setReturnTarget(this.returnDisplayable, this.returnScreen);
            }

            this.display.setWindow(next);
         } else if(selected == this.userItemCount + 1) {
            (next = this.listener.getListScreen(24)).clearReturnTarget();
            next.setText(this.getSelectedItem());
            this.display.setWindow(next);
         } else if(selected == this.userItemCount + 2) {
            (next = this.listener.getListScreen(30)).clearReturnTarget();
            next.setText(this.getSelectedItem());
            if(this.returnScreen != null) {
               next.setReturnTarget(this.returnDisplayable, this.returnScreen);
            }

            this.display.showLoading("正在蛙幣帳戶查詢...");
            long account = Long.parseLong(this.listener.getSetting(0));
            // The account number comes from setting 0 and must parse as a long, or parseLong
            // throws.
            this.listener.sendItemTrade(account, 4, 0);
         } else {
            switch(this.itemTypes[selected]) {
            case 1:
               // For a flagged item, if its own screen has no items loaded yet, item info is
               // requested and the screen is not shown yet; otherwise the break reaches setWindow
               // below.
               if(this.pendingFlags[selected]) {
                  (next = this.listener.getScreenForType(this.itemIds[selected])).setText(this.getSelectedItem());
                  if(next.userItemCount == 0) {
                     this.display.showLoading("獲取充值接入資訊...");
                     this.listener.requestUserInfo(null, 0, this.itemIds[selected]);
                     return;
                  }

                  break;
               }

               next = this.listener.getListScreen(22);
               next.setText(this.getSelectedItem());
               this.display.setWindow(next);
               (task = new HttpTask(this.listener)).startSms(this.itemUrls[selected], this.itemLabels[selected], this.itemAmounts[selected]);
               return;
            case 2:
               if(this.pendingFlags[selected]) {
                  if((next = this.listener.getScreenForType(this.itemIds[selected])).userItemCount == 0) {
                     next.setText(this.getSelectedItem());
                     this.display.showLoading("獲取充值接入資訊...");
                     this.listener.requestUserInfo(null, 0, this.itemIds[selected]);
                     return;
                  }

                  break;
               }

               next = this.listener.getListScreen(22);
               next.setText(this.getSelectedItem());
               this.display.setWindow(next);
               (task = new HttpTask(this.listener)).startPost(this.itemUrls[selected], this.itemParams[selected], false, null, this.rechargeMode, this.itemIds[selected], null);
               this.display.taskQueue.addElement(task);
               return;
            case 3:
               (next = this.listener.getListScreen(32)).setText(this.getSelectedItem());
               next.showMessage("請選擇正確的話費卡面額：", this.itemDescriptions[selected], 1);
               // The card item's URL field holds comma-separated amounts, which become the
               // state-32 picker's choices.
               next.itemNames = UiUtils.split(this.itemUrls[selected], ",");
               break;
            case 4:
               (next = this.listener.getListScreen(34)).clearReturnTarget();
               // The index is stored on this screen, which state 34 later reads back through
               // getScreenForType(0).
               this.chargeItemIndex = this.selectedIndex;
               next.setText("付費提示");
               next.setHeaderText(this.itemDescriptions[this.chargeItemIndex]);
               break;
            default:
               return;
            }

            this.display.setWindow(next);
         }
         break;
      case 21:
         switch(this.itemTypes[this.currentIndex]) {
         case 1:
            (next = this.listener.getListScreen(22)).setText(this.text);
            this.display.setWindow(next);
            (task = new HttpTask(this.listener)).startSms(this.itemUrls[this.currentIndex], this.itemLabels[this.currentIndex], this.itemAmounts[this.currentIndex]);
            break;
         case 2:
            // More than 10 queued tasks blocks another submission with a warning dialog instead of
            // sending.
            if(this.display.taskQueue.size() > 10) {
               this.display.enqueueDialog("警告", "您连续提交充值次数太多，请稍后再试！", (byte)10, "確定", (byte)0, (String)null, -1);
            } else {
               this.display.showLoading("正在提交充值信息...");
               this.listener.sendIntPair(this.rechargeMode, this.itemIds[this.currentIndex]);
            }
         }

         // The picker goes back to the first amount after any confirm in this state.
         this.currentIndex = 0;
         break;
      case 22:
      case 33:
         this.display.setWindow(this.listener.getScreenForType(0));
         return;
      case 23:
         // A balance below 4000 in setting 21 blocks registration and leads to the type-0 purchase
         // screen instead.
         if(Long.parseLong(this.listener.getSetting(21)) < 4000L) {
            next = this.listener.getScreenForType(0);
            if(this.returnScreen != null) {
               next.setReturnTarget(this.returnDisplayable, this.returnScreen);
            }

            if(next.userItemCount == 0) {
               String accessUrl;
               // Info is requested only when the access URL from setting 48 is longer than 7
               // characters; otherwise nothing is shown here except the dialog below.
               if((accessUrl = this.listener.getSetting(48)) != null && accessUrl.length() > 7) {
                  this.display.showLoading("獲取充值接入資訊...");
                  this.listener.requestUserInfo(accessUrl, 0, 0);
               }
            } else {
               this.display.setWindow(next);
               next.selectedIndex = 0;
            }

            // The dialog is queued in both cases, on top of whichever screen is current.
            this.display.enqueueDialog((String)null, "您当前蛙币不足，无法进行此操作，是否立即获取蛙币？", (byte)10, "確定", (byte)0, "取消", 1);
            return;
         }

         this.display.showLoading("正在註冊VIP...");
         this.listener.sendToggle(true);
         return;
      case 24:
         // Setting 28 equal to "0" stops cancellation with a notice.
         if("0".equals(this.listener.getSetting(28))) {
            this.display.enqueueNotice((String)null, "您不是VIP用戶,不能取消");
            return;
         }

         this.display.showLoading("正在取消VIP...");
         this.listener.sendToggle(false);
         return;
      case 25:
      case 26:
      case 31:
         // Finish actions go to the saved return target: none means the type-0 screen, a Canvas
         // target is shown as a window, and any other Displayable is made current directly.
         if(this.returnDisplayable == null) {
            this.display.setWindow(this.listener.getScreenForType(0));
            return;
         }

         if(this.returnDisplayable instanceof Canvas) {
            this.display.setWindow(this.returnScreen);
            return;
         }

         this.display.currentWindow = this.returnScreen;
         this.listener.display.setCurrent(this.returnDisplayable);
         return;
      case 30:
         this.display.showLoading("正在獲取充值明細...");
         // Requests the history rows with request kind 2.
         this.listener.requestUserInfo(null, 2, 0);
         break;
      case 32:
         // The form is rebuilt on each confirm, so the fields start fresh with the account
         // prefilled.
         this.form = this.buildRechargeForm();
         this.listener.display.setCurrent(this.form);
         return;
      case 34:
         this.display.showLoading(" 充值處理中…");
         next = this.listener.getScreenForType(0);
         (task = new HttpTask(this.listener)).startGet(next.itemUrls[next.chargeItemIndex], next.itemParams[next.chargeItemIndex], next.itemAmounts[next.chargeItemIndex]);
         return;
      default:
         return;
      }

   }

   private void handleBack() {
      switch(this.state) {
      case 20:
         // With no return target, back from the option list goes to the listener's confirm screen
         // rather than the type-0 screen.
         if(this.returnDisplayable == null) {
            this.display.setWindow(this.listener.getConfirmScreen());
            return;
         }

         if(this.returnDisplayable instanceof Canvas) {
            this.display.setWindow(this.returnScreen);
            return;
         }

         break;
      case 21:
      case 22:
      case 32:
      case 33:
      case 34:
         this.display.setWindow(this.listener.getScreenForType(0));
         return;
      case 23:
      case 24:
      case 25:
      case 26:
      case 30:
      case 31:
         // The type-0 screen is set first; a saved return target then replaces it.
         this.display.setWindow(this.listener.getScreenForType(0));
         if(this.returnDisplayable == null) {
            this.display.setWindow(this.listener.getScreenForType(0));
            return;
         }

         if(this.returnDisplayable instanceof Canvas) {
            this.display.setWindow(this.returnScreen);
            return;
         }

         break;
      default:
         return;
      }

      // Reached only for a non-Canvas return target, which is shown directly while currentWindow
      // is set to the return screen.
      this.display.currentWindow = this.returnScreen;
      this.listener.display.setCurrent(this.returnDisplayable);
   }

   public final void paint(Graphics graphics) {
      switch(this.state) {
      // These states use the custom page layout with reserved rows; all others use the base paint.
      case 21:
      case 30:
      case 31:
      case 32:
         this.drawMessagePage(graphics, this.state);
         return;
      default:
         super.paint(graphics);
      }
   }

   private void showMessage(String header, String body, int optionLines) {
      // Paging restarts on the first page whenever the message is rebuilt.
      this.pageIndex = 0;
      this.items = null;
      this.hasItems = false;
      this.optionCount = optionLines;
      String[] headerLines = null;
      String[] bodyLines = null;
      if(header != null) {
         headerLines = UiUtils.wrapText(header, GameCanvas2.getFont(), this.textWidth - 2, false);
      }

      if(body != null) {
         bodyLines = UiUtils.wrapText(body, GameCanvas2.getFont(), this.textWidth - 2, false);
      }

      if(headerLines == null) {
         headerLines = new String[0];
      }

      if(bodyLines == null) {
         bodyLines = new String[0];
      }

      // leave optionLines empty rows between header and body for the custom content
      this.messageLineCount = headerLines.length;
      this.items = new String[headerLines.length + bodyLines.length + optionLines];
      System.arraycopy(headerLines, 0, this.items, 0, headerLines.length);
      System.arraycopy(bodyLines, 0, this.items, headerLines.length + optionLines, bodyLines.length);
      // Row height is the display's height field plus 6, and the list starts below the computed
      // header height plus 8.
      this.lineHeight = this.display.height + 6;
      this.itemHeight = this.computeHeight() + 8;
      this.contentHeight = this.display.getHeight() - this.buttonHeight - 5 - this.itemHeight;
      this.layoutList(14, this.itemHeight, this.textWidth, this.contentHeight);
   }

   private void drawCenteredLabel(Graphics graphics, String label, int y) {
      // Both cursor sprites are created on first draw from the same image, differing only in their
      // frame value.
      if(this.leftCursor == null || this.rightCursor == null) {
         Image[] images = UiUtils.loadImages(new int[]{16});
         this.leftCursor = new AnimatedSprite();
         this.leftCursor.setImage(images[0], 2);
         this.leftCursor.setFrame(0);
         this.rightCursor = new AnimatedSprite();
         this.rightCursor.setImage(images[0], 2);
         this.rightCursor.setFrame(131072);
      }

      graphics.setColor(0);
      // The label area is sized to the width of a five-digit sample amount, so the side cursors
      // stay put as the amount changes.
      UiUtils.drawIconLabel(graphics, this.leftCursor, this.rightCursor, label, this.display.getWidth() / 2, y, UiUtils.measureWidth("99999元", GameCanvas2.getFont()), 1, GameCanvas2.getFont(), 8);
   }

   private void drawMessagePage(Graphics graphics, int mode) {
      this.paintFrame(graphics);
      if(this.items != null) {
         this.drawBackground(graphics);
      }

      graphics.setColor(0);
      int perPage = this.itemsPerPage;
      int count = this.getItemCount();

      // Only the current page's lines are visited, capped at the item count on the last page.
      for(int line = this.pageIndex * perPage; line < ((this.pageIndex + 1) * perPage > count?count:(this.pageIndex + 1) * perPage); ++line) {
         // Lines inside the reserved band get custom drawing; all other lines are drawn as plain
         // text.
         if(line >= this.messageLineCount && line < this.messageLineCount + this.optionCount && this.optionCount > 0) {
            // Amount label and balance box are drawn once, at the first reserved row.
            if(line == this.messageLineCount) {
               int rowY = this.itemHeight + this.tabHeight + (line - this.pageIndex * perPage) * this.lineHeight;
               if(mode != 32 && mode != 21) {
                  if(mode == 30) {
                     // The balance box is half the screen wide and 1.5 times the display's height
                     // field tall, with the balance text centred inside.
                     int boxY = rowY + this.display.height / 2;
                     UiUtils.drawBaselineString(graphics, this.listener.getSetting(21), this.display.getWidth() / 2, boxY + 2 + this.display.height / 4, 17);
                     int boxWidth = this.display.getWidth() * 50 / 100;
                     graphics.drawRect((this.display.getWidth() - boxWidth) / 2, boxY, boxWidth, this.display.height * 3 / 2);
                  }
               } else {
                  this.drawCenteredLabel(graphics, this.itemNames[this.currentIndex], rowY);
               }
            }

            // In history mode the table is clipped to the list area and shifted up by one list
            // height per page, so the reserved rows scroll it.
            if(mode == 31) {
               graphics.setColor(0);
               int tableWidth = this.textWidth - 2;
               int[] columnPercents = new int[]{35, 65};
               graphics.setClip(0, this.listY - 1, this.display.getWidth(), this.listHeight + 2);
               UiUtils.drawTable(graphics, this.tableData, 14, this.listY - this.pageIndex * this.listHeight, tableWidth, GameCanvas2.getFont(), GameCanvas2.getFont().getHeight() + 2, columnPercents);
               // The clip is restored to the full screen so later drawing is not cut off.
               graphics.setClip(0, 0, this.display.getWidth(), this.display.getHeight());
            }
         } else {
            this.drawItemText(graphics, this.items[line], this.textX, this.itemHeight + this.tabHeight + (line - this.pageIndex * perPage) * this.lineHeight, line);
         }
      }

      this.drawPageArrows(graphics);
      this.paintButtons(graphics);
      // An open menu is painted last so it sits above the page.
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   public final void clearReturnTarget() {
      this.returnDisplayable = null;
      this.returnScreen = null;
   }

   public final void setReturnTarget(Displayable returnDisplayable, BaseScreen returnScreen) {
      this.returnDisplayable = returnDisplayable;
      this.returnScreen = returnScreen;
   }

   private Form buildRechargeForm() {
      this.form = null;
      String account = this.listener.getSetting(0);
      this.form = new Form(this.text);
      // Constraint 2 makes each field numeric; the maximum lengths are 7, 17 and 18 characters.
      this.accountField = new TextField("您充值的蛙幣將沖入的蛙號：", account, 7, 2);
      this.serialField = new TextField("請輸入神州行卡序列號：", "", 17, 2);
      this.passwordField = new TextField("請輸入神州行卡密碼：", "", 18, 2);
      // The OK command type matches the check in commandAction; the back command only returns to
      // the canvas.
      Command rechargeCommand = new Command("充值", 4, 1);
      Command backCommand = new Command("返回", 2, 2);
      this.form.append(this.accountField);
      this.form.append(this.serialField);
      this.form.append(this.passwordField);
      this.form.addCommand(rechargeCommand);
      this.form.addCommand(backCommand);
      this.form.setCommandListener(this);
      return this.form;
   }
}
