// Part of the game-server stand-in (not the real server): the recharge centre, VIP, the coin account and the item shop.
package stubs;

import static stubs.GameServer.esc;
import static stubs.GameServer.sub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The game server's side of buying coins (蛙幣). The client lists the recharge channels this service sends
 * (0x640102) and charges through the vendor's billing server (VendorServer, http://pay.vendor.example:9566/billing/),
 * which tells this service what it charged (credit, wapStep, wapResult). Only the billing server credits coins.
 * Channels (records of 0x640102: host, SMS text, description, id, name, has sub-list, type, path, -, coins):
 * 401 type 4 direct purchase; 200 type 2 WAP charge with the sub-list 201/202 (one charge of 500 coins each part);
 * 300 type 3 prepaid card (values in the host field); 100 type 1 premium SMS.
 */
public final class RechargeService {
    /** The billing host as the client puts it after "http://" (stubs/hosts maps it to this machine). */
    public static final String BILLING = "pay.vendor.example:9566";
    public static final long VIP_FEE = 8000, PART = 500;
    static final long[] SHOP_PRICES = {500, 500};
    static final long HOUR = 3600000L;

    static volatile GameServer gs;
    private static final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RechargeService");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong nextOrder = new AtomicLong(70001);
    /** A WAP charge (type 2) or a card: who pays, who gets the coins, and how much each part is. */
    record Order(long id, long payer, long target, int mode, int item, int parts, long coinsPerPart) {}
    static final Map<Long, Order> orders = new ConcurrentHashMap<>();
    /** Last recharges per uid, newest first: {coins, date}. */
    static final Map<Long, LinkedList<String[]>> history = new ConcurrentHashMap<>();
    /** End of each boost item per uid: uid -> {end of 701, end of 608} in ms. */
    static final Map<Long, long[]> boosts = new ConcurrentHashMap<>();

    static void install(GameServer server) {
        gs = server;
        // requestUserInfo(phone or uid, kind 0 = channels / 2 = last recharges, channel, op, sp)
        server.addRule("recharge-list", r -> r.untyped(5) && r.s().account != null && (r.is(1, "0") || r.is(1, "2"))
                && (r.is(2, "0") || r.is(2, "200")), RechargeService::list);
        // sendIntPair(channel with a sub-list, amount id): a WAP charge
        server.addRule("recharge-wap", r -> r.untyped(2) && r.is(0, "200") && (r.is(1, "201") || r.is(1, "202")),
                RechargeService::wap);
        // sendBytes(target uid, 0, card value, serial, pin, card value): a prepaid card
        server.addRule("recharge-card", r -> r.untyped(6) && r.s().account != null && r.is(1, "0")
                && r.str(2).equals(r.str(5)) && r.str(2).matches("\\d+") && r.str(0).matches("\\d+"),
                RechargeService::card);
        // sendItemTrade(uid, 5 = apply for VIP / 6 = cancel VIP, 0)
        server.addRule("vip", r -> r.untyped(4) && (r.is(1, "5") || r.is(1, "6")) && r.is(2, "0") && r.is(3, "0"),
                RechargeService::vip);
        // sendIntPair(701 or 608, game id): the shop opened; prices and remaining time
        server.addRule("shop-open", r -> r.untyped(2) && (r.is(0, "701") || r.is(0, "608")) && r.is(1, GameServer.GAME_ID),
                RechargeService::shopOpen);
        // sendGameRequest(item, price, 1, target, game id, mode): a boost item bought from the shop
        server.addRule("shop-buy", r -> r.untyped(6) && (r.is(0, "701") || r.is(0, "608")) && r.is(2, "1"),
                RechargeService::shopBuy);
        // the boost items go into the shared price table, which the server sends after a login (0x110204)
        server.prices.put(701, new Object[] {1, SHOP_PRICES[0], "雙倍經驗值"});
        server.prices.put(608, new Object[] {1, SHOP_PRICES[1], "雙倍戰力"});
    }

