// Stand-in for the broker's server (which can't be had) and its log upload service: an HTTP server on loopback
// (start; its URL is what the server's URL check names as log_upload) that takes a log bundle POSTed as
// multipart/form-data (the fields user and atsClient, then the file) and keeps it (State.logUploads: the user, the
// file's name and bytes), answering 200; any other method, or a POST without a file, gets 400.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LogUploads {

    /** One log bundle taken. */
    public static final class Upload {
        public final String user;
        public final String fileName;
        public final byte[] file;

        Upload(String user, String fileName, byte[] file) {
            this.user = user;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private static final Map<State, HttpServer> SERVERS = new HashMap<>();

    /** The upload URL of the state's log service, started on first use. */
    public static String start(State state) throws IOException {
        return WebServer.start(SERVERS, state, exchange -> serve(state, exchange)) + "/log/upload";
    }

    /** Stops the log service of the state, if it was started. */
    static void stop(State state) {
        WebServer.stop(SERVERS, state);
    }

    private static void serve(State state, HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, byte[]> parts = new HashMap<>();
            String fileName = null;
            if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
                byte[] boundary = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
                int start = indexOf(body, boundary, 0);
                while (start >= 0) {
                    int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                    int next = indexOf(body, boundary, start + boundary.length);
                    if (headEnd < 0 || next < 0) {
                        break;
                    }
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    String name = attribute(head, "name");
                    if (attribute(head, "filename") != null) {
                        fileName = attribute(head, "filename");
                    }
                    parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
                    start = next;
                }
            }
            if (fileName == null || !parts.containsKey("file")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            synchronized (state) {
                state.logUploads.add(new Upload(new String(parts.getOrDefault("user", new byte[0]), StandardCharsets.UTF_8),
                        fileName, parts.get("file")));
            }
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }

    /** The value of name="..." in a part's headers, or null. */
    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
