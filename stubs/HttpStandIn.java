/*
 * Serves loopback HTTP by merging query and form-body parameters into one map and turning a
 * subclass's answer into a 200 HTML reply, null into 404, an exception into 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Small HTTP plumbing shared by the HTTP stand-ins (carrier page, vendor server, operator endpoint). */
abstract class HttpStandIn {
    private HttpServer server;

    /** Answers one request: returns the body, or null for 404. The exchange may get headers set. */
    abstract String answer(String path, Map<String, String> query, String body, HttpExchange exchange) throws IOException;

    void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> q = params(ex.getRequestURI().getRawQuery());
                if (body.indexOf('=') > 0) q.putAll(params(body));
                String reply = answer(ex.getRequestURI().getPath(), q, body, ex);
                byte[] out = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
