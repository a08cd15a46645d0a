package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;

/**
 * Stand-in for the carrier's phone-number page (http://m1.carrier.example/games_e/getMsisdn.jsp and getAlias.jsp).
 * The real gateway injects the caller's number into the page; this one shows the number of its own setting
 * (system property stubs.msisdn, a Hong Kong mobile number).
 */
public class CarrierPage extends HttpStandIn {
    /** The phone number of "the handset" on this machine, with the 852 country code. */
    public static volatile String msisdn = System.getProperty("stubs.msisdn", "85291234567");

    String answer(String path, Map<String, String> q, String body, HttpExchange ex) {
        if (path.endsWith("/getMsisdn.jsp"))
            return "<html><body><div><p>msisdn=" + msisdn + "</p></div></body></html>";
        if (path.endsWith("/getAlias.jsp"))
            return "<html><body><div><p>msisdn=" + msisdn + "alias=" + msisdn + "</p></div></body></html>";
        return null;
    }
}
