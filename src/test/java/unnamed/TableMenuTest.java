/*
 * Logs in, joins the fourth zone on a fixed wall, discards once, and then leaves the opponents
 * waiting so that the 選項 menu stays available. Tests run in name order and share that table: each
 * one starts and ends at the table with the menu closed. g_ leaves the table, h_ pushes a
 * spectating deal straight from the stub server, and z_ restarts the client. menu() picks an entry
 * by its position in the menu's item list, and bubble() reads the chat line shown over the table.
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
import stubs.GameServer;
import stubs.Stubs;
import stubs.TableExtrasService;
import stubs.TableService;

/** The table's 選項 menu while the others play (task zone, one session): info pages, items, chat, settings, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableMenuTest {
    /**
     * Must stay in ascending order for the binarySearch below. The same 13 values are passed as
     * each of the four hands.
     */
    static final int[] JUNK = {11, 14, 17, 22, 25, 28, 33, 36, 39, 41, 43, 45, 47};
    static TableService tables;
    static long uid;

    @BeforeClass
    public static void sitInTheTaskZone() throws Exception {
        loginToMenu();
        tables = TableService.get();
        tables.botDelayMs = 300000; // after the user's discard the opponents take their time: the menu stays available
        // 34 tile values x 4 copies = 136. Removing the 13 JUNK values x 4 leaves 84, and the one
        // 42 passed separately leaves 83. So rest holds every other tile four times, and 42 three
        // times.
        int[] rest = new int[83];
        int n = 0;
        for (int x = 11; x <= 47; x++) for (int k = 0; k < 4; k++) {
            if (x % 10 != 0 && (x < 40 || x % 10 <= 7) && Arrays.binarySearch(JUNK, x) < 0 && !(x == 42 && k == 0)) rest[n++] = x;
        }
        tables.fixWall(JUNK, JUNK, JUNK, JUNK, new int[] {42}, rest);
        // Setting 0 holds the user's id, which the expected request fields below compare against.
        uid = Long.parseLong(client().getSetting(0));
        dismissDialogs(); // the coins offer after the login: 取消
        press(FIRE);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        press(FIRE);
        waitFor("the zone list", () -> canvas().currentWindow instanceof LobbyScreen, 10000);
        press(RIGHT, RIGHT, RIGHT, FIRE); // 任務區, the fourth zone
        // The join request's third field carries the zone number, "4" for the fourth zone.
        assertEquals("4", Stubs.game.waitFor("join", 5000).fields().get(2));
        waitFor("the user's turn, after the task panel", () -> canvas().currentWindow instanceof Account
                && (Boolean) get(table(), "myTurn") && "確定".equals(table().leftText), 30000);
        press(FIRE); // discards 47, the last of the sorted hand
        // The left soft key reading 選項 marks the opponents' turn. Every later test relies on this
        // state, and botDelayMs keeps it in place.
        waitFor("the others' turn", () -> "選項".equals(table().leftText), 5000);
    }

    @Test
    public void a_infoPagesAndTheTask() throws Exception {
        press(LEFT_SOFT);
        // menu() relies on these positions: it presses DOWN until the selected index equals the
        // label's index in this list.
        assertEquals(List.of("遊戲道具", "任務資訊", "牌局信息", "玩家檔案", "發送聊天", "遊戲設置", "背景設置", "退出遊戲"),
                Arrays.asList((String[]) get(table().menu, "items")));
        // RIGHT_SOFT closes the menu without choosing anything.
        press(RIGHT_SOFT);
        menu("牌局信息");
        assertTrue((Boolean) get(table(), "infoOpen"));
        // Only the 47 discarded during setup is on the table.
        assertArrayEquals(new byte[] {47}, (byte[]) get(table(), "discardTiles"));
        assertEquals("cmd.mjInfo.Continue", table().leftText);
        // LEFT_SOFT turns to page 1. There the left label is cleared and only Back is left on the
        // right soft key.
        press(LEFT_SOFT);
        assertEquals(1, get(table(), "infoPage"));
        assertNull(table().leftText);
        assertEquals("cmd.mjInfo.Back", table().rightText);
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(table(), "infoOpen"));
        menu("任務資訊");
        assertTrue((Boolean) get(table(), "taskOpen"));
        assertArrayEquals(new String[] {"任務", "獎勵"}, (String[]) get(table(), "taskLabels"));
        assertArrayEquals(new String[] {"自摸糊牌", "100蛙幣"}, (String[]) get(table(), "taskValues"));
        press(LEFT_SOFT); // 確定
        assertFalse((Boolean) get(table(), "taskOpen"));
        assertEquals("選項", table().leftText);
    }

    @Test
    public void b_chatLineWithAnEmoticonSavedAndAnswered() throws Exception {
        // The log's length before sending is the index at which the new line must be appended.
        int saved = GameClient.loadChatLog().length;
        menu("發送聊天");
        assertTrue(canvas().currentWindow instanceof ChatScreen);
        press(FIRE); // the input line: the TextBox
        textBox().setString("一齊玩");
        command("插入表情");
        assertTrue(canvas().currentWindow instanceof EmoticonPicker);
        press(RIGHT, LEFT_SOFT); // the second emoticon
        assertEquals("一齊玩#41", textBox().getString());
        command("發送並保存");
        String nick = client().getSetting(2);
        // Fields of the chat request: "1016", the uid, "0", the text with its emoticon code, and
        // the nickname.
        assertEquals(List.of("1016", "" + uid, "0", "一齊玩#41", nick), Stubs.game.waitFor("chat", 5000).fields());
        assertEquals("一齊玩#41", GameClient.loadChatLog()[saved]);
        assertTrue(bubble().startsWith("［" + nick + "］：一齊玩#41"));
        // The stub logs relayed lines in order: first the user's own line, whose first field is
        // "0", then the answer from seat 2.
        assertEquals(List.of("0", "" + uid, "0", "一齊玩#41", nick), Stubs.game.waitFor("0x06010E", 5000).fields());
        TableService.Seat opposite = tables.table(uid).seats[2];
        assertEquals("" + opposite.uid, Stubs.game.waitFor("0x06010E", 5000).fields().get(1));
        waitFor("對家's answer", () -> bubble().startsWith("［" + opposite.name + "］：" + TableExtrasService.get().answer), 5000);
    }

    @Test
    public void c_itemsUsedOnPlayers() throws Exception {
        // The two items cost 30 and 50, so after the two uses the balance must be 80 lower, as
        // checked further down.
        long coins = Stubs.game.account(uid).coins;
        menu("遊戲道具");
        ItemCatalog panel = table().subScreen;
        assertArrayEquals(new long[] {30, 50}, (long[]) get(panel, "prices"));
        // Row 1 of accessoryNames lists the targets. Their order (下家, 對家, 上家) matches seats 1 to 3
        // in itemIds.
        assertArrayEquals(new String[] {"下家", "對家", "上家"}, ((String[][]) get(panel, "accessoryNames"))[1]);
        press(RIGHT, DOWN, LEFT_SOFT); // 豬頭炮 on 下家
        long[] seats = table().itemIds;
        assertEquals(List.of("607", "50", "1", "" + seats[1], "1016", "" + tables.table(uid).room),
                Stubs.game.waitFor("item-use", 5000).fields());
        // A negative itemTypes entry marks the seat as turned into a pig.
        waitFor("下家 as a pig", () -> table().itemTypes[1] < 0, 5000);
        assertTrue(bubble().startsWith("［" + table().itemNames[1] + "］：我是豬！"));
        menu("遊戲道具");
        press(DOWN, RIGHT, LEFT_SOFT); // 禁言 on 對家
        assertEquals("" + seats[2], Stubs.game.waitFor("item-use", 5000).fields().get(3));
        waitFor("對家 muted", () -> table().itemLocked[2], 5000);
        assertEquals(coins - 80, Stubs.game.account(uid).coins);
        menu("遊戲道具");
        press(RIGHT, DOWN, LEFT_SOFT); // 豬頭炮 on 下家 again
        // A second use on the same seat shows only the notice. The 500 ms wait below confirms that
        // no item-use request was sent.
        waitFor("the notice", () -> Arrays.asList(canvas().body).contains(ItemCatalog.repeatUseMessage), 5000);
        press(FIRE);
        assertNull(Stubs.game.waitFor("item-use", 500));
    }

    @Test
    public void d_savedPhraseAndTheMutedPlayerSilent() throws Exception {
        // Saved phrases sit below the input line, so DOWN reaches index 0 of the chat log.
        String phrase = GameClient.loadChatLog()[0];
        menu("發送聊天");
        press(DOWN, FIRE);
        assertEquals(phrase, Stubs.game.waitFor("chat", 5000).fields().get(3));
        Stubs.game.waitFor("0x06010E", 5000); // the line relayed to the table
        // Seat 2 was muted in c_, so after the relay of the user's own line no answer follows
        // within 2 s.
        assertNull("the muted 對家 does not answer", Stubs.game.waitFor("0x06010E", 2000));
    }

    @Test
    public void e_backgroundChoice() throws Exception {
        menu("背景設置");
        MenuPanel list = (MenuPanel) canvas().currentWindow;
        assertEquals("遊戲背景", list.text);
        // Two DOWNs select the third entry, index 2, which z_ later expects to find persisted.
        press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(2, GameRoomScreen.backgroundSkin);
        assertTrue(canvas().currentWindow instanceof Account);
    }

    @Test
    public void f_playerProfilesAndSettings() throws Exception {
        // Drains earlier profile requests with a zero timeout, so that the loop below reads only
        // the requests sent by this menu.
        while (Stubs.game.waitFor("profile", 0) != null) { } // the ones asked before
        menu("玩家檔案");
        // One profile request per seat, in itemIds order.
        for (long id : table().itemIds) assertEquals("" + id, Stubs.game.waitFor("profile", 5000).fields().get(0));
        waitFor("the profiles", () -> canvas().currentWindow instanceof PetScreen, 5000);
        assertEquals(4, get(canvas().currentWindow, "loadedCount"));
        press(RIGHT_SOFT);
        waitFor("back at the table", () -> canvas().currentWindow instanceof Account, 5000);
        menu("遊戲設置");
        assertTrue(canvas().currentWindow instanceof ProfileSettingsScreen);
        press(RIGHT_SOFT);
        assertTrue(canvas().currentWindow instanceof Account);
    }

    @Test
    public void g_quitDuringTheHand() throws Exception {
        menu("退出遊戲");
        assertEquals(6, canvas().dialogType);
        assertTrue(canvas().body[0].startsWith("您已經選擇退出遊戲"));
        press(FIRE);
        // Fields of the leave request: "1016", the uid, "1016".
        assertEquals(List.of("1016", "" + uid, "1016"), Stubs.game.waitFor("leave-room", 5000).fields());
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2 && !client().busy, 5000);
        // The stub has dropped the table, so later tests no longer have a seat.
        assertNull(tables.table(uid));
    }

    /** Nothing in the client sets setting 9 and no request asks to watch: the test sets it and sends the view. */
    @Test
    public void h_spectatingAPlayer() throws Exception {
        // Made-up ids for the pushed deal. The user's own uid fills the third seat.
        long watched = 7001, other = 7002;
        client().setSetting(9, "" + watched);
        String[] deal = {"1", "501", "" + watched, "" + other, "15", chars(11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 41, 45, 46),
                "", "", "", "", "", chars(47, 44), "0", "1", "70", "0", "1", "0", "", "4", seat(other, ""),
                seat(watched, chars(36)), seat(uid, ""), seat(7003, ""), "0"};
        Stubs.game.push(uid, 0x0F0101, deal);
        // The pushed deal alone moves the client to the watched table and sets isWatching.
        waitFor("the watched table", () -> canvas().currentWindow instanceof Account && table().isWatching, 5000);
        // The watched player is shown in seat 0.
        assertEquals(watched, table().itemIds[0]);
        assertArrayEquals(new byte[] {11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 41, 45, 46}, (byte[]) get(table(), "handTiles"));
        assertArrayEquals(new byte[] {47, 44}, (byte[]) get(table(), "discardTiles"));
        // The 36 from seat(watched, chars(36)) becomes the first tile of seat 0's first meld.
        assertEquals(36, ((byte[][][]) get(table(), "melds"))[0][0][0]);
        assertNull(table().leftText);
        assertEquals("返回", table().rightText);
        press(LEFT_SOFT);
        // While watching, LEFT_SOFT does not open the menu.
        assertFalse(table().menu.visible);
        // A 0x06010a push naming the watched uid ends the watching: the client shows the notice,
        // returns to the hub and sends leave-room.
        Stubs.game.push(uid, 0x06010a, "0", "1", "" + watched, "W", "3", "1000", "1", "3", "0");
        waitFor("the notice", () -> Arrays.asList(canvas().body).contains("您所觀戰的玩家已退出遊戲！"), 5000);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2 && !client().busy, 5000);
        Stubs.game.waitFor("leave-room", 5000);
    }

    @Test
    public void z_backgroundChoiceSurvivesARestart() throws Exception {
        String[] read = restartAndRead();
        assertEquals("2", read[63]); // GameRoomScreen.backgroundSkin, read back from wawa_hk
    }

    // ---------------------------------------------------------------- helpers

    static String bubble() {
        String[] lines = ((GameRoomScreen) canvas().currentWindow).messageLines;
        // A null messageLines gives "", so the startsWith checks simply keep polling until a
        // bubble appears.
        return lines == null ? "" : String.join("", lines);
    }

    /** Opens 選項 and confirms the item with this label. */
    static void menu(String label) throws Exception {
        press(LEFT_SOFT);
        List<String> items = Arrays.asList((String[]) get(table().menu, "items"));
        // Checked before the loop: an absent label would give indexOf -1, which selected never
        // equals, and the loop would never end.
        assertTrue(items.contains(label));
        while (table().menu.selected != items.indexOf(label)) press(DOWN);
        press(FIRE);
    }

    static TextBox textBox() { return (TextBox) current(); }

    static String chars(int... tiles) {
        StringBuilder b = new StringBuilder();
        // Each tile code becomes one char: chars(47, 44) is the two-character string "/,", which
        // matches the "/" the server logs for a discarded 47.
        for (int x : tiles) b.append((char) x);
        return b.toString();
    }

    /** A seat of a deal: id, name, gender, avatar, level, flags, -, -, -, -, -, coins, meld tiles, meld codes, -, wind. */
    static String seat(long id, String melds) {
        // A seat with melds gets one meld code, char 2, for them; a seat without melds gets an
        // empty code string.
        return GameServer.sub(id, "P" + id, 1, 2, 3, 0, 0, 0, 0, "", 0, 1000, melds, melds.isEmpty() ? "" : chars(2), 0, 1, 0);
    }
}
