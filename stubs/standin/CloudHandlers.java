// Stand-in for the broker's server (which can't be had) and its cloud storage: the signature requests ("N":
// each string to sign at 6129 gets a signature at 6129 and an expiry at 6160) and the storage itself, an HTTP
// server on loopback (start) that keeps the files PUT to it by path (State.cloudFiles), gives them back on GET
// (404: none), deletes them on DELETE (204), and serves only URLs whose Signature the server gave for the
// request's method, Content-Md5, Content-Type and path, with Expires not past and its access key; a PUT's body
// must match its Content-Md5.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudHandlers {

    public static final String ACCESS_KEY = "standin-cloud";
    private static final byte[] SECRET = "standin-cloud-secret".getBytes(StandardCharsets.UTF_8);
    private static final Map<State, HttpServer> SERVERS = new HashMap<>();

    /** The URL of the state's cloud storage (what the logon reply names as cloudUrl, with cloudVendor S3 and ACCESS_KEY), started on first use. */
    public static String start(State state) throws java.io.IOException {
        return WebServer.start(SERVERS, state, exchange -> serve(state, exchange));
    }

    /** Stops the storage of the state, if it was started. */
    static void stop(State state) {
        WebServer.stop(SERVERS, state);
    }

    /** "N": signs each string (6129) that the client asks, to expire in ten minutes. */
    static void sign(Session session, Fix request) throws Exception {
        Fix reply = new Fix("N").add(6206, request.get(6206));
        long expires = System.currentTimeMillis() / 1000 + 600;
        for (String text : request.all(6129)) {
            reply.add(6129, signature(text, expires)).add(6160, expires);
        }
        session.send(reply);
    }

    /** The signature of the string to sign (method, Content-Md5, Content-Type, a line, the path) with its expiry. */
    private static String signature(String text, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((text + "\n" + expires).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void serve(State state, HttpExchange exchange) throws java.io.IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String md5 = header(exchange, "Content-Md5");
            byte[] body = exchange.getRequestBody().readAllBytes();
            long expires = Long.parseLong(query.getOrDefault("Expires", "0"));
            String signed = method + "\n" + md5 + "\n" + header(exchange, "Content-Type") + "\n600\n" + path;
            if (!ACCESS_KEY.equals(query.get("AWSAccessKeyId")) || expires < System.currentTimeMillis() / 1000
                    || !signature(signed, expires).equals(query.get("Signature"))
                    || "PUT".equals(method) && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            synchronized (state) {
                if ("PUT".equals(method)) {
                    state.cloudFiles.put(path, body);
                    exchange.sendResponseHeaders(200, -1);
                } else if ("DELETE".equals(method)) {
                    exchange.sendResponseHeaders(state.cloudFiles.remove(path) != null ? 204 : 404, -1);
                } else if (state.cloudFiles.containsKey(path)) {
                    byte[] file = state.cloudFiles.get(path);
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value != null ? value : "";
    }
}
