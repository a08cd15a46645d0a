package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;
import stubs.Stubs;
import stubs.TableService;

/** Hands of mahjong from the game hall on fixed walls of the stand-in, played through the keys, one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    /** Opponents' hands that no discard or draw of these deals completes. */
    static final int[] BOT1 = {14, 17, 24, 27, 34, 37, 42, 44, 46, 19, 29, 39, 26},
            BOT2 = {14, 17, 24, 27, 34, 37, 42, 44, 46, 18, 28, 38, 25}, BOT3 = {15, 18, 25, 28, 35, 38, 42, 44, 46, 19, 29, 39, 36};
    static TableService tables;
    static long uid;

    @BeforeClass
    public static void login() throws Exception {
        Stubs.start();
        tables = TableService.get();
        // the user deals and may declare ready at once (discarding 47, waiting on 33); the user draws 19, then 33
        tables.fixWall(t(11, 12, 13, 14, 15, 16, 21, 22, 23, 31, 32, 45, 45), BOT1, BOT2, BOT3, t(47), t(43, 43, 41, 19, 41, 41, 47, 33));
        loginToMenu();
        // the three opponents, made at the first table, get 蛙號 beyond the int range: the ids are longs on the wire
        ((java.util.concurrent.atomic.AtomicLong) get(Stubs.game, "nextUid")).set(3000000001L);
        uid = Long.parseLong(client().getSetting(0));
        dismissDialogs();
    }

    @Test
    public void a_handFromTheHallToTheResult() throws Exception {
        press(FIRE);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        assertEquals("遊戲大廳", ((LobbyScreen2) canvas().currentWindow).selectedLabel);
        press(FIRE);
        waitFor("the zone list", () -> canvas().currentWindow instanceof LobbyScreen, 10000);
        assertEquals(List.of("1016", "" + uid, "0", ""), Stubs.game.waitFor("zones", 1000).fields());
        press(FIRE);
        assertEquals(List.of("1016", "" + uid, "1", "0", ""), Stubs.game.waitFor("join", 5000).fields());
        // Code 6 declares ready while discarding 47, which the log shows as "/", char 47.
        List<String> sent = claim(FIRE, "6");
        assertEquals(List.of("" + tables.table(uid).room, "" + uid, "6", "1", "/", ""), sent);
        assertArrayEquals(Arrays.stream(tables.table(uid).seats).mapToLong(x -> x.uid).toArray(), table().itemIds);
        // "\\x13" is 19, discarded with no key because the hand is ready.
        assertEquals("ready: the drawn 19 goes without a key", "\\x13", Stubs.game.waitFor("discard", 20000).fields().get(2));
        claim(FIRE, "8");
        // Slot 13 holds the drawn tile, so the hand completes on the drawn 33.
        assertEquals(33, hand()[13]);
        waitFor("the win banner", () -> (Integer) get(table(), "phase") == 2 && (Integer) get(table(), "resultType") == 1, 10000);
        press(FIRE);
        waitFor("番型統計", () -> (Integer) get(table(), "phase") == 3, 5000);
        String[][] stats = (String[][]) get(table(), "statsRows");
        assertEquals(List.of("番  型", "自摸"), List.of(stats[3][0], stats[4][0]));
        press(FIRE);
        waitFor("結算", () -> room() == 1 && "繼續".equals(table().leftText) && !client().busy, 5000);
        assertEquals("120", ((String[][]) get(table(), "summaryRows"))[1][2]);
        // 1120 is the starting 1000 plus the 120 won.
        assertEquals(1120, Stubs.game.account(uid).coins);
    }

    @Test
    public void b_pungKongsChowPassAndWinOnADiscard() throws Exception {
        tables.fixWall(t(11, 11, 11, 11, 21, 22, 33, 34, 45, 45, 36, 36, 36), BOT1, BOT2, BOT3, t(47),
                t(19, 45, 36, 42, 17, 18, 32, 41, 28, 29, 35, 39, 38, 37, 45, 16, 21));
        press(FIRE);
        assertEquals(List.of("1016", "" + uid), Stubs.game.waitFor("again", 5000).fields());
        claim(FIRE, "5");          // 暗槓 11, the replacement 19 goes
        // Tiles in the discard log are one char each: \x13 is 19, "/" 47, "*" 42, ")" 41, \x16 22,
        // \x10 16.
        discard("\\x13");
        claim(FIRE, "2");          // 碰 電腦1's 45
        discard("/");
        claim(RIGHT, "3");         // 碰 or 槓 電腦2's 36: 槓, the replacement 42 goes
        discard("*");
        // Field 3 "0" is the pass that 取消 sends in place of the 吃.
        assertEquals("0", claim(RIGHT_SOFT, "1").get(3)); // 吃 電腦3's 32: 取消 passes; the user draws 41
        discard(")");
        claim(FIRE, "1");          // 吃 電腦3's 35 with 33 34
        discard("\\x16");
        claim(FIRE, "4");          // the drawn 45 on the 碰: 面上槓; the replacement 16 would make the user ready
        waitFor("聽", () -> (Boolean) get(table(), "canClaim") && !table().isSending, 20000);
        press(RIGHT_SOFT);         // 取消: nothing to send
        discard("\\x10");
        claim(FIRE, "7");          // 電腦1's 21 pairs the 21
        assertArrayEquals(new byte[][] {{11, 3}, {36, 2}, {33, 0}, {45, 2}}, ((byte[][][]) get(table(), "melds"))[0]);
        waitFor("the win banner", () -> (Integer) get(table(), "phase") == 2 && (Integer) get(table(), "resultType") == 2, 10000);
        assertTrue(((String[][]) get(table(), "statsRows"))[0][0].endsWith("出寵給 " + client().getSetting(2)));
        press(FIRE, FIRE);
        waitFor("結算", () -> room() == 1 && "繼續".equals(table().leftText), 5000);
    }

    @Test
    public void c_timeoutHandsTheTurnToHosting() throws Exception {
        // A 2-second turn makes hosting take over quickly. It is set back to 15 at the end, for d.
        tables.turnTimeout = 2;
        // a short wall: two rounds of draws, then the hand ends drawn
        tables.fixWall(t(11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 43, 45, 47), BOT1, BOT2, BOT3, t(36), t(16, 16, 16, 18, 26, 26, 26, 18));
        press(FIRE);
        Stubs.game.waitFor("again", 5000);
        waitFor("the deal", () -> canvas().currentWindow instanceof Account && (Integer) get(table(), "phase") == 1, 15000);
        waitFor("system hosting", () -> GameRoomScreen.isMaintaining, 10000);
        // no key: the system discards 47 for the user, then each drawn 18, until the wall is empty
        assertEquals("/", Stubs.game.waitFor("discard", 5000).fields().get(2));
        waitFor("the drawn hand", () -> (Integer) get(table(), "phase") == 2, 40000);
        assertEquals(3, get(table(), "resultType"));
        // The two drawn 18s ("\\x12") are in the log after the hand has ended.
        assertEquals("\\x12", Stubs.game.waitFor("discard", 1000).fields().get(2));
        assertEquals("\\x12", Stubs.game.waitFor("discard", 1000).fields().get(2));
        tables.turnTimeout = 15;
    }

    @Test
    public void d_leaveTheTable() throws Exception {
        // Keeps the others from continuing, so the waiting state with 離開 lasts long enough to
        // leave from it.
        tables.continueDelayMs = 60000;
        press(LEFT_SOFT); // 確定 (FIRE is for the user's turn only)
        waitFor("結算", () -> room() == 1 && "繼續".equals(table().leftText), 5000);
        press(LEFT_SOFT);
        Stubs.game.waitFor("again", 5000);
        waitFor("waiting for the others", () -> room() == 2 && "離開".equals(table().rightText), 5000);
        press(RIGHT_SOFT);
        Stubs.game.waitFor("again", 5000);
        // Reads the type-0 result with style 6, 1, 9 sent on leaving.
        assertEquals("0", result("6", "1", "9").get(4));
        Stubs.game.waitFor("leave-room", 5000);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        assertNull(tables.table(uid));
    }

    // ---------------------------------------------------------------- helpers

    static int[] t(int... tiles) { return tiles; }

    static int room() { return ((GameRoomScreen) canvas().currentWindow).phase; }

    static byte[] hand() { return (byte[]) get(table(), "handTiles"); }

    /** Waits for the user's turn with a claim offered, presses the key (RIGHT: the next button, then 確定), checks the code. */
    static List<String> claim(int key, String code) throws Exception {
        waitFor("a claim", () -> canvas().currentWindow instanceof Account && (Boolean) get(table(), "canClaim")
                && !table().isSending && (Integer) get(table(), "phase") == 1 && "確定".equals(table().leftText), 30000);
        // RIGHT alone only moves to the next button; FIRE then confirms it.
        press(key == RIGHT ? new int[] {RIGHT, FIRE} : new int[] {key});
        List<String> sent = Stubs.game.waitFor("claim", 5000).fields();
        assertEquals(code, sent.get(2));
        return sent;
    }

    /** Waits for the user's turn with nothing offered and discards the selected tile, as the server logs it. */
    static void discard(String tile) throws Exception {
        waitFor("a discard", () -> canvas().currentWindow instanceof Account && (Boolean) get(table(), "myTurn")
                && !(Boolean) get(table(), "canClaim") && "確定".equals(table().leftText) && !table().isSending, 30000);
        press(FIRE);
        assertEquals(tile, Stubs.game.waitFor("discard", 5000).fields().get(2));
    }

    /** The next type-0 result the server sent with this style. */
    static List<String> result(String... style) throws Exception {
        // Skips type-0 results of other styles. After 5 seconds with no match it fails.
        for (GameServer.Entry e; (e = Stubs.game.waitFor("0x000000", 5000)) != null; )
            if (e.fields().subList(0, 3).equals(List.of(style))) return e.fields();
        throw new AssertionError("no result " + Arrays.toString(style));
    }
}
