package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's subscribe endpoint (the order URL that the vendor hands out). The operator knows the
 * caller by its network, here the carrier page's number. It refuses every order (X-H3G-PROD-RESPONSE-CODE 402)
 * unless a test's own call has set {@link #accept}.
 */
public class OperatorEndpoint extends HttpStandIn {
    /** For tests only. */
    public static volatile boolean accept = false;
    /** Every order as "METHOD body", oldest first. */
    public static final List<String> orders = new CopyOnWriteArrayList<>();

    String answer(String path, Map<String, String> q, String body, HttpExchange ex) {
        if (!path.endsWith("/subscribe")) return null;
        orders.add(ex.getRequestMethod() + " " + body);
        if (accept) VendorServer.paid.add(CarrierPage.msisdn);
        ex.getResponseHeaders().add("X-H3G-PROD-RESPONSE-CODE", accept ? "200" : "402");
        return accept ? "<message>subscribed</message>" : "<message>order refused: not paid</message>";
    }
}
