/*
 * Opens the item shop through the 0-key menu of one logged-in account and runs tests a to c in
 * name order over one session. Test a buys with 1000 coins, leaving 500, and then reopens the
 * shop. Test b lowers the stub account to 100, so the next buy gives the recharge offer and leads
 * to the recharge list. Test c pushes 700 coins from the recharge service stub and expects the
 * client to show 800.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;
import stubs.RechargeService;
import stubs.Stubs;

/** The item shop from the 0-key menu, its "not enough coins" offer, and the coin pushes. One session, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * The stub's record for the logged-in number; tests set its coins directly.
     */
    static GameServer.Account account;

    @BeforeClass
    public static void login() throws Exception {
        loginToMenu();
        RechargeTest.closeLoginDialogs();
        account = Stubs.game.account(client().getSetting(0));
    }

    static void openShop() throws Exception {
        press('0');
        // The 0-key menu's third entry must be 社區商店 before the two downs and FIRE that open it.
        assertEquals("社區商店", ((String[]) get(canvas().menu, "items"))[2]);
        press(DOWN, DOWN, FIRE);
        waitFor("the shop", () -> canvas().shopPanel != null && canvas().shopPanel.visible, 5000);
    }

    @Test
    public void a_zeroKeyShopShowsPricesBuysAndShowsTheRemainingTime() throws Exception {
        openShop();
        assertArrayEquals(new long[] {500, 500}, (long[]) get(canvas().shopPanel, "prices"));
        assertEquals("[701, 1016]", Stubs.game.waitFor("shop-open", 3000).fields().toString());
        assertEquals("[608, 1016]", Stubs.game.waitFor("shop-open", 3000).fields().toString());
        press(FIRE); // buy one hour of 雙倍經驗值 with 1000 coins
        waitFor("the purchase", () -> "購買成功，雙倍經驗值有效時間增加1小時。".equals(shown()), 5000);
        // The buy reply's fourth field is "0" here and "1" in test b, where coins are too few.
        assertEquals("0", Stubs.game.waitFor("0x110302", 1000).fields().get(3));
        // expBonus counts down in milliseconds from one hour, 3600000, and the lower bound leaves
        // ten seconds for the check.
        assertTrue(ItemCatalog.expBonus > 3590000L && ItemCatalog.expBonus <= 3600000L); // counting down from one hour
        // 1000 coins less the 500 price leaves 500 on the stub.
        assertEquals(500, account.coins);
        press(FIRE, RIGHT_SOFT); // close the note, then the shop
        assertFalse(canvas().shopPanel != null && canvas().shopPanel.visible);

        openShop(); // the remaining time now comes from the server (0x110304)
        Stubs.game.waitFor("shop-open", 3000);
        // After reopening, the server's figure must be under one hour and above 3500000, so some
        // time has been counted down.
        waitFor("the remaining time", () -> ItemCatalog.expBonus < 3600000L && ItemCatalog.expBonus > 3500000L, 5000);
    }

    @Test
    public void b_tooFewCoinsLeadToTheRechargeOffer() throws Exception {
        // Set on the stub only. The shop is open again from the end of test a, so FIRE tries the
        // same buy.
        account.coins = 100;
        press(FIRE);
        waitFor("the offer", () -> canvas().dialogType == 11
                && "您当前蛙币不足，无法进行此操作，是否立即获取蛙币？".equals(shown()), 5000);
        assertEquals("1", Stubs.game.waitFor("0x110302", 1000).fields().get(3));
        // Accepting the offer (dialog type 11) closes the shop and opens the recharge list at
        // state 20, and no coins are taken.
        press(FIRE);
        waitFor("the recharge centre", () -> canvas().currentWindow instanceof RechargeScreen
                && ((RechargeScreen) canvas().currentWindow).state == 20, 5000);
        assertFalse(canvas().shopPanel.visible);
        assertEquals(100, account.coins);
    }

    @Test
    public void c_coinPushUpdatesTheBalanceAndShowsItsNotice() throws Exception {
        // giveCoins must report success. The push raises the balance from 100 to 800 and shows its
        // text.
        assertTrue(RechargeService.giveCoins(account.uid, 700, "活動獎勵700蛙幣"));
        waitFor("the notice", () -> "活動獎勵700蛙幣".equals(shown()), 5000);
        assertEquals("800", client().getSetting(21));
    }
}
