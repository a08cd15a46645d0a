package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;
import static unnamed.TerritoryTest.*;

import java.util.Arrays;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** 個人設置 from the lobby hub: game settings, theme and chat phrases, saved and kept after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersonalSettingsTest {
    /**
     * Fetched once and used by all the ordered tests.
     */
    static ProfileSettingsScreen settings;

    @BeforeClass
    public static void login() throws Exception {
        toLobby("設置蛙");
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // 個人設置
        settings = client().getOptionScreen();
        assertSame(settings, canvas().currentWindow);
    }

    /**
     * Which page is showing: 1 the list, 2 game settings, 3 theme, 4 chat phrases, 6 the avatar
     * pages.
     */
    static int mode() { return (Integer) get(settings, "mode"); }

    @Test
    public void a_gameSettingsSaved() throws Exception {
        // Setting 17 starts at 1; the server's confirmation is what changes it.
        assertEquals("1", client().getSetting(17));
        press(FIRE); // 遊戲設置
        assertEquals(2, mode());
        press(DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT); // start-up sound, spectators, friends online: off
        press(FIRE);
        // Setting 17 changes only once the server confirms, so wait for it; the account's spectate
        // flag must match.
        waitFor("the confirmed spectator setting", () -> "0".equals(client().getSetting(17)), 10000);
        assertEquals(0, me.spectate);
        assertEquals("0", client().getSetting(36));
        assertEquals("0", client().getSetting(37));
        assertEquals("1", client().getSetting(8));
        assertEquals(1, mode());
        idle();
    }

    @Test
    public void b_themeAndChatPhrase() throws Exception {
        press(DOWN, FIRE); // 背景設置
        assertEquals(3, mode());
        // Two downs from the first theme give index 2.
        press(DOWN, DOWN, FIRE); // 綠色心情
        assertEquals(2, BaseScreen.themeIndex);
        press(DOWN, FIRE); // 聊天語設置
        assertEquals(4, mode());
        // Counted before adding, so the new phrase must sit at this index.
        int before = GameClient.loadChatLog().length;
        press(LEFT_SOFT, DOWN, FIRE); // option, 新增
        submit("確定", "再來一局!");
        press(RIGHT_SOFT); // back: the list is saved
        String[] phrases = GameClient.loadChatLog();
        assertEquals(before + 1, phrases.length);
        assertEquals("再來一局!", phrases[before]);
        assertEquals(1, mode());
    }

    /**
     * The avatar ids loaded now, as a string to compare.
     */
    static String ids() { return Arrays.toString((int[]) get(settings, "imageIds")); }

    /**
     * idle lets the page fetch land before the ids are compared.
     */
    static void page(String ids, int... keys) throws Exception {
        press(keys);
        idle();
        assertEquals(ids, ids());
    }

    /** 17 avatars: pages of 8 from 12, 20 and 28 (a page of one); at most 16 are kept, paging back fetches again. */
    @Test
    public void c_avatarPagesBothWaysAndPurchase() throws Exception {
        press(DOWN, FIRE, FIRE); // 更改頭像, confirm
        waitFor("the first page", () -> mode() == 6, 10000);
        idle();
        // Two pages of 8 from 12: ids 12 to 27.
        String first16 = "[12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27]";
        // The page from 20 plus the page of one, 28.
        String last9 = "[20, 21, 22, 23, 24, 25, 26, 27, 28]";
        page(first16, DOWN, DOWN); // down a row, then the next page, appended
        page(last9, DOWN, DOWN); // the page of one: the first page is dropped
        page(first16, UP, UP, UP); // up to the top: the first page again, in front
        page(last9, DOWN, DOWN, DOWN); // down past the end: the page of one again, behind
        page(first16, UP, UP, UP);
        press(UP, FIRE); // the first avatar: 12, 300 coins
        waitFor("the new avatar", () -> "12".equals(client().getSetting(4)), 10000);
        // 1000 less the 300 of avatar 12 leaves 700, on the client and on the server.
        assertEquals("700", client().getSetting(21));
        assertEquals(700, me.coins);
        idle();
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(1, mode());
    }

    /**
     * Named z_ so it runs last, after every change above is saved.
     */
    @Test
    public void z_keptAfterRestart() throws Exception {
        String[] read = restartAndRead();
        // The whole array goes in the message, to show what was read if it fails.
        assertEquals(Arrays.toString(read), "0", read[36]);
        assertEquals("0", read[37]);
        assertEquals("1", read[8]);
        assertEquals("2", read[read.length - 1]);
    }
}
