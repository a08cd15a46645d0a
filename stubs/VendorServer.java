package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's subscription server (http://info.vendor.example:9566/carrier/auth/...), in the reply
 * formats that the client's Updater parses. It answers unpaid: not subscribed, no free trial, and an order URL
 * (the operator's subscribe endpoint) with its charge text. Only a test's own call (markPaid) makes a number paid.
 * It is also the vendor's billing server for coin purchases (http://pay.vendor.example:9566/billing/, see bill):
 * every charge is refused unless a test's own call (markChargesPaid) has made that user's charges paid.
 */
public class VendorServer extends HttpStandIn {
    static final Set<String> paid = ConcurrentHashMap.newKeySet();

    /** For tests only: no user path reaches this. */
    public static void markPaid(String mdn) { paid.add(mdn); }

    public static boolean isPaid(String mdn) { return mdn != null && paid.contains(mdn); }

    String answer(String path, Map<String, String> q, String body, HttpExchange ex) {
        String mdn = q.get("mdn");
        if (path.endsWith("/carrier_subscribeinfo.jsp")) return isPaid(mdn) ? "1:A" : "0:0";
        // "0:" with a detail: no free trial for this number (the client's trialState 1)
        if (path.endsWith("/preload_3_subscribeinfo_mas.jsp")) return "0:none";
        if (path.endsWith("/preload_3_getinfo.jsp"))
            return "OK:http://order.operator.example:8088/subscribe?aoc=" + q.get("aoc")
                    + "#訂購蛙蛙麻將遊戲服務，每月收費港幣20元，確定訂購嗎？";
        if (path.endsWith("/preload_3_subscribe_masdb.jsp")) return isPaid(mdn) ? "1:A" : "0:0";
        if (path.startsWith("/billing/")) return bill(path, q, ex);
        return null;
    }

    // ---------------------------------------------------------------- billing (http://pay.vendor.example:9566/billing/)

    /** uids whose charges go through; for tests only (markChargesPaid): no user path reaches it. */
    static final Set<Long> chargesPaid = ConcurrentHashMap.newKeySet();
    /** Every billing request as "METHOD /path key=value...", oldest first. */
    public static final List<String> billingLog = new CopyOnWriteArrayList<>();

    /** For tests only: from now on the charges this user makes are paid (and credited in the game server). */
    public static void markChargesPaid(long uid) { chargesPaid.add(uid); }

    /**
     * The replies the client's HttpTask reads: "success:&lt;coins now&gt;" (paid; the coins are credited in the game
     * server first) or "fail &lt;text&gt;" (not paid). A WAP part (wap.jsp) only opens the charge; the game server
     * then has the client confirm it by a POST to confirm.jsp (0x640108).
     */
    private String bill(String path, Map<String, String> q, HttpExchange ex) {
        billingLog.add(ex.getRequestMethod() + " " + path + " " + new java.util.TreeMap<>(q));
        if (path.equals("/billing/buy.jsp")) {
            long uid = Long.parseLong(q.getOrDefault("uid", "-1"));
            if (!chargesPaid.contains(uid)) return "fail 付款未完成，本次購買不成功，未有扣費。";
            return "success:" + RechargeService.credit(uid, Long.parseLong(q.getOrDefault("coins", "0")));
        }
        RechargeService.Order o = RechargeService.order(q.get("order"));
        if (o == null) return "error 訂單不存在";
        if (path.equals("/billing/wap.jsp")) {
            RechargeService.wapStep(o, q.get("part"));
            return "ok";
        }
        boolean paid = chargesPaid.contains(o.payer()) && "POST".equals(ex.getRequestMethod());
        if (path.equals("/billing/confirm.jsp")) {
            RechargeService.wapResult(o, paid);
            return paid ? "success:" + RechargeService.credit(o.target(), o.coinsPerPart()) : "fail 扣費不成功，未有扣費。";
        }
        if (path.equals("/billing/card.jsp")) {
            return paid ? "success:" + RechargeService.credit(o.target(), o.coinsPerPart()) : "fail 充值卡無效，充值不成功。";
        }
        return null;
    }
}
