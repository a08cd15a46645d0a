/*
 * Walks the 充值中心 list of one logged-in account against the billing and game stubs, tests a to g in
 * name order, each starting from the screen the previous one left. Helpers identify screens by the
 * RechargeScreen state they wait for: 20 is the list, and each entry has its own page state. They
 * move the list cursor from the top, so any entry can be opened by index. Coins are checked in
 * three places: the stub account, the client's setting 21 and the receipt lines. billingSince
 * slices the vendor stub's request log so that each test sees only its own billing calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;
import stubs.Stubs;
import stubs.VendorServer;

/** 充值中心 from the lobby hub, against the unpaid billing stand-in: one session, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RechargeTest {
    /**
     * The stub's record for the logged-in number, found through setting 0 after login. Tests
     * change its coins directly to make a change on the server side.
     */
    static GameServer.Account account;

    @BeforeClass
    public static void login() throws Exception {
        loginToMenu();
        closeLoginDialogs();
        account = Stubs.game.account(client().getSetting(0));
    }

    /** The registration note (FIRE) and the login's recharge offer (type 15, declined with the right key). */
    static void closeLoginDialogs() throws Exception {
        // Polls up to 40 times, sleeping 200 ms whenever no dialog shows, so about eight seconds
        // without the offer fails the login. Any other dialog is closed with FIRE until the
        // type-15 offer appears.
        for (int i = 0; i < 40; i++) {
            boolean shown = (Boolean) get(canvas(), "dialogShowing");
            if (shown && canvas().dialogType == 15) { press(RIGHT_SOFT); return; }
            if (shown) press(FIRE); else Thread.sleep(200);
        }
        throw new AssertionError("no login offer");
    }

    static RechargeScreen screen(int state) throws Exception {
        waitFor("recharge screen " + state, () -> canvas().currentWindow instanceof RechargeScreen
                && ((RechargeScreen) canvas().currentWindow).state == state && !canvas().loading, 10000);
        return (RechargeScreen) canvas().currentWindow;
    }

    static void toList(int key) throws Exception { press(key); screen(20); }

    static String[] lines(Object window) { return (String[]) get(window, "items"); }

    /** Moves the list's cursor to entry i, opens it and waits for that entry's screen. */
    static RechargeScreen open(int i, int state) throws Exception {
        // UP is pressed eight times before i downs, so i counts from the top of the seven-entry
        // list.
        for (int k = 0; k < 8; k++) press(UP);
        for (int k = 0; k < i; k++) press(DOWN);
        press(FIRE);
        return screen(state);
    }

    static List<String> billingSince(int from) {
        // subList is a view on the live log; callers turn it into a string at once, before later
        // requests change the log.
        return VendorServer.billingLog.subList(from, VendorServer.billingLog.size());
    }

    /** Sets the coins on the server and lets 蛙幣帳戶查詢 (0x010108 kind 4) bring them to the client. */
    static void serverCoins(long coins) throws Exception {
        account.coins = coins;
        // Entry 6 is 蛙幣帳戶查詢, state 30. The wait ends when the queried balance reaches setting 21.
        open(6, 30);
        waitFor("the balance", () -> ("" + coins).equals(client().getSetting(21)), 5000);
    }

    @Test
    public void a_lobbyHubListsTheChannelsAndASubListItsAmounts() throws Exception {
        press(FIRE); // main menu entry 0: the lobby hub
        waitFor("the lobby", () -> canvas().currentWindow instanceof LobbyScreen2, 5000);
        // Moves left at most twelve times until the hub's selected label is 充值中心.
        for (int i = 0; i < 12 && !"充值中心".equals(LobbyScreen2.menuLabels[LobbyScreen2.selectedIndex]); i++) press(LEFT);
        press(FIRE);
        assertArrayEquals(new String[] {"直接購買500蛙幣", "WAP話費充值", "充值卡充值", "短信充值", "申請VIP", "取消VIP", "蛙幣帳戶查詢"},
                lines(screen(20)));
        assertEquals("[85291234567, 0, 0, 21, 10]", Stubs.game.waitFor("recharge-list", 1000).fields().toString());

        RechargeScreen amounts = open(1, 21);
        assertEquals("WAP話費充值", amounts.text);
        // Two amounts are offered. The third line describes the selected one: after one RIGHT it
        // is the 1000 offer, charged in two parts.
        assertArrayEquals(new String[] {"500蛙幣", "1000蛙幣"}, (String[]) get(amounts, "itemNames"));
        press(RIGHT);
        assertEquals("1000蛙幣，分兩次扣話費港幣5元", lines(amounts)[2]);
        press(RIGHT); // wraps round to the first amount
        assertEquals("500蛙幣，扣話費港幣5元", lines(amounts)[2]);
        toList(RIGHT_SOFT);
    }

    @Test
    public void b_directPurchaseIsRefusedByDefault() throws Exception {
        int from = VendorServer.billingLog.size();
        RechargeScreen notice = open(0, 34);
        assertEquals("付費提示", notice.text);
        assertEquals("購買500蛙幣，收費港幣5元，確定購買嗎？", lines(notice)[0]);
        press(FIRE);
        // The same screen object moves to state 22 with the failure text. The log must hold just
        // the one buy request, and the balance stays at 1000 on both sides.
        waitFor("the refusal", () -> canvas().currentWindow == notice && notice.state == 22
                && lines(notice)[0].startsWith("付款未完成"), 10000);
        assertEquals("[GET /billing/buy.jsp {coins=500, item=401, uid=" + account.uid + "}]", billingSince(from).toString());
        assertEquals("1000", client().getSetting(21));
        assertEquals(1000, account.coins);
    }

    @Test
    public void c_directPurchaseSucceedsWhenTheTestMarksItPaid() throws Exception {
        // From here on the vendor stub accepts this uid's charges, so the same purchase gives a
        // receipt: 1000 + 500 = 1500.
        VendorServer.markChargesPaid(account.uid);
        toList(FIRE);
        open(0, 34);
        press(FIRE);
        RechargeScreen result = screen(22);
        waitFor("the receipt", () -> lines(result).length == 3, 5000);
        assertArrayEquals(new String[] {"購買前的蛙幣：1000", "本次購買蛙幣：500", "我現有蛙幣：1500"}, lines(result));
        assertEquals(1500, account.coins);
        // the game server's coin push (0x640103): balance and scrolling notice
        waitFor("the scrolling notice", () -> "您已成功充值500蛙幣".equals(get(canvas(), "scrollText"))
                || canvas().scrollQueue.contains("您已成功充值500蛙幣"), 5000);
        assertEquals("1500", client().getSetting(21));
    }

    @Test
    public void d_coinAccountShowsTheBalanceAndTheLastRecharges() throws Exception {
        toList(FIRE);
        serverCoins(1600); // changed on the server side: the query reads it back
        press(LEFT_SOFT);
        // LEFT_SOFT on the account page opens state 31. Its table has two rows, the second
        // starting with 500.
        String[][] rows = (String[][]) get(screen(31), "tableData");
        assertEquals(2, rows.length);
        assertEquals("500", rows[1][0]);
        toList(RIGHT_SOFT);
    }

    @Test
    public void e_wapChargeRunsItsQueuedTasksOneAfterAnother() throws Exception {
        int from = VendorServer.billingLog.size();
        open(1, 21);
        press(RIGHT, FIRE); // 1000 coins: two charges of 500
        // Coins go from 1600 to 2600 only after both charges of 500, and an idle task runner with
        // an empty queue shows that no task is left.
        waitFor("both charges", () -> account.coins == 2600 && canvas().taskIdle && canvas().taskQueue.isEmpty(), 20000);
        assertEquals("[200, 202]", Stubs.game.waitFor("recharge-wap", 1000).fields().toString());
        // Order numbers vary, so they are replaced with N. The log shows each part fetched and
        // confirmed before the next part starts.
        assertEquals("[GET /billing/wap.jsp {order=N, part=1}, POST /billing/confirm.jsp {order=N, part=1}, "
                + "GET /billing/wap.jsp {order=N, part=2}, POST /billing/confirm.jsp {order=N, part=2}]",
                billingSince(from).toString().replaceAll("order=\\d+", "order=N"));
        waitFor("the balance", () -> "2600".equals(client().getSetting(21)), 5000);
        assertEquals("我現有蛙幣：2600", lines(screen(22))[2]);
    }

    @Test
    public void f_prepaidCardFormPostsToBillingAndShowsTheResult() throws Exception {
        while ((Boolean) get(canvas(), "dialogShowing") || !canvas().pendingMessages.isEmpty()) press(FIRE); // the charges' notices
        toList(FIRE);
        open(2, 32);
        press(RIGHT, FIRE); // the 100 card
        waitFor("the card form", () -> current() instanceof Form, 5000);
        Form form = (Form) current();
        ((TextField) form.get(1)).setString("20001234");
        ((TextField) form.get(2)).setString("8888");
        // Fires the form's OK command as the soft key would. The card of value 100 adds 1000
        // coins, from 2600 to 3600.
        fire(form, Command.OK);
        waitFor("the card's result", () -> account.coins == 3600, 10000);
        RechargeScreen result = screen(22);
        waitFor("the receipt", () -> lines(result).length == 3 && lines(result)[2].equals("我現有蛙幣：3600"), 5000);
        // The last billing request must carry the serial and pin typed into the form, with value
        // 100.
        assertTrue(VendorServer.billingLog.get(VendorServer.billingLog.size() - 1)
                .matches("POST /billing/card.jsp \\{order=\\d+, pin=8888, serial=20001234, uid=" + account.uid + ", value=100}"));
    }

    @Test
    public void g_vipIsRefusedWithoutEnoughCoins() throws Exception {
        toList(FIRE);
        serverCoins(3000);
        toList(RIGHT_SOFT);
        open(4, 23);
        press(FIRE); // under 4000: the client offers a recharge and sends nothing
        waitFor("the offer", () -> (Boolean) get(canvas(), "dialogShowing")
                && String.join("", canvas().body).equals("您当前蛙币不足，无法进行此操作，是否立即获取蛙币？"), 5000);
        // After the offer, the recharge list at state 20 is current. The right soft key declines,
        // and the game stub must hold no vip request.
        screen(20);
        press(RIGHT_SOFT);
        assertTrue(Stubs.game.log().stream().noneMatch(e -> e.kind().equals("vip")));

        serverCoins(5000); // enough for the client's check, not for the 8000 fee
        toList(RIGHT_SOFT);
        open(4, 23);
        press(FIRE);
        // The server's refusal arrives at state 25, and nothing changes: setting 28 stays 0, the
        // account is not VIP and its coins are still 5000.
        assertEquals("您的蛙幣不足8000，申請VIP失敗", lines(screen(25))[0]);
        assertEquals("0", client().getSetting(28));
        assertEquals(0, account.vip);
        assertEquals(5000, account.coins);
    }

    /** Fires the screen's own command of this type through its listener, as the phone's soft key does. */
    static void fire(Displayable d, int type) throws Exception {
        // Every command of that type is fired, each through the listener read from the screen's
        // listener field.
        for (Object c : commands(d)) {
            if (((Command) c).getCommandType() == type) ((CommandListener) get(d, "listener")).commandAction((Command) c, d);
        }
    }
}
