/*
 * Follows a paid number that the game server has not seen before: registration, login, the number
 * notice and the recharge offer, then the main menu's hub, About and Help, a server redirect, and
 * the logout with its play summary. Each test continues from the screen the previous one left, so
 * the name order matters. next blocks for the next request of a kind, and the steps read the
 * requests in the order the client sends them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer.Entry;
import stubs.Stubs;

/** A paid number that the game server does not know: it registers, logs in, uses the main menu and logs out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * Read from the login reply in the first test and used by the later tests for the redirect,
     * the coins change and the summary.
     */
    static long uid;

    @BeforeClass
    public static void login() throws Exception {
        loginToMenu();
    }

    static Entry next(String kind) throws InterruptedException {
        Entry e = Stubs.game.waitFor(kind, 10000);
        // A null entry means no such request came within 10 s; the assertion names the kind.
        assertNotNull("no " + kind, e);
        return e;
    }

    static void at(Class<?> window) throws InterruptedException {
        waitFor(window.getSimpleName(), () -> window.isInstance(canvas().currentWindow), 5000);
    }

    static String text(BaseScreen w) {
        // The window's items are joined with no separator, so a check with contains can match text
        // that spans two items.
        return String.join("", (String[]) get(w, "items"));
    }

    @Test
    public void a_unknownNumberRegistersAndLogsInWithItsNumberShown() throws Exception {
        List<String> first = next("login").fields();
        assertEquals("85291234567", first.get(0));
        assertEquals("8", first.get(2));
        assertEquals(List.of("2", "1", "1", "", "1", "", "-3"), next("0x000000").fields());
        List<String> register = next("register").fields();
        assertEquals("85291234567", register.get(13));
        // the account's own password: ten letters or digits, drawn unguessably, and kept for the next login
        assertTrue(register.get(2), register.get(2).matches("[0-9A-Za-z]{10}"));
        // The generated password is stored in setting 1 for later logins.
        assertEquals(register.get(2), client().getSetting(1));
        assertEquals("85291234567", next("login").fields().get(0));
        // The new account's id is taken from the fourth field of this reply.
        uid = Long.parseLong(next("0x020102").fields().get(3));
        waitFor("the own number", () -> shown().contains("蛙號: " + uid), 5000);
        // The shown number leaves out the first three digits of 85291234567.
        assertTrue(shown(), shown().contains("手機號碼: 91234567"));
        assertEquals("" + uid, client().getSetting(0));
        next("profile");
        next("0x010102");
        next("0x040107");
        // The wait ends when setting 21 reads 1000, the coins from the first profile.
        waitFor("the coins of the profile", () -> "1000".equals(client().getSetting(21)), 5000);
        press(FIRE);
        waitFor("the recharge offer of the first profile", () -> shown().contains("左鍵充值，右鍵取消"), 5000);
        press(RIGHT_SOFT);
        waitFor("the main menu without a dialog", () -> shown().isEmpty() && PromptScreen.state == 3, 5000);
    }

    @Test
    public void b_mainMenuOpensTheHubAboutAndHelp() throws Exception {
        press(FIRE); // 0: the lobby hub
        at(LobbyScreen2.class);
        press(RIGHT_SOFT, LEFT, FIRE); // its menu, the last entry: 退出遊戲
        at(PromptScreen.class);
        press(DOWN, FIRE); // 1: About
        at(MenuPanel.class);
        MenuPanel about = (MenuPanel) canvas().currentWindow;
        assertEquals(9, about.state);
        assertTrue(text(about), text(about).contains("版本： 2.5.3"));
        press(RIGHT_SOFT);
        at(PromptScreen.class);
        press(DOWN, DOWN, FIRE); // 3: Help
        at(MenuPanel.class);
        MenuPanel help = (MenuPanel) canvas().currentWindow;
        assertEquals(10, help.state);
        press(LEFT_SOFT, FIRE); // option, 常見問題
        waitFor("the FAQ", () -> text(help).contains("什麼是蛙號"), 5000);
        press(RIGHT_SOFT, RIGHT_SOFT);
        at(PromptScreen.class);
    }

    @Test
    public void c_redirectStoresTheNewServerAddress() throws Exception {
        assertTrue(Stubs.game.redirect(uid, 3, "server.example:5320"));
        waitFor("the new address", () -> "server.example:5320".equals(client().serverAddress), 5000);
        assertEquals(3, client().recordVersion);
    }

    @Test
    public void d_exitLogsOutAndShowsThePlaySummary() throws Exception {
        // Raises the account's coins on the server, so the summary at logout has a gain of 250 to
        // report.
        Stubs.game.account(uid).coins += 250; // won in this session: the summary reports it
        press(UP); // from Help up to 2: Exit
        assertEquals(2, PromptScreen.selectedIndex);
        press(FIRE);
        assertEquals("" + uid, next("logout").fields().get(0));
        next("0x020104");
        // The logout closes the connection before the summary shows.
        waitFor("the summary", () -> client().connection == null, 5000);
        at(MenuPanel.class);
        MenuPanel summary = (MenuPanel) canvas().currentWindow;
        assertEquals(14, summary.state);
        assertTrue(text(summary), text(summary).startsWith(uid + "您在本遊戲娛樂了[") && text(summary).contains("250"));
        press(LEFT_SOFT); // confirm
        // exited() is true once MicroEmulator shows its launcher again.
        waitFor("the game to exit", GameHarness::exited, 5000);
    }
}
