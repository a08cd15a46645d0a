/*
 * Plays one mail scenario in a single test, from login to a seat at a speed-match table. Two
 * mails, one from another account and one system notice, are sent only once the player is seated.
 * The quick menu then opens them in the table's pop-up, where the first is answered and the second
 * deleted. Each step waits for the screen the previous key press brings, so the order of presses
 * is part of the test, and the mail service stub is both the source of the mails and where the
 * reply and the delete are checked.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import stubs.GameServer;
import stubs.MailService;
import stubs.Stubs;

/** New mail while playing: the scroll and icon, then 查看新消息 shows it in the pop-up, with 下一條, 回覆 and 刪除. */
public class MailAtTableTest {
    /**
     * Reads the pop-up menu's labels through the harness's get on the field named items, so the
     * assertions compare exact labels, spacing included.
     */
    static String[] options(NoticeScreen popup) { return (String[]) get(popup.menu, "items"); }

    @Test
    public void newMailAtTheTableIsShownAnsweredAndDeletedInThePopup() throws Exception {
        Stubs.start();
        MailService mail = MailService.get();
        GameServer.Account me = Stubs.game.addAccount(stubs.CarrierPage.msisdn, "", "小蛙", 5000, 3);
        GameServer.Account ming = Stubs.game.addAccount("85290000001", "x", "阿明", 500, 3);
        loginToMenu();
        RechargeTest.closeLoginDialogs();               // the number dialog, no recharge
        press(FIRE);                                    // the hub
        waitFor("the hub", () -> canvas().currentWindow instanceof LobbyScreen2, 10000);
        press(FIRE);                                    // 遊戲大廳
        waitFor("the zones", () -> canvas().currentWindow instanceof LobbyScreen, 10000);
        press(FIRE);                                    // the first zone: a speed match
        // Both the Account window and the client's busy flag must hold before any mail is sent, so
        // the mails arrive while the player is at the table.
        waitFor("the table", () -> canvas().currentWindow instanceof Account && client().busy, 15000);

        mail.sendMail(me.uid, ming.uid, null, 1, "", "快來開台");
        mail.sendMail(me.uid, 0, "系統", 1, "系統通知", "今晚維護");
        // The scroll may be running or still queued behind another text, so either place counts,
        // and only the first mail's sender name is checked.
        waitFor("the new-mail scroll", () -> "新消息：阿明".equals(get(canvas(), "scrollText"))
                || canvas().scrollQueue.contains("新消息：阿明"), 5000);
        assertTrue(canvas().topRightButton.isVisible());

        press('0', FIRE);                               // the quick menu's 查看新消息
        waitFor("the pop-up", () -> canvas().currentWindow instanceof NoticeScreen, 5000);
        idle();                                         // the pop-up's waiting state over
        NoticeScreen popup = (NoticeScreen) canvas().currentWindow;
        ChatEntry shown = (ChatEntry) get(popup, "detail");
        assertEquals("阿明", shown.name);
        assertEquals("快來開台", shown.content);
        // The canvas reports blocked while the pop-up shows a mail; the end of the test checks
        // that this flag is cleared again.
        assertTrue(canvas().blocked);

        press(LEFT_SOFT);                               // 選項: the second mail is still new
        // 下一條 is listed first only while another unread mail remains; the menu of the last mail
        // lacks it.
        assertArrayEquals(new String[] {"下一條", "回  覆", "刪  除"}, options(popup));
        press(DOWN, FIRE);                              // 回覆 answers the sender
        waitFor("the reply form", () -> current() instanceof Form, 5000);
        Form form = (Form) current();
        assertEquals("對方蛙號：" + ming.uid, ((StringItem) form.get(0)).getText());
        submit("發送", "馬上到");
        waitFor("the reply", () -> !mail.mails(ming.uid).isEmpty(), 5000);
        assertEquals("馬上到", mail.mails(ming.uid).get(0).text);
        assertEquals(me.uid, mail.mails(ming.uid).get(0).from);
        // After the reply is sent, the same pop-up object is current again, which lets the next
        // step open 下一條 from it.
        assertSame(popup, canvas().currentWindow);
        idle();

        press(LEFT_SOFT, FIRE);                         // 下一條
        waitFor("the next mail", () -> canvas().currentWindow instanceof NoticeScreen && canvas().currentWindow != popup, 5000);
        idle();
        NoticeScreen next = (NoticeScreen) canvas().currentWindow;
        assertEquals("今晚維護", ((ChatEntry) get(next, "detail")).content);
        // With the second mail open, no unread mail is left, so the new-mail icon is hidden.
        assertFalse(canvas().topRightButton.isVisible());
        press(LEFT_SOFT);
        assertArrayEquals(new String[] {"回  覆", "刪  除"}, options(next));
        press(DOWN, FIRE);
        assertEquals("確定刪除該郵件？", canvas().body[0]);
        press(LEFT_SOFT);
        // Confirming with the left soft key deletes only the shown system mail: the first mail
        // stays in the box, and the table comes back unblocked.
        waitFor("the delete", () -> mail.mails(me.uid).size() == 1, 5000);
        assertEquals("快來開台", mail.mails(me.uid).get(0).text);
        assertTrue(canvas().currentWindow instanceof Account);
        assertFalse(canvas().blocked);
    }
}
