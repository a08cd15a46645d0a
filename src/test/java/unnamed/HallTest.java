/*
 * Checks several lobby hub entries against the local game server in one session: the ranking
 * links, the team-zone notice, a zone the user's coins cannot cover, a speed match with a password
 * that the user leaves mid-hand, and a challenge that waits at the table until speed matching is
 * allowed. It uses TableTest's static tables, uid and helpers through the static import and
 * assigns tables and uid itself. Each test begins where the previous one ended, so the name order
 * matters.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;
import static unnamed.TableTest.*;

import java.util.List;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.FriendService;
import stubs.Stubs;
import stubs.TableService;

/** The lobby hub's server entries, a zone the user cannot afford, the super speed match and the challenge entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallTest {
    @BeforeClass
    public static void login() throws Exception {
        Stubs.start();
        tables = TableService.get();
        // Both server options are set before the login, so the hub that the login leads to already
        // has them.
        tables.teamZone = true;
        tables.rankingLinks.add(new String[] {"週賽排行", "http://rank.example/week"});
        loginToMenu();
        uid = Long.parseLong(client().getSetting(0));
        dismissDialogs();
        // The main menu's first entry opens the lobby hub.
        press(FIRE);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
    }

    @Test
    public void a_hubShowsTheTeamZoneNoticeAndTheRankingLinks() throws Exception {
        // LEFT from the hub's starting entry moves to the ranking entry.
        press(LEFT);
        assertEquals("比賽排行", ((LobbyScreen2) canvas().currentWindow).selectedLabel);
        press(FIRE);
        waitFor("the ranking links", () -> canvas().currentWindow instanceof MenuPanel, 5000);
        assertArrayEquals(new String[] {"週賽排行"}, ((MenuPanel) canvas().currentWindow).items);
        // The link's address is stored separately from its label, which is the only text the menu
        // shows.
        assertEquals("http://rank.example/week", GameClient.sharedTexts[0]);
        press(RIGHT_SOFT);
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        press(LEFT); // the hub's entries: ..., 充值中心, (betting), 戰隊賽區, 比賽排行
        assertEquals("戰隊賽區", ((LobbyScreen2) canvas().currentWindow).selectedLabel);
        press(FIRE);
        waitFor("the notice", () -> (Boolean) get(canvas(), "dialogShowing"), 5000);
        assertTrue(String.join("", canvas().body).startsWith("您的遊戲版本暫不支援此功能！"));
        dismissDialogs();
    }

    @Test
    public void b_zoneBeyondTheUsersCoinsOffersARecharge() throws Exception {
        press(RIGHT, RIGHT, FIRE);
        waitFor("the zone list", () -> canvas().currentWindow instanceof LobbyScreen, 10000);
        press(RIGHT, RIGHT, FIRE);
        // The third field of the join request is the zone chosen: the third one, reached by two
        // RIGHT presses from the first.
        assertEquals("3", Stubs.game.waitFor("join", 5000).fields().get(2));
        assertEquals("2", result("6", "1", "4").get(4));
        waitFor("the recharge offer", () -> (Boolean) get(canvas(), "dialogShowing") && canvas().dialogType == 11, 5000);
        assertTrue(String.join("", canvas().body).startsWith("您的蛙幣不足5000"));
        // Declining the recharge offer leaves no table for the user on the server.
        press(RIGHT_SOFT);
        assertNull(tables.table(uid));
    }

    @Test
    public void c_superSpeedMatchWithAPassword() throws Exception {
        // The wall is fixed before the join, so the deal that follows is known in advance.
        tables.fixWall(t(11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 43, 45, 45), BOT1, BOT2, BOT3, t(47), t(45, 19, 41, 36));
        waitFor("the zone list", () -> canvas().currentWindow instanceof LobbyScreen, 5000);
        LobbyScreen zones = (LobbyScreen) canvas().currentWindow;
        press(LEFT, LEFT, RIGHT_SOFT, FIRE);
        assertEquals("超級速配", zones.text);
        assertNotNull("the description", zones.detailText);
        press(FIRE, FIRE);
        waitFor("the password form", () -> current() instanceof Form, 5000);
        Thread.sleep(1100); // the form ignores a command within 1 s of a key
        // The typed password reaches both the join request and the server's table.
        submit("確定", "abc123");
        assertEquals(List.of("1016", "" + uid, "1", "3", "abc123"), Stubs.game.waitFor("join", 5000).fields());
        assertEquals("abc123", tables.table(uid).password);
        discard("/");
        assertTrue("a password room", table().isPrivateRoom);
        // the user leaves in the middle of the hand: 選項 → 退出遊戲 → confirm
        waitFor("選項", () -> "選項".equals(table().leftText), 10000);
        press(LEFT_SOFT, UP);
        // Reads the table menu's entry at the selected index through reflection, to check that UP
        // reached 退出遊戲 before FIRE.
        assertEquals("退出遊戲", ((String[]) get(table().menu, "items"))[table().menu.selected]);
        press(FIRE);
        waitFor("the confirmation", () -> canvas().dialogType == 6 && (Boolean) get(canvas(), "dialogShowing"), 5000);
        // LEFT_SOFT confirms the dialog, and the client then sends leave-room.
        press(LEFT_SOFT);
        Stubs.game.waitFor("leave-room", 5000);
        assertEquals("0", result("6", "1", "2").get(4));
        // Waits until the client is no longer busy, so the next test starts from a settled hub.
        waitFor("the lobby hub", () -> canvas().currentWindow instanceof LobbyScreen2 && !client().busy, 5000);
        assertNull(tables.table(uid));
    }

    @Test
    public void d_challengeEntryWaitsAtTheTableUntilSpeedMatch() throws Exception {
        long ming = FriendService.get().ming;
        press(RIGHT, FIRE);
        waitFor("the battle list", () -> canvas().currentWindow instanceof FriendScreen, 5000);
        press(FIRE);
        // Gives the details time to load; no condition is polled here.
        Thread.sleep(1000); // the player's details
        press(FIRE);
        waitFor("the player's profile", () -> canvas().currentWindow instanceof PetScreen, 5000);
        press(FIRE, LEFT_SOFT); // 選項 → 約戰
        waitFor("the zone list", () -> canvas().currentWindow instanceof LobbyScreen, 5000);
        assertEquals("1", client().getSetting(14));
        press(FIRE);
        assertEquals(List.of("" + uid, "" + ming, "1016", "1", ""), Stubs.game.waitFor("challenge", 5000).fields());
        waitFor("the table", () -> canvas().currentWindow instanceof Account && table().itemIds[2] == ming, 5000);
        // At a challenge table the client is not busy until the user allows speed matching.
        assertFalse(client().busy);
        press(LEFT_SOFT, FIRE); // 選項 → 允許速配
        // The second field is "0" because no friend is named in this request, unlike the challenge
        // above.
        assertEquals(List.of("" + uid, "0", "1016", "1", ""), Stubs.game.waitFor("match", 5000).fields());
        // phase is read through reflection; 1 is the value awaited here once the cards are dealt.
        waitFor("the deal", () -> client().busy && (Integer) get(table(), "phase") == 1, 15000);
        assertEquals(ming, table().itemIds[2]);
        // friends.ming keeps his seat, and the seat filled by the match shows the server's player.
        assertEquals(tables.table(uid).seats[1].uid, table().itemIds[1]);
    }
}
