// Stand-in for the broker's server (which can't be had) and the analyst ratings service that its links (LK "tipranks")
// name: an HTTP server on loopback (start, which files the service's four links in State.links: api, support, coverage,
// analyst) that gives an access token on a GET of the api link (kept in State.ratingTokens), a symbol's support on a GET
// of the support link and the symbol (JSON: isSupported, State.ratings has the symbol; hasSummary, analysts rate it;
// hasDetailed, it has a news sentiment), and the widgets' pages for "?ticker=SYMBOL&token=TOKEN": coverage, the
// analysts' consensus, count and price target; analyst, the news sentiment. A token it didn't give gets 403; a symbol
// without ratings, another path or method 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RatingsHandlers {

    /** A symbol's ratings: the analysts' consensus, how many analysts rate it, their price target, its news sentiment (null: none). */
    public static final class Rating {
        public final String consensus;
        public final int analysts;
        public final double priceTarget;
        public final String sentiment;

        public Rating(String consensus, int analysts, double priceTarget, String sentiment) {
            this.consensus = consensus;
            this.analysts = analysts;
            this.priceTarget = priceTarget;
            this.sentiment = sentiment;
        }
    }

    private static final Map<State, HttpServer> SERVERS = new HashMap<>();

    /** Starts the state's ratings service on first use and files its links under "tipranks"; gives the service's URL. */
    public static String start(State state) throws IOException {
        String site = WebServer.start(SERVERS, state, exchange -> serve(state, exchange)) + "/tipranks/";
        Map<String, String> links = new LinkedHashMap<>();
        links.put("api", site + "token");
        links.put("support", site + "support/");
        links.put("coverage", site + "coverage");
        links.put("analyst", site + "analyst");
        state.links.put("tipranks", links);
        return site;
    }

    /** Stops the ratings service of the state, if it was started. */
    static void stop(State state) {
        WebServer.stop(SERVERS, state);
    }

    private static void serve(State state, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = WebServer.pairs(String.valueOf(exchange.getRequestURI().getRawQuery()));
            String body = null;
            int status = 200;
            synchronized (state) {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    status = 404;
                } else if (path.equals("/tipranks/token")) {
                    body = UUID.randomUUID().toString();
                    state.ratingTokens.add(body);
                } else if (path.startsWith("/tipranks/support/")) {
                    Rating rating = state.ratings.get(path.substring("/tipranks/support/".length()));
                    body = "{\"isSupported\":" + (rating != null) + ",\"hasSummary\":" + (rating != null && rating.analysts > 0)
                            + ",\"hasDetailed\":" + (rating != null && rating.sentiment != null) + "}";
                } else if (path.equals("/tipranks/coverage") || path.equals("/tipranks/analyst")) {
                    String ticker = query.get("ticker");
                    Rating rating = state.ratings.get(ticker);
                    if (!state.ratingTokens.contains(query.get("token"))) {
                        status = 403;
                    } else if (rating == null || path.endsWith("analyst") && rating.sentiment == null) {
                        status = 404;
                    } else {
                        body = "<html><body><h3>" + ticker + (path.endsWith("analyst") ? " news sentiment</h3><p>" + rating.sentiment
                                : " analyst ratings</h3><p>" + rating.consensus + " from " + rating.analysts + " analysts, price target "
                                + MarketDataHandlers.price(rating.priceTarget)) + "</p></body></html>";
                    }
                } else {
                    status = 404;
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }
}