    private static String[] channel(String host, String sms, String desc, int id, String name, int sub, int type,
            String path, long coins) {
        return new String[] {esc(host), esc(sms), esc(desc), "" + id, esc(name), "" + sub, "" + type, esc(path), "",
                "" + coins};
    }

    private static void list(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        if (r.is(1, "2")) { // 0x640104: uid, n, n x "coins}date"
            List<String> f = new ArrayList<>();
            List<String[]> h = new ArrayList<>(history.getOrDefault(a.uid, new LinkedList<>()));
            f.add("" + a.uid);
            f.add("" + Math.min(5, h.size()));
            for (int i = 0; i < h.size() && i < 5; i++) f.add(sub(h.get(i)[0], esc(h.get(i)[1])));
            r.s().send(0x640104, f.toArray(new String[0]));
            return;
        }
        List<String[]> ch = new ArrayList<>();
        int mode = Integer.parseInt(r.str(2));
        if (mode == 0) {
            ch.add(channel(BILLING, "", "購買500蛙幣，收費港幣5元，確定購買嗎？", 401, "直接購買500蛙幣", 0, 4,
                    "/billing/buy.jsp?uid=" + a.uid + "&item=401&coins=500", 500));
            ch.add(channel("", "", "", 200, "WAP話費充值", 1, 2, "", 0));
            ch.add(channel("50,100", "", "請選擇充值卡面額，每1元可得10蛙幣", 300, "充值卡充值", 0, 3, "", 0));
            ch.add(channel("50012345", "WW500", "發送短信購買500蛙幣", 100, "短信充值", 0, 1, "", 500));
        } else {
            ch.add(channel(BILLING, "", "500蛙幣，扣話費港幣5元", 201, "500蛙幣", 0, 2, "", 500));
            ch.add(channel(BILLING, "", "1000蛙幣，分兩次扣話費港幣5元", 202, "1000蛙幣", 0, 2, "", 1000));
        }
        // 0x640102: mode, -, -, -, -, k, k records
        List<String> f = new ArrayList<>(List.of("" + mode, "0", "", "", "", "" + ch.size()));
        for (String[] c : ch) f.add(sub((Object[]) c));
        r.s().send(0x640102, f.toArray(new String[0]));
    }

    private static void wap(GameServer.Req r) throws IOException {
        int item = Integer.parseInt(r.str(1));
        int parts = item == 202 ? 2 : 1;
        Order o = new Order(nextOrder.getAndIncrement(), r.uid(), r.uid(), 200, item, parts, PART);
        orders.put(o.id, o);
        // 0x64010c: serviceMode, butReq, notice, pay host, n, n x "path}follow"; each part is one queued HTTP task
        List<String> f = new ArrayList<>(List.of("200", "" + item,
                esc("已提交" + parts * PART + "蛙幣的充值，共" + parts + "次扣費"), BILLING, "" + parts));
        for (int p = 1; p <= parts; p++) f.add(sub("/billing/wap.jsp?order=" + o.id + "&part=" + p, ""));
        r.s().send(0x64010c, f.toArray(new String[0]));
    }

    private static void card(GameServer.Req r) throws IOException {
        long target = Long.parseLong(r.str(0)), value = Long.parseLong(r.str(2));
        Order o = new Order(nextOrder.getAndIncrement(), r.uid(), target, 300, 300, 1, value * 10);
        orders.put(o.id, o);
        // 0x640106: -, -, body to POST, billing host and path
        r.s().send(0x640106, "" + r.uid(), "0",
                esc("order=" + o.id + "&uid=" + target + "&value=" + value + "&serial=" + r.str(3) + "&pin=" + r.str(4)),
                BILLING + "/billing/card.jsp");
    }

