/*
 * End-to-end JUnit checks of match betting, driven through simulated key presses against stub
 * servers. Tests run in name order, and each one starts from the screen the previous one left, so
 * they cannot be run alone or reordered. Login happens once for the whole class. Each test then
 * checks three things: the requests the stub game server logged, the client's balance setting 21,
 * and the coins stored on the stub account.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.BettingService;
import stubs.GameServer;
import stubs.Stubs;

/** Match betting (賽事競猜, MatchMenuScreen) from the lobby hub, its BrowserPage pages and the matches' message boards. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BettingTest {
    /**
     * Stub-side account of the logged-in player. Its coins are compared with the client's own
     * balance setting to confirm that both sides agree.
     */
    static GameServer.Account me;

    @BeforeClass
    public static void login() throws Exception {
        GameClient c = loginToMenu();
        // Two dialogs have to be dismissed before the lobby hub appears. The second is left with
        // the right soft key.
        waitFor("the login dialog", () -> canvas().dialogType == 10 && dialog(), 10000);
        press(FIRE);
        waitFor("the recharge offer", () -> canvas().dialogType == 15 && dialog(), 10000);
        press(RIGHT_SOFT, FIRE);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        me = Stubs.game.account(c.getSetting(0));
    }

    /**
     * Reads the canvas's dialogShowing field through the harness's get helper.
     */
    static boolean dialog() { return (Boolean) get(canvas(), "dialogShowing"); }

    static MatchMenuScreen menu(String title) throws InterruptedException {
        // The wait also requires that no dialog is showing, so the keys pressed next reach the
        // menu and not a notice.
        waitFor("the betting menu " + title, () -> canvas().currentWindow instanceof MatchMenuScreen
                && title.equals(((MenuPanel) canvas().currentWindow).text) && !dialog(), 5000);
        return (MatchMenuScreen) canvas().currentWindow;
    }

    /** Waits for a page whose lines hold the text, and returns its lines joined. */
    static String page(String text) throws InterruptedException {
        waitFor("a page with " + text, () -> canvas().currentWindow instanceof BrowserPage && lines().contains(text), 5000);
        return lines();
    }

    /**
     * String.valueOf turns missing lines into "null", so a waitFor using it keeps polling instead
     * of throwing.
     */
    static String lines() { return String.valueOf(get(canvas().currentWindow, "lines")); }

    static String selected() { return (String) get(canvas().currentWindow, "selectedCommand"); }

    @Test
    public void a_hubOpensTheBettingMenuAndItListsTheMatches() throws Exception {
        press(LEFT);
        assertEquals("", ((LobbyScreen2) canvas().currentWindow).selectedLabel);
        press(FIRE);
        MatchMenuScreen m = menu("");
        assertEquals(Arrays.asList("當前焦點賽事", "當前賽事一覽", "我的競猜明細", ""), Arrays.asList(m.items));
        // The fourth entry opens a help menu. The right soft key then leads back to the hub.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals("怎麼進行投注?", menu("").items[0]);
        press(RIGHT_SOFT);
        waitFor("the hub again", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        press(FIRE);
        menu("");
        press(FIRE);
        m = menu("當前焦點賽事");
        // Opening the first entry must send exactly one bet-matches request, with the fields 0, 1
        // and 50.
        assertEquals(Arrays.asList("0", "1", "50"), Stubs.game.waitFor("bet-matches", 1000).fields());
        assertEquals(Arrays.asList("曼聯 對 利物浦", "阿仙奴 對 車路士", "皇馬 對 巴塞"), Arrays.asList(m.items));
    }

    @Test
    public void b_aBetTakesCoinsAndItsResultPageShowsStakeAndWinnings() throws Exception {
        press(FIRE);
        assertTrue(page("[ 210 ]").contains("和局"));
        assertTrue(selected().contains("inputPage0"));
        press(FIRE);
        // The input page shows the 1000-coin balance and a maximum of 20 units.
        assertTrue(page("你當前的總額為1000").contains("MAX=20"));
        press('2', LEFT_SOFT);
        // Two units on option 1 of match 78001. The balance then falls from 1000 to 900, both in
        // the client setting and on the stub account, so each unit costs 50.
        assertEquals(Arrays.asList("78001", "1", "2"), Stubs.game.waitFor("bet", 5000).fields());
        page("[2]主勝");
        waitFor("the balance", () -> "900".equals(client().getSetting(21)), 5000);
        waitFor("the notice 投注成功", () -> dialog() && String.join("", canvas().body).contains("投注成功"), 5000);
        assertEquals(900, me.coins);
        idle();
        press(RIGHT_SOFT);
        menu("當前焦點賽事");
        press(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(Arrays.asList("曼聯 對 利物浦"), Arrays.asList(menu("我的競猜明細").items));
        press(FIRE);
        assertTrue(page("主勝  2").contains("100"));
        // Settling with outcome 0 pays this bet. The balance rises 210 to 1110, and the result
        // page then shows 110.
        BettingService.get().settle(78001, 0);
        waitFor("the winnings and their notice", () -> "1110".equals(client().getSetting(21))
                && (dialog() || !canvas().pendingMessages.isEmpty()), 5000);
        idle();
        press(RIGHT_SOFT);
        menu("我的競猜明細");
        press(FIRE);
        waitFor("the new result page", () -> canvas().currentWindow instanceof BrowserPage && lines().contains("    110"), 5000);
    }

    @Test
    public void c_aBetAboveTheBalanceIsRefusedAndTheOptionCannotBeChanged() throws Exception {
        press(RIGHT_SOFT, RIGHT_SOFT, UP, UP, FIRE);
        menu("當前焦點賽事");
        press(DOWN, FIRE);
        page("[ 330 ]");
        press(FIRE);
        page("你當前的總額為1110");
        // Typing 99 units asks for more than the 1110 balance and must bring up a refusal notice
        // rather than send a bet.
        press('9', '9', LEFT_SOFT);
        waitFor("the refusal", () -> dialog() && String.join("", canvas().body).contains("輸入無效"), 5000);
        idle();
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        page("[ 330 ]");
        press(DOWN, DOWN, FIRE);
        page("你已選擇購買客勝");
        press('1', LEFT_SOFT);
        // One unit on option 3 costs 50 coins, so the stub balance goes from 1110 to 1060.
        assertEquals(Arrays.asList("78002", "3", "1"), Stubs.game.waitFor("bet", 5000).fields());
        page("[1]客勝");
        idle();
        press(RIGHT_SOFT);
        menu("當前焦點賽事");
        press(FIRE);
        String p = page("[ 330 ]");
        // After a bet, the match page disables the first option and leaves the chosen third one
        // enabled, so the choice cannot be changed.
        assertTrue(p.contains("<item0 type=BUTTON enable=false") && p.contains("<item2 type=BUTTON enable=true"));
        assertEquals(1060, me.coins);
    }

    @Test
    public void d_theMessageBoardShowsTheMessagesAndAPostWithAnEmoticon() throws Exception {
        press(RIGHT_SOFT, UP, FIRE);
        page("[ 210 ]");
        // The selected command must be the board request before FIRE opens the board.
        assertTrue(selected().contains("0x780106"));
        press(FIRE);
        String board = page("球迷阿強:曼聯今晚必勝!");
        assertTrue(board.contains("紅軍小美:利物浦客場都唔怕"));
        press(LEFT_SOFT);
        waitFor("the text box", () -> current() instanceof TextBox, 5000);
        TextBox box = (TextBox) current();
        box.setString("加油");
        command("插入表情");
        waitFor("the emoticons", () -> canvas().currentWindow instanceof EmoticonPicker, 5000);
        // One step right in the picker picks an emoticon whose code begins "#4", which is inserted
        // after the typed text.
        press(RIGHT, FIRE);
        waitFor("the emoticon in the text", () -> box.getString().startsWith("加油#4"), 5000);
        String text = box.getString();
        command("立即發送");
        List<String> post = Stubs.game.waitFor("board-post", 5000).fields();
        // The post carries the match id and the text with the emoticon code left as it is.
        assertEquals(Arrays.asList("78001", text), post);
        page(me.nickname + ":" + text);
        idle();
        press(RIGHT_SOFT);
        // Going back shows the board exactly as it was first loaded.
        assertEquals(board, page("球迷阿強"));
        press(RIGHT_SOFT);
        page("[ 210 ]");
        // Every request sent during these tests must be one the stub server recognises.
        assertTrue(Stubs.game.log().stream().noneMatch(e -> e.kind().startsWith("unknown")));
    }

    @Test
    public void e_anotherUsersMessageWithALessThanSignIsShownAsText() throws Exception {
        // Puts a message containing '<' at the top of the first match's board, on the stub side.
        BettingService.get().matches.get(0).board.add(0, new String[] {"球迷阿強", "2<3 都唔怕", "11-28 12:00"});
        assertTrue(selected().contains("0x780106"));
        press(FIRE);
        String board = page("紅軍小美:利物浦客場都唔怕");
        // The '<' must appear as the full-width sign U+FF1C, so that the text after it is not lost
        // as markup.
        assertTrue(board, board.contains("球迷阿強:2\uff1c3 都唔怕"));
        press(RIGHT_SOFT);
        page("[ 210 ]");
    }
}
