// Stand-in for the broker's server (which can't be had) and its web server: the pages that the web-driven screens'
// scripts fetch through the app (their nativeHttpRequest), an HTTP server on loopback (start) that answers a GET of
// one of its files (WebFiles, by the URL's path) with the file's text, and 404 for any other path or method.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebServer {

    private static final Map<State, HttpServer> SERVERS = new HashMap<>();

    /** The URL of the state's web server, started on first use. */
    public static String start(State state) throws IOException {
        synchronized (SERVERS) {
            HttpServer server = SERVERS.get(state);
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", WebServer::serve);
                server.start();
                SERVERS.put(state, server);
            }
            return "http://localhost:" + server.getAddress().getPort();
        }
    }

    /** Stops the web server of the state, if it was started. */
    static void stop(State state) {
        synchronized (SERVERS) {
            HttpServer server = SERVERS.remove(state);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] page;
            try {
                page = "GET".equals(exchange.getRequestMethod())
                        ? WebFiles.read(exchange.getRequestURI().getPath().substring(1)).getBytes(StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                page = null;
            }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } finally {
            exchange.close();
        }
    }
}
