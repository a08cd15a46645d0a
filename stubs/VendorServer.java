package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's subscription server (http://info.vendor.example:9566/carrier/auth/...), in the reply
 * formats that the client's Updater parses. It answers unpaid: not subscribed, no free trial, and an order URL
 * (the operator's subscribe endpoint) with its charge text. Only a test's own call (markPaid) makes a number paid.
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
        return null;
    }
}
