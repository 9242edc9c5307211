// Stand-in for the broker's server (which can't be had) and its web server: the pages that the web-driven screens'
// scripts fetch through the app (their nativeHttpRequest), an HTTP server on loopback (start) that answers a GET of
// one of its files (WebFiles, by the URL's path) with the file's text, of /news?id=ID with the article of State's news
// of that id (JSON: id, headline, source, body), of /pdf_intro/itws/SIZE/pageN.png (N 1-4; the probability lab's
// intro, which the app fetches from its own web site, through this server as its http proxy) with a PNG of one solid
// disc, and 404 for any other path, id or method.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebServer {

    private static final Map<State, HttpServer> SERVERS = new HashMap<>();

    /** The URL of the state's web server, started on first use. */
    public static String start(State state) throws IOException {
        return start(SERVERS, state, exchange -> serve(state, exchange));
    }

    /** The URL of the loopback HTTP server that the map keeps for the state, started with the handler on first use. */
    static String start(Map<State, HttpServer> servers, State state, HttpHandler handler) throws IOException {
        synchronized (servers) {
            HttpServer server = servers.get(state);
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", handler);
                server.start();
                servers.put(state, server);
            }
            return "http://localhost:" + server.getAddress().getPort();
        }
    }

    /** Stops the web server of the state, if it was started. */
    static void stop(State state) {
        stop(SERVERS, state);
    }

    /** Stops the server that the map keeps for the state, if it was started. */
    static void stop(Map<State, HttpServer> servers, State state) {
        synchronized (servers) {
            HttpServer server = servers.remove(state);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** The name=value pairs of a query or a form ("a=1&b=2"), each name and value URL-decoded. */
    static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private static void serve(State state, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String text = null;
            byte[] image = null;
            if ("GET".equals(exchange.getRequestMethod()) && path.matches("/pdf_intro/itws/[^/]+/page[1-4]\\.png")) {
                image = introPage(path.charAt(path.length() - 5) - '1');
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/news")) {
                String id = pairs(String.valueOf(exchange.getRequestURI().getRawQuery())).get("id");
                synchronized (state) {
                    for (State.News item : state.news) {
                        if (item.id.equals(id)) {
                            text = Json.object("id", item.id, "headline", item.headline, "source", item.source, "body", item.body);
                        }
                    }
                }
            } else if ("GET".equals(exchange.getRequestMethod())) {
                try {
                    text = WebFiles.read(path.substring(1));
                } catch (IOException e) {
                    text = null;
                }
            }
            byte[] page = text != null ? text.getBytes(StandardCharsets.UTF_8) : image;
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

    /** The lab intro's page of the index (0-3): a PNG of one solid disc, of a colour of its own. */
    private static byte[] introPage(int index) throws IOException {
        BufferedImage image = new BufferedImage(48, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(index / 4f, 0.8f, 0.8f));
        g.fillOval(4, 20, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
