/*
 * Runs one launched game through three tests that must run in name order, a to c, each starting
 * from the screen the previous one left. The @BeforeClass method sets up the stubs before launch
 * and waits for the sound question, so test a can answer it at once, test b meets the refusal at
 * the subscription gate, and test c closes the socket on the connection that test b's login
 * opened.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.CarrierPage;
import stubs.Stubs;
import stubs.VendorServer;

/** Sound off; a paid number whose login the game server refuses; then the server closes the socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LostConnectionTest {
    @BeforeClass
    public static void start() throws Exception {
        Stubs.start();
        // The number is marked paid and its refusal registered before launch(true), because the
        // client sends its login once it passes the subscription gate in test b.
        VendorServer.markPaid(CarrierPage.msisdn);
        Stubs.game.refuseLogin(CarrierPage.msisdn, "帳號已被凍結");
        launch(true);
        waitFor("the sound question", () -> PromptScreen.state == 2, 20000);
    }

    @Test
    public void a_soundOffStaysSilent() throws Exception {
        press(DOWN, FIRE); // 否
        waitFor("the choice", () -> "0".equals(client().getSetting(8)), 5000);
        SoundPlayer sound = client().getSoundPlayer();
        sound.play("start.mid", 1);
        // The one-second sleep gives any asynchronous start of playback time to happen; with sound
        // off the player field must still be null.
        Thread.sleep(1000);
        assertNull(get(sound, "player"));
    }

    @Test
    public void b_refusedLoginShowsItsMessage() throws Exception {
        waitFor("the subscription gate's grid", () -> canvas().currentWindow instanceof ImageGrid, 20000);
        press(FIRE);
        assertEquals(CarrierPage.msisdn, Stubs.game.waitFor("login", 10000).fields().get(0));
        // The refusal reply carries the refusal text among its fields, and the client must show
        // that same text while setting 0 stays at "-1".
        assertEquals(List.of("2", "1", "1", "", "1", "帳號已被凍結", "-1"), Stubs.game.waitFor("0x000000", 5000).fields());
        waitFor("the refusal", () -> shown().equals("帳號已被凍結"), 5000);
        assertTrue(canvas().currentWindow instanceof PromptScreen);
        assertEquals("-1", client().getSetting(0));
    }

    @Test
    public void c_closedSocketGivesTheDisconnectDialog() throws Exception {
        Stubs.game.stop(); // the server goes away and closes the socket
        waitFor("the disconnect dialog", () -> canvas().dialogType == 13 && shown().equals("301)"), 5000);
        assertNull(client().connection);
        assertTrue(canvas().currentWindow instanceof PromptScreen);
        // The dialog's button may already have ended the game, so FIRE is pressed only while it is
        // still running.
        if (!exited()) press(FIRE); // its only button exits
        waitFor("the game to exit", GameHarness::exited, 5000);
    }
}
