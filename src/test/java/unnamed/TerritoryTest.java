/*
 * Creates a known account on the stub server, with 1000 coins, and logs in as it. It then opens
 * 我的地盤 and drives the PetScreen with key presses, reading its private fields by reflection. Tests
 * run in name order, and each one starts from the screen the previous test left. The tests also
 * change the server-side record me directly (coins, vip), and the client sees those changes only
 * after the own profile is reloaded.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import stubs.*;

/** 我的地盤 from the lobby hub: the own profile and the pet's, editing them, and the avatar shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerritoryTest {
    static GameServer.Account me;
    static PetScreen pets;

    /** Logs in as a known player, closes the two dialogs of the first profile and opens the lobby hub. */
    static void toLobby(String nickname) throws Exception {
        Stubs.start();
        // The 1000 coins show up as row()[4] and as the starting balance of the avatar purchases:
        // 1000 - 300 = 700.
        me = Stubs.game.addAccount(stubs.CarrierPage.msisdn, "", nickname, 1000, 3);
        loginToMenu();
        waitFor("the own number", () -> dialog() == 10, 10000);
        press(FIRE);
        waitFor("the recharge offer", () -> dialog() == 15, 10000);
        press(RIGHT_SOFT, FIRE);
        assertTrue(canvas().currentWindow instanceof LobbyScreen2);
    }

    /** The type of the dialog on screen, or -1. */
    static int dialog() { return Boolean.TRUE.equals(get(canvas(), "dialogShowing")) ? canvas().dialogType : -1; }

    static Form form() { return (Form) current(); }

    static String[] row() { return ((String[][]) get(pets, "infoRows"))[0]; }

    static int state() { return (Integer) get(pets, "loadState"); }

    /** From the 蛙蛙檔案 menu: 我的檔案, as the server has it now. */
    static void openOwnProfile() throws Exception {
        press(FIRE);
        // The name field is also awaited, because loadState can reach 2 before the row is filled.
        waitFor("the own profile", () -> state() == 2 && row()[1] != null && dialog() == -1, 10000);
    }

    @BeforeClass
    public static void login() throws Exception {
        toLobby("小青蛙");
        press(RIGHT, RIGHT, RIGHT, FIRE); // 我的地盤
        pets = client().getRankScreen();
        assertSame(pets, canvas().currentWindow);
        // loadState is 1 on the menu before any profile is loaded; openOwnProfile waits for 2 and
        // the pet profile for 3.
        assertEquals(1, state());
    }

    @Test
    public void a_ownProfileAndPetProfile() throws Exception {
        openOwnProfile();
        assertEquals("" + me.uid, row()[0]);
        assertEquals("小青蛙", row()[1]);
        assertEquals("1000", row()[4]);
        assertNotNull("the photo", get(pets, "petImage"));
        assertNotNull("the pet panel", get(pets, "avatarImage"));
        press(RIGHT_SOFT, DOWN, FIRE); // back to the menu, 寵物檔案
        waitFor("the pet profile", () -> state() == 3, 10000);
        String[] pet = (String[]) get(pets, "statusRow");
        assertEquals("" + ProfileService.petId(me), pet[0]);
        assertEquals("休眠中", pet[5]);
        assertEquals("自動餵食", pet[6]);
        assertNotNull("the pet image", get(pets, "avatarImage"));
        // The pet image is stored under its image name followed by the uid.
        assertNotNull("the pet image is kept", UiUtils.loadRecord(me.pet.image + "" + me.uid));
    }

    @Test
    public void b_petStatusSavedAndConfirmed() throws Exception {
        press(LEFT_SOFT, DOWN, FIRE); // option, 設置狀態
        Form f = form();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(1, true); // 掛線
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true); // play for coins: yes
        ((ChoiceGroup) f.get(2)).setSelectedIndex(1, true); // up to 4000
        submit("確定");
        // statusRow changes only when the server confirms the change. The server record must then
        // hold status 1 and the 4000 limit.
        waitFor("the confirmed status", () -> "掛機中".equals(((String[]) get(pets, "statusRow"))[5]), 10000);
        assertEquals(1, me.pet.status);
        assertEquals(4000, me.pet.autoLimit);
        idle();
    }

    @Test
    public void c_nicknameChangedComesBack() throws Exception {
        press(RIGHT_SOFT, UP);
        openOwnProfile();
        press(LEFT_SOFT, FIRE); // option, 更改昵稱
        submit("確定", "大青蛙");
        // Setting 2 holds the nickname, and it changes once the server confirms.
        waitFor("the confirmed nickname", () -> "大青蛙".equals(client().getSetting(2)), 10000);
        assertEquals("大青蛙", me.nickname);
        idle();
        press(RIGHT_SOFT);
        openOwnProfile();
        assertEquals("大青蛙", row()[1]);
    }

    /** From the own profile: 更改頭像, then the first page of the shop. */
    static void openShop() throws Exception {
        press(LEFT_SOFT, DOWN, FIRE, FIRE); // option, 更改頭像, confirm
        waitFor("the avatar page", () -> state() == 5 && dialog() == -1, 10000);
        // The first page holds the avatar ids 12 to 19.
        assertArrayEquals(new int[] {12, 13, 14, 15, 16, 17, 18, 19}, (int[]) get(pets, "imageIds"));
    }

    @Test
    public void d_avatarBoughtWithEnoughCoins() throws Exception {
        openShop();
        // RIGHT moves from 12 to 13. Its 300 coins leave 1000 - 300 = 700 on both the client
        // (setting 21) and the server.
        press(RIGHT, FIRE); // 13, 300 coins
        waitFor("the new avatar", () -> "13".equals(client().getSetting(4)), 10000);
        assertEquals("700", client().getSetting(21));
        assertEquals(700, me.coins);
        assertEquals(13, me.avatar);
        assertNotNull("the avatar is kept", UiUtils.loadRecord("13"));
        assertNotNull("the avatar is shown", client().getImage("13"));
        idle();
    }

    @Test
    public void e_avatarRefusedWithoutEnoughCoins() throws Exception {
        // Set on the server only; the client's setting 21 reads "200" after the profile is
        // reloaded below.
        me.coins = 200;
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT); // shop, 基本頭像, profile, menu
        openOwnProfile();
        assertEquals("200", client().getSetting(21));
        openShop();
        // Counts save requests before the attempt. A refused purchase must add none, which is
        // checked after a 500 ms grace period.
        long saves = count("save");
        press(RIGHT, RIGHT, FIRE); // 14, 500 coins
        waitFor("the recharge offer", () -> dialog() == 11, 5000);
        assertTrue(String.join("", canvas().body).contains("蛙幣不足"));
        Thread.sleep(500);
        assertEquals(saves, count("save"));
        assertEquals("13", client().getSetting(4));
        press(RIGHT_SOFT);
    }

    @Test
    public void f_vipPaysFourFifths() throws Exception {
        me.coins = 1000;
        // With vip 1 (setting 28), avatar 14 costs 500 x 4 / 5 = 400, so the balance drops from
        // 1000 to 600.
        me.vip = 1;
        idle();
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        openOwnProfile();
        assertEquals("1", client().getSetting(28));
        openShop();
        press(RIGHT, RIGHT, FIRE); // 14, 500 coins, 400 for a VIP
        waitFor("the new avatar", () -> "14".equals(client().getSetting(4)), 10000);
        assertEquals("600", client().getSetting(21));
        assertEquals(600, me.coins);
    }

    /**
     * Counts the entries of one kind in the game stub's log.
     */
    static long count(String kind) { return Stubs.game.log().stream().filter(e -> e.kind().equals(kind)).count(); }
}
