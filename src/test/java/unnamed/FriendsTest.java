/*
 * Drives one logged-in session through the friend screens by key presses and checks each request
 * the local game server receives. The class setup logs in, closes the login dialogs and opens the
 * lobby hub. Each test starts on the screen the previous test left, so the NAME_ASCENDING order is
 * required, and a test run alone will not find its starting screen. fields blocks for the next
 * request of a kind, so every request a step sends must be read in order, or a later assertion
 * sees an earlier request. client, friends and me are static and shared by all tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.FriendService;
import stubs.GameServer;
import stubs.Stubs;

/** 約戰列表, 我的蛙友 and invitations (FriendScreen), one session from the main menu on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    /**
     * The session returned by the login; tests read its numbered settings to check what a screen
     * stored.
     */
    static GameClient client;
    /**
     * Holds the fixture accounts' ids and lets a test send invitations, mark an account online and
     * read a friend list on the server side.
     */
    static FriendService friends;
    static long me;

    @BeforeClass
    public static void login() throws Exception {
        Stubs.start();
        // a 蛙號 beyond the int range: the ids are longs on the wire
        ((java.util.concurrent.atomic.AtomicLong) get(Stubs.game, "nextUid")).set(3000000001L);
        client = loginToMenu();
        friends = FriendService.get();
        // Parsed as a long, because the id set above is larger than an int can hold and
        // Integer.parseInt would throw.
        me = Long.parseLong(client.getSetting(0));
        // Without this, the following FIRE would close a login dialog instead of choosing the main
        // menu's first entry.
        dismissDialogs();
        press(FIRE); // main menu entry 0: the lobby hub
        // hub() casts the window to LobbyScreen2, so every test that calls it must first be back
        // on this screen.
        waitFor("the hub", () -> window() instanceof LobbyScreen2, 10000);
    }

    @Test
    public void a_battleListChallengeReachesTable() throws Exception {
        hub("約戰列表");
        // The list's own player-list request is checked next. Its middle field differs from the
        // friends list's request in the next test.
        FriendScreen list = waitList(9);
        assertEquals(List.of("" + me, "12", "1016"), fields("player-list"));
        assertEquals("約戰列表", list.text);
        assertTrue(list.items[0].startsWith("阿明") && list.items[0].endsWith("空閒"));
        assertTrue(list.items[2].startsWith("大雄") && list.items[2].endsWith("遊戲中"));
        press(FIRE); // 阿明: the details
        // The details open in the same FriendScreen object, which switches its listKind to 0.
        // Checking window() == list makes sure no new screen replaced it.
        waitFor("the details", () -> list.listKind == 0 && window() == list, 10000);
        assertEquals(List.of("1016", "" + me, "" + friends.ming), fields("player-detail"));
        assertEquals("阿明", list.items[0]);
        press(FIRE); // the profile, with the options of the list
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        // Pressing FIRE right after LEFT_SOFT chooses the first entry of the options menu.
        press(LEFT_SOFT, FIRE); // 選項, 約戰: the zones of the challenge entry
        waitFor("the zones", () -> window() instanceof LobbyScreen && !canvas().loading, 10000);
        // These two settings are already written when the zone list shows; the second holds
        // friends.ming's id.
        assertEquals("1", client.getSetting(14));
        assertEquals("" + friends.ming, client.getSetting(31));
        press(FIRE); // zone 1
        // Fields: sender, target, game 1016, the zone just picked and an empty last field.
        assertEquals(List.of("" + me, "" + friends.ming, "1016", "1", ""), fields("challenge"));
        waitFor("阿明 at the table", () -> window() instanceof GameRoomScreen
                && Arrays.asList(((GameRoomScreen) window()).itemNames).contains("阿明"), 10000);
    }

    @Test
    public void b_tableMenuFriendsChallengeRefused() throws Exception {
        // This test starts at the table that test a reached.
        press(LEFT_SOFT, DOWN, FIRE); // 選項, 繼續約戰
        press(DOWN, FIRE); // 我的好友
        FriendScreen list = waitList(1);
        assertEquals(List.of("" + me, "3", "1016"), fields("player-list"));
        assertEquals(3, list.items.length); // 大雄 is no friend
        press(DOWN, FIRE); // 小美: the profile at once (setting 14 is 1 at a table)
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        press(LEFT_SOFT, FIRE); // 選項, 約戰: asked to this table
        // The zone field is "1" here too, although no zone list was shown, because the request is
        // sent from a table.
        assertEquals(List.of("" + me, "" + friends.mei, "1016", "1", ""), fields("challenge"));
        // friends.mei is a numeric id, so the refusal text names the account by its number.
        waitFor("the refusal", () -> body().contains(friends.mei + "拒絕了您的約戰請求！"), 10000);
        // A refused challenge leaves the user at the table.
        assertTrue(window() instanceof GameRoomScreen);
    }

    static void leaveTableForTheHub() throws Exception {
        // idle waits for dialogs, queued notices and loading to clear, so that RIGHT_SOFT reaches
        // the table screen and is not taken by a dialog.
        idle();
        press(RIGHT_SOFT); // 返回: leave the table
        waitFor("the hub", () -> window() instanceof LobbyScreen2, 10000);
    }

    @Test
    public void c_hubFriendsProfileMessageAndOnlineNotice() throws Exception {
        leaveTableForTheHub();
        hub("我的蛙友");
        FriendScreen list = waitList(1);
        assertEquals(List.of("" + me, "1", "0", "0", "0", "99"), fields("online-friends"));
        assertEquals("我的好友", list.text);
        assertTrue(list.items[2].startsWith("阿珍") && list.items[2].endsWith("離線"));
        press(FIRE); // 阿明's profile
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        // last reads the newest profile request already in the log without waiting. The waitFor
        // above has seen the profile loaded, so that request has already been logged.
        assertEquals(List.of("" + friends.ming, "0", "0", "0"), last("profile"));
        press(LEFT_SOFT, DOWN, FIRE); // 選項, 發送消息: the mailbox's editor
        waitFor("the editor", () -> current() instanceof Form && "發送資訊".equals(current().getTitle()), 5000);
        submit("發送", "你好");
        assertEquals(List.of("" + friends.ming, "1", "你好"), fields("mail-send"));
        waitFor("the profile again", () -> window() instanceof PetScreen && current() == canvas(), 5000);
        // Waits until no dialog or loading screen is left from the send, so the following
        // RIGHT_SOFT goes back from the profile.
        idle();
        press(RIGHT_SOFT);
        waitFor("the list again", () -> window() == list, 5000);
        // The notice is checked while it is showing in scrollText or still queued in scrollQueue.
        // Checking both places means the wait passes at whichever moment the canvas is polled.
        friends.cameOnline(friends.chun);
        waitFor("the online notice", () -> "阿珍上線了".equals(get(canvas(), "scrollText"))
                || canvas().scrollQueue.contains("阿珍上線了"), 5000);
    }

    @Test
    public void d_invitationAccepted() throws Exception {
        // invite returns the value that the answer must echo as its third field.
        int sentAt = friends.invite(friends.ming, me, 1016, 1);
        waitFor("the invitation", () -> canvas().dialogType == 1 && body().contains("阿明"), 10000);
        press(FIRE); // 接受
        // The last field is "0" for an accepted invitation; the decline in the next test sends
        // "1".
        assertEquals(List.of("1016", "1", "" + sentAt, "" + me, "0"), fields("invitation-answer"));
        waitFor("阿明 at the table", () -> window() instanceof GameRoomScreen
                && Arrays.asList(((GameRoomScreen) window()).itemNames).contains("阿明"), 10000);
        assertEquals("1", client.getSetting(14));
    }

    @Test
    public void e_invitationDeclinedAndOtherGameRefused() throws Exception {
        int sentAt = friends.invite(friends.mei, me, 1016, 3);
        waitFor("the invitation", () -> canvas().dialogType == 1 && body().contains("小美"), 10000);
        press(RIGHT_SOFT); // 拒絕
        assertEquals(List.of("1016", "3", "" + sentAt, "" + me, "1"), fields("invitation-answer"));
        // The invitation is for game 2001 rather than 1016, so the answer is read at once with no
        // key press; the client answers it without a question.
        sentAt = friends.invite(friends.ming, me, 2001, 1);
        // another game: declined without a question (the inviter's quota goes back), a notice says why
        assertEquals(List.of("2001", "1", "" + sentAt, "4", "1"), fields("invitation-answer"));
        waitFor("the notice", () -> canvas().dialogType == 0 && body().contains("阿明"), 5000);
    }

    @Test
    public void f_addFriendThenRelease() throws Exception {
        leaveTableForTheHub();
        hub("約戰列表");
        FriendScreen list = waitList(9);
        // Reads and discards this list's request, so that the player-list read after the release
        // gets the refreshed list and not this one.
        fields("player-list");
        press(DOWN, DOWN, FIRE); // 大雄's details
        waitFor("the details", () -> list.listKind == 0 && window() == list && !canvas().loading, 10000);
        press(FIRE);
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        press(LEFT_SOFT, DOWN, DOWN, FIRE); // 選項, 加為好友: the request's editor
        waitFor("the editor", () -> current() instanceof Form, 5000);
        submit("", "交個朋友"); // the request's commands have no labels: the first sends
        // The fifth field is "1" when a friend is added and "0" when one is released; the last
        // field carries the typed message.
        assertEquals(List.of("" + me, "" + friends.hung, "0", "1", "1", "交個朋友"), fields("friend-change"));
        waitFor("the result", () -> body().contains("已將大雄加為好友"), 5000);
        // Checks the friendship on the server side as well as on screen.
        assertTrue(friends.friendsOf(me).contains(friends.hung));
        press(FIRE, FIRE); // OK; 大雄's profile again: asked a second time, the server's refusal is the status text
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        waitFor("the editor", () -> current() instanceof Form, 5000);
        submit("", "");
        // A second add request is sent with an empty message. The server refuses it, and the
        // refusal comes back as the list's only item.
        assertEquals("1", fields("friend-change").get(4));
        waitFor("the status text", () -> window() == list && list.items != null && list.items.length == 1
                && "大雄已經是您的好友".equals(list.items[0]), 5000);
        press(RIGHT_SOFT); // back to the hub
        waitFor("the hub", () -> window() instanceof LobbyScreen2, 10000);
        hub("我的蛙友");
        FriendScreen mine = waitList(1);
        // The friend just added is now the third entry, the one that DOWN, DOWN selects.
        assertTrue(mine.items[2].startsWith("大雄"));
        press(DOWN, DOWN, FIRE); // 大雄's profile
        waitFor("the profile", () -> window() instanceof PetScreen && !canvas().loading, 10000);
        press(LEFT_SOFT, DOWN, DOWN, FIRE); // 選項, 解除: the question
        waitFor("the question", () -> canvas().dialogType == 3 && body().contains("大雄"), 5000);
        press(FIRE);
        assertEquals(List.of("" + me, "" + friends.hung, "0", "1", "0", ""), fields("friend-change"));
        // After the release the client asks for the friends list again; its request now shows a
        // third field of "0".
        assertEquals(List.of("" + me, "3", "0"), fields("player-list")); // the list again, without 大雄
        waitFor("the new list", () -> window() instanceof FriendScreen && mine.items != null && mine.items.length == 3
                && !canvas().loading, 10000);
        assertEquals("-1", client.getSetting(25));
    }

    // ---------------------------------------------------------------- helpers

    static BaseScreen window() { return canvas().currentWindow; }

    static String body() {
        // Keeps the array in a local so that the null check and the join both use the same
        // reference.
        String[] b = canvas().body;
        // Returns "" when no body is set, so callers can call contains() while no dialog shows.
        return b == null ? "" : String.join("", b);
    }

    /** The fields of the next request of this kind the server got. */
    static List<String> fields(String kind) throws InterruptedException {
        // Waits up to 10 s. A null result means no such request came, and the assertion reports
        // the kind.
        GameServer.Entry e = Stubs.game.waitFor(kind, 10000);
        assertNotNull("no " + kind + " request", e);
        return e.fields();
    }

    /** The fields of the last request of this kind the server got. */
    static List<String> last(String kind) {
        List<String> f = null;
        // Keeps overwriting f, so it ends with the newest matching entry that has in() set, or
        // null when there is none.
        for (GameServer.Entry e : Stubs.game.log()) if (e.in() && e.kind().equals(kind)) f = e.fields();
        return f;
    }

    static FriendScreen waitList(int listKind) throws InterruptedException {
        // The wait also requires loading to be finished, so items are filled before the caller
        // reads them.
        waitFor("the list", () -> window() instanceof FriendScreen && ((FriendScreen) window()).listKind == listKind
                && !canvas().loading, 10000);
        return (FriendScreen) window();
    }

    /** Turns the hub's carousel to the entry and opens it. */
    static void hub(String label) throws InterruptedException {
        // Presses RIGHT at most 12 times. If the label never comes up, FIRE still opens whatever
        // entry is selected, and the caller's next wait then times out.
        for (int i = 0; i < 12 && !label.equals(((LobbyScreen2) window()).selectedLabel); i++) press(RIGHT);
        press(FIRE);
    }
}
