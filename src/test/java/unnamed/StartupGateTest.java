/*
 * Drives a first launch through the sound prompt and then the subscription gate, using a number
 * the operator stub refuses. Tests run in name order and share one client session: a_ must answer
 * the prompt before b_ can reach the gate, and c_ restarts the client to read the settings that a_
 * saved.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.OperatorEndpoint;
import stubs.Stubs;

/** A new handset whose number is not paid: the sound question, then the subscription gate refuses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupGateTest {
    @BeforeClass
    public static void start() throws Exception {
        launch(true);
        // State 2 is where the key sequence of a_ applies; the other tests only reach their
        // screens after a_ has answered it.
        waitFor("the sound question", () -> PromptScreen.state == 2, 20000);
    }

    @Test
    public void a_soundOnAtTheChosenVolumeAndDontAskAgain() throws Exception {
        assertEquals("60", client().getSetting(51));
        press(LEFT, DOWN, DOWN, FIRE, UP, UP, FIRE); // volume 60 -> 40, tick "以後不再提示", then "是"
        SoundPlayer sound = client().getSoundPlayer();
        // Playback starts asynchronously, so the player field is polled before the volume is
        // checked; reading it earlier could race.
        waitFor("start.mid to be played", () -> get(sound, "player") != null, 10000);
        assertEquals(40, get(sound, "volume"));
        assertEquals("1", client().getSetting(8));
        assertEquals("0", client().getSetting(36));
    }

    @Test
    public void b_unpaidNumberIsRefusedAndTheGameExits() throws Exception {
        waitFor("the subscription gate's grid", () -> canvas().currentWindow instanceof ImageGrid, 20000);
        press(FIRE); // tile 0: go on
        waitFor("the charge text", () -> canvas().currentWindow instanceof MenuPanel, 20000);
        MenuPanel panel = (MenuPanel) canvas().currentWindow;
        assertEquals(20, panel.state);
        assertTrue(String.join("", (String[]) get(panel, "items")).contains("每月收費港幣20元"));
        press(LEFT_SOFT); // confirm: the order goes to the operator
        // The refusal text replaces the items of the same panel, so the reference taken above is
        // polled rather than the current window.
        waitFor("the refusal", () -> String.join("", (String[]) get(panel, "items")).startsWith("訂購遊戲服務失敗"), 20000);
        assertEquals(1, OperatorEndpoint.orders.size());
        assertTrue(OperatorEndpoint.orders.get(0), OperatorEndpoint.orders.get(0).startsWith("POST aoc=2&gameid=0"));
        press(FIRE);
        waitFor("the game to exit", GameHarness::exited, 5000);
        // No login appears in the game stub's log, so the refused order kept the client away from
        // the game server.
        assertTrue(Stubs.game.log().stream().noneMatch(e -> e.kind().equals("login")));
    }

    @Test
    public void c_theSoundChoiceIsReadBackAtTheNextStart() throws Exception {
        // The indexes of the returned array match the getSetting numbers used in a_, e.g. setting
        // 51, which went from "60" to "40".
        String[] settings = restartAndRead();
        assertEquals("1", settings[8]);
        assertEquals("40", settings[51]);
        assertEquals("0", settings[36]);
    }
}
