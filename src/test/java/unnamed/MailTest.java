/*
 * Drives the mailbox of one logged-in account as an ordered session, tests a to f in name order.
 * Two mails are seeded in the stub mail service before login, and each test starts from the
 * mailbox menu where the previous one left its cursor, so cursor moves and the counts in the box
 * labels carry over from test to test. Helpers send key events only when the client is idle, and
 * they read the client's fields by name with the harness's get. The stubs record what the client
 * sent, so each test checks both the screen and the result on the server side.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import stubs.GameServer;
import stubs.MailService;
import stubs.Stubs;

/** 我的信箱 from the lobby hub, one session: read, write, delete, publish a flash news, group send, clear a box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    /**
     * Shared by every test: me is the logged-in account, and friend both sends the seeded personal
     * mail and receives the mail sent in test b.
     */
    static GameServer.Account me, friend;
    static MailService mail;

    @BeforeClass
    public static void openMailbox() throws Exception {
        Stubs.start();
        mail = MailService.get();
        me = Stubs.game.addAccount(stubs.CarrierPage.msisdn, "", "小蛙", 1000, 3);
        friend = Stubs.game.addAccount("85290000001", "x", "阿明", 500, 3);
        // One system mail (sender 0) and one personal mail from friend put one unread mail in each
        // box, which the menu labels show as (1/1).
        mail.sendMail(me.uid, 0, "系統", 1, "系統通知", "你好，這是系統信件");
        mail.sendMail(me.uid, friend.uid, null, 1, "", "來打牌吧");
        loginToMenu();
        answer("手機號碼: 91234567", FIRE);                 // the login's number dialog
        answer("兵馬未動，糧草先行。要想玩得", RIGHT_SOFT);      // then no recharge
        keys(FIRE, RIGHT, RIGHT, FIRE);                     // main menu entry 0 = the hub; its third entry is 我的信箱
        waitFor("the mailbox menu", () -> canvas().currentWindow instanceof MessageScreen, 10000);
    }

    /**
     * Fetched on each call rather than stored, so assertions always read whatever object the
     * client currently returns.
     */
    static MessageScreen box() { return client().getProgressScreen(); }

    /**
     * Reads one of the menu's inbox panels by field name, such as systemInbox or personalInbox.
     */
    static NoticeScreen inbox(String name) { return (NoticeScreen) get(box(), name); }

    static String[] items(String inbox) { return inbox(inbox).items; }

    /** True once the inbox shows a mail (來源, 發佈時間, 內容); its lines are null while being laid out. */
    static boolean opened(String inbox) {
        String[] lines = items(inbox);
        // An inbox list of subjects, or the empty-box line, has one entry, so a length of three is
        // what marks an opened mail.
        return lines != null && lines.length == 3;
    }

    /** Presses each key once the screen is idle (a dialog or loading screen would eat it); returns once all are handled. */
    static void keys(int... keys) throws InterruptedException {
        for (int key : keys) {
            idle();
            // The key is sent through the emulator's display access after idle(), so no key is
            // pressed while a dialog or the loading screen is up.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        settle();
    }

    /** Moves with the keys, checks the cursor (of the panel's pop-up menu while open) is on the item, then chooses it. */
    static void pick(MenuPanel panel, String item, int... moves) throws InterruptedException {
        keys(moves);
        ChoiceMenu menu = panel.menu;
        // While the pop-up menu is visible, its selected index points into its own items;
        // otherwise the panel's selectedIndex points into the panel's items, so one helper serves
        // both.
        assertEquals("the cursor", item, menu.visible ? ((String[]) get(menu, "items"))[menu.selected] : panel.items[panel.selectedIndex]);
        keys(FIRE);
    }

    /** Waits for a dialog, checks its first line, and answers it with the key. */
    static void answer(String line, int key) throws InterruptedException {
        // Only the first line of the dialog body is compared; the key is then sent at once,
        // without waiting for idle.
        waitFor("a dialog", () -> (Boolean) get(canvas(), "dialogShowing"), 5000);
        assertEquals(line, ((String[]) get(canvas(), "body"))[0]);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    @Test
    public void a_theMailboxShowsTheBoxesAndReadsAMail() throws Exception {
        assertEquals(Arrays.asList("系統公告", "蛙蛙閃報", "系統信箱(1/1)", "個人信箱(1/1)", "發送資訊", "群發信息", "清空信箱"),
                Arrays.asList(box().items));
        assertTrue("the new-mail icon", canvas().topRightButton.isVisible());
        // From the first entry, two downs reach index 2, 系統信箱. Its label is (1/1) before the mail
        // is read and (0/1) after.
        pick(box(), "系統信箱(1/1)", DOWN, DOWN);
        waitFor("the system inbox", () -> Arrays.equals(new String[] {"系統通知"}, items("systemInbox")), 5000);
        pick(inbox("systemInbox"), "系統通知");
        waitFor("the mail", () -> opened("systemInbox"), 5000);
        assertEquals("內容：你好，這是系統信件", items("systemInbox")[2]);
        assertEquals("來源：系統", items("systemInbox")[0]);
        // Reading the mail sets its stored status to 2 on the service. Two backs then return to
        // the menu, where the first number of the count has dropped to 0.
        assertEquals(2, mail.mails(me.uid).get(0).status);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("系統信箱(0/1)", box().items[2]);
    }

    @Test
    public void b_aMailToAnotherAccountArrivesInItsPersonalBox() throws Exception {
        // The cursor is still on index 2 from test a, so two downs reach 發送資訊 at index 4.
        pick(box(), "發送資訊", DOWN, DOWN);
        // The form is filled with the friend's uid and the text, then sent with 發送.
        submit("發送", "" + friend.uid, "晚上見");
        waitFor("the mail to arrive", () -> !mail.mails(friend.uid).isEmpty(), 5000);
        MailService.Mail m = mail.mails(friend.uid).get(0);
        assertEquals(MailService.PERSONAL_BOX, m.box);
        assertEquals(me.uid, m.from);
        assertEquals("晚上見", m.text);
        // Sending returns to the same mailbox menu, which the next test starts from.
        assertSame(box(), canvas().currentWindow);
    }

    @Test
    public void c_deletingTheLastMailEmptiesTheBox() throws Exception {
        // One up from index 4 reaches the personal box at index 3.
        pick(box(), "個人信箱(1/1)", UP);
        waitFor("the personal inbox", () -> Arrays.equals(new String[] {"阿明"}, items("personalInbox")), 5000);
        pick(inbox("personalInbox"), "阿明");
        waitFor("the mail", () -> opened("personalInbox"), 5000);
        pick(inbox("personalInbox"), "刪  除", LEFT_SOFT, DOWN, DOWN);    // 選項: 回覆, 轉發, 刪除
        answer("確定刪除該郵件？", LEFT_SOFT);
        // The client's delete request must reach the game stub, and the stored personal mail must
        // be gone before the empty-box line is checked.
        assertNotNull(Stubs.game.waitFor("mail-delete", 5000));
        waitFor("the delete", () -> mail.mails(me.uid).stream().noneMatch(m -> m.box == MailService.PERSONAL_BOX), 5000);
        assertEquals("(暫無內容)", items("personalInbox")[0]);
        keys(RIGHT_SOFT);
        assertEquals("個人信箱(0/0)", box().items[3]);
    }

    @Test
    public void d_aPublishedFlashNewsCostsItsPriceAndRunsInTheTicker() throws Exception {
        // Two ups from index 3 reach 蛙蛙閃報 at index 1.
        pick(box(), "蛙蛙閃報", UP, UP);
        // The flash-news panel is the client's settings screen object. Its option menu opens with
        // the cursor already on 發佈閃報.
        pick(client().getSettingsScreen(), "發佈閃報", LEFT_SOFT);      // 選項
        submit("發送", "今晚八點開台");
        assertNotNull(Stubs.game.waitFor("flash-news", 5000));
        assertNotNull(Stubs.game.waitFor("0x010209", 5000));
        waitFor("the success notice", () -> "發送成功".equals(((String[]) get(canvas(), "body"))[0]), 5000);
        assertEquals(900, me.coins);                               // the price of item 781
        assertEquals("900", client().getSetting(21));
        keys(RIGHT_SOFT, RIGHT_SOFT, FIRE);                        // back to the hub, and in again: the loading screen
        // The check on items != null waits until the loading screen is over and the menu is filled
        // again.
        waitFor("the mailbox menu", () -> canvas().currentWindow instanceof MessageScreen && box().items != null, 10000);
        String ticker = String.join("", (String[]) get(canvas(), "noticeLines"));
        // Only the start of the joined notice lines is checked: the poster's name in brackets,
        // then the text.
        assertTrue(ticker, ticker.startsWith("［小蛙］：今晚八點開台［"));
    }

    @Test
    public void e_aGroupMailReachesTheFriendsAtThePriceOfItem786() throws Exception {
        // Re-entering in test d leaves the cursor on the first entry, so five downs reach 群發信息 at
        // index 5. The next pick chooses 我的好友 with no move.
        pick(box(), "群發信息", DOWN, DOWN, DOWN, DOWN, DOWN);
        pick(box(), "我的好友");
        submit("發送", "大家好");
        assertNotNull(Stubs.game.waitFor("mail-group", 5000));
        java.util.Set<Long> friends = stubs.FriendService.get().friendsOf(me.uid);
        assertFalse(friends.isEmpty());
        // Every friend the stub lists must receive the text, each with its own wait.
        for (long f : friends) waitFor("the friend's mail", () -> mail.mails(f).stream().anyMatch(m -> m.text.equals("大家好")), 5000);
        // The group send costs another 200 coins, from 900 to 700, and setting 21 follows the
        // stub's balance.
        assertEquals(700, me.coins);
        assertEquals("700", client().getSetting(21));
    }

    @Test
    public void f_clearingTheSystemBoxEmptiesIt() throws Exception {
        // From 群發信息 at index 5, back and three ups land on index 2. Its label still shows the mail
        // read in test a.
        pick(box(), "系統信箱(0/1)", RIGHT_SOFT, UP, UP, UP);      // back
        waitFor("the system inbox", () -> Arrays.equals(new String[] {"系統通知"}, items("systemInbox")), 5000);
        keys(RIGHT_SOFT);                                          // back
        // Four downs from index 2 reach 清空信箱 at index 6.
        pick(box(), "清空信箱", DOWN, DOWN, DOWN, DOWN);
        pick(box(), "清空系統信箱");
        answer("是否清空郵箱?", LEFT_SOFT);
        // Clearing the system box leaves the account with no mail, since test c already deleted
        // the personal one.
        waitFor("the box cleared", () -> mail.mails(me.uid).isEmpty(), 5000);
        keys(RIGHT_SOFT);
        assertEquals("系統信箱(0/0)", box().items[2]);
    }
}