    private static void vip(GameServer.Req r) throws IOException {
        GameServer.Account a = gs.account(Long.parseLong(r.str(0)));
        if (a == null || a != r.s().account) return;
        // 0x010108: uid, kind, ok, message, amount
        if (r.is(1, "5")) {
            if (a.vip == 1) r.s().send(0x010108, "" + a.uid, "5", "0", esc("您已經是VIP用戶"), "0");
            else if (a.coins < VIP_FEE) r.s().send(0x010108, "" + a.uid, "5", "0", esc("您的蛙幣不足" + VIP_FEE + "，申請VIP失敗"), "0");
            else {
                a.coins -= VIP_FEE;
                a.vip = 1;
                r.s().send(0x010108, "" + a.uid, "5", "1", "", "" + VIP_FEE);
            }
        } else if (a.vip != 1) {
            r.s().send(0x010108, "" + a.uid, "6", "0", esc("您不是VIP用戶"), "0");
        } else {
            a.vip = 0;
            r.s().send(0x010108, "" + a.uid, "6", "1", "", "0");
        }
    }

    private static long left(long uid, int i) {
        long[] b = boosts.get(uid);
        return b == null ? 0 : Math.max(0, b[i] - System.currentTimeMillis());
    }

    private static void shopOpen(GameServer.Req r) throws IOException {
        int i = r.is(0, "701") ? 0 : 1;
        gs.sendPrices(r.s());
        // 0x110304: item, ms left, warn
        r.s().send(0x110304, r.str(0), "" + left(r.uid(), i), "0");
    }

    private static void shopBuy(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        if (a == null) return;
        int i = r.is(0, "701") ? 0 : 1;
        long price = gs.price(Integer.parseInt(r.str(0)));
        // 0x110302: item, coins, -, result (0 bought, 1 not enough coins, -1 refused), ms left
        if (Long.parseLong(r.str(1)) != price) {
            r.s().send(0x110302, r.str(0), "" + a.coins, "0", "-1", "" + left(a.uid, i));
        } else if (a.coins < price) {
            r.s().send(0x110302, r.str(0), "" + a.coins, "0", "1", "" + left(a.uid, i));
        } else {
            a.coins -= price;
            long[] b = boosts.computeIfAbsent(a.uid, k -> new long[2]);
            b[i] = Math.max(b[i], System.currentTimeMillis()) + HOUR;
            r.s().send(0x110302, r.str(0), "" + a.coins, "0", "0", "" + left(a.uid, i));
        }
    }

    // ---------------------------------------------------------------- called by the billing server (VendorServer)

    /** The billing server charged the payer: the coins go to the account, which is told by 0x640103. */
    static long credit(long uid, long coins) {
        GameServer.Account a = gs.account(uid);
        if (a == null) return -1;
        a.coins += coins;
        history.computeIfAbsent(uid, k -> new LinkedList<>())
                .addFirst(new String[] {"" + coins, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())});
        long now = a.coins;
        // 0x640103: -, -, -, coins now, scrolling notice
        later.schedule(() -> gs.push(uid, 0x640103, "" + uid, "" + coins, "0", "" + now,
                esc("您已成功充值" + coins + "蛙幣")), 300, TimeUnit.MILLISECONDS);
        return now;
    }

    static Order order(String id) {
        try {
            return orders.get(Long.parseLong(id));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** A queued WAP part reached billing: the server has the client confirm it by a POST (0x640108 type 1). */
    static void wapStep(Order o, String part) {
        later.schedule(() -> gs.push(o.payer, 0x640108, "" + o.id, "" + o.mode, "" + o.item, "1", BILLING,
                "/billing/confirm.jsp", "", "2", "2", sub("order", o.id), sub("part", esc(part))),
                300, TimeUnit.MILLISECONDS);
    }

    /** The confirm POST was answered: 0x640108 type 2 (done) or 3 (failed), which frees the client's queue. */
    static void wapResult(Order o, boolean paid) {
        later.schedule(() -> gs.push(o.payer, 0x640108, "" + o.id, "" + o.mode, "" + o.item, paid ? "2" : "3", "",
                "", "", "0", "0"), 300, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- test controls (no user path calls them)

    /** Pushes 0x78010f: a coin change from outside the recharge centre (an event's gift), with its notice. */
    public static boolean giveCoins(long uid, long coins, String notice) {
        GameServer.Account a = gs.account(uid);
        if (a == null) return false;
        a.coins += coins;
        return gs.push(uid, 0x78010f, "0", esc(notice), "" + a.coins);
    }
}
