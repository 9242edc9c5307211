// Stand-in for the broker's server (which can't be had): the watchlist sync ("WS"). It keeps each user's pages in
// State.watchlists (id, title, hash, contracts). The action 6013 says what a request does: I (a new device's setup)
// and L (list) are answered with all of the user's pages; S (save) stores the pages sent (6096 id, none for a new
// page: the next free id; 6540 title; 6115 {"I":[{"C":conidEx},...]}) under a new hash and answers with them; G (get)
// answers with the page of 6096 (or the library's list of that id, once added), and with flag 2 (6191) subscribes the
// session to it: each later save of that page (from any session) is pushed under the subscription's 6206; U
// (unsubscribe) ends the subscriptions of the ids sent, and with flag 4 (pages deleted) drops the pages. The watchlist
// library's page (JP WATCHLIST) adds a list of State.watchlistLibrary, or a scanner of State.scannerLibrary, whose
// definition ("SS" G/L) names the scan that ScannerHandlers runs.
// Replies carry the request's 6206 and action, a page each at 6229 (id) with 6483 (title), 6219 (hash), 6191 and
// 6249 (contracts).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchlistHandlers {

    /** One watchlist page of a user. */
    public static class Page {
        public String id;
        public String title;
        public String hash;
        public final List<String> contracts = new ArrayList<>();
        /** The sessions subscribed to the page, with the 6206 of their subscription. */
        final Map<Session, String> subscribers = new HashMap<>();

        public Page(String id, String title, String... contracts) {
            this.id = id;
            this.title = title;
            this.contracts.addAll(List.of(contracts));
        }
    }

    /** One scanner of the library: its id and name, and the instrument and type of the scan it runs. */
    public static class LibraryScanner {
        public final String id;
        public final String name;
        public final String instrument;
        public final String type;

        public LibraryScanner(String id, String name, String instrument, String type) {
            this.id = id;
            this.name = name;
            this.instrument = instrument;
            this.type = type;
        }

        String definition() {
            return "{\"S\":" + Json.quote(type) + ",\"I\":" + Json.quote(instrument) + "}";
        }
    }

    private static final Pattern CONIDEX = Pattern.compile("\"C\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern LIST_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern REQUEST_ID = Pattern.compile("\"requestID\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * JP WATCHLIST, the watchlist library's page: its add of a list ("IN", action add_watchlist, the list's id) is
     * answered under the label and subscription with that list of State's library ("BT" add_watchlist: its id, name,
     * read only, and the page's requestID); an add of a scanner ("add_scanner") likewise with that scanner of State's
     * library; the rest (files, sign off) is any web app's (InfoHandlers).
     */
    static void library(Session session, Fix request) throws Exception {
        String payload = request.get(6541, "");
        Matcher id = LIST_ID.matcher(payload);
        Matcher requestId = REQUEST_ID.matcher(payload);
        if (payload.contains("\"add_scanner\"") && id.find()) {
            for (LibraryScanner scanner : session.getState().scannerLibrary) {
                if (scanner.id.equals(id.group(1))) {
                    InfoHandlers.toPage(session, request, request.get(6438), "{\"T\":\"BT\",\"P\":{\"action\":\"add_scanner\",\"data\":{\"scanner\":{\"id\":"
                            + Json.quote(scanner.id) + ",\"name\":" + Json.quote(scanner.name) + ",\"read_only\":true},\"requestID\":"
                            + Json.quote(requestId.find() ? requestId.group(1) : "") + "}}}");
                }
            }
            return;
        }
        if (!payload.contains("\"add_watchlist\"") || !id.find(0)) {
            InfoHandlers.webApp(session, request);
            return;
        }
        for (Page list : session.getState().watchlistLibrary) {
            if (list.id.equals(id.group(1))) {
                InfoHandlers.toPage(session, request, request.get(6438), "{\"T\":\"BT\",\"P\":{\"action\":\"add_watchlist\",\"data\":{\"watchlist\":{\"id\":"
                        + Json.quote(list.id) + ",\"name\":" + Json.quote(list.title) + ",\"read_only\":true},\"requestID\":"
                        + Json.quote(requestId.find() ? requestId.group(1) : "") + "}}}");
            }
        }
    }

    static void sync(Session session, Fix request) throws Exception {
        String action = request.get(6013, "");
        List<Page> pages = pages(session.getState(), session.getUser().name);
        List<Page> reply = new ArrayList<>();
        synchronized (pages) {
            if ("I".equals(action) || "L".equals(action)) {
                reply.addAll(pages);
            } else if ("S".equals(action)) {
                List<Page> saved = new ArrayList<>();
                for (String[] field : request.fields()) {
                    if (field[0].equals("6096") || field[0].equals("6540") && (saved.isEmpty() || saved.get(saved.size() - 1).title != null)) {
                        saved.add(new Page(null, null));
                    }
                    Page page = saved.isEmpty() ? null : saved.get(saved.size() - 1);
                    if (page != null && field[0].equals("6096")) {
                        page.id = field[1];
                    } else if (page != null && field[0].equals("6540")) {
                        page.title = field[1];
                    } else if (page != null && field[0].equals("6115")) {
                        Matcher matcher = CONIDEX.matcher(field[1]);
                        while (matcher.find()) {
                            page.contracts.add(matcher.group(1).replace("\\/", "/"));
                        }
                    }
                }
                for (Page page : saved) {
                    if (page.id == null) {
                        page.id = String.valueOf(pages.stream().mapToInt(p -> p.id.matches("\\d+") ? Integer.parseInt(p.id) : 0).max().orElse(0) + 1);
                    }
                    reply.add(store(session.getState(), session.getUser().name, page));
                }
            } else if ("G".equals(action) || "U".equals(action)) {
                List<Page> known = new ArrayList<>(pages);
                known.addAll(session.getState().watchlistLibrary); // the lists added from the library
                for (Page page : known) {
                    if (!request.all(6096).contains(page.id)) {
                        continue;
                    }
                    if ("U".equals(action)) {
                        page.subscribers.remove(session);
                        if ("4".equals(request.get(6191))) {
                            pages.remove(page);
                        }
                        continue;
                    }
                    reply.add(page);
                    if ("2".equals(request.get(6191))) {
                        page.subscribers.put(session, request.get(6206));
                    }
                }
            }
        }
        session.send(reply(request.get(6206), action, reply));
    }

    /**
     * "SS", the scanner pages: G (get) and L (list) answer each scanner of State's library that the request names
     * (6096) with its id 6229, name 6483, hash 6219 and definition (6249, and 6651 for the one-scanner get); U (close)
     * is acknowledged. A name that the library lacks is answered with an error (6147).
     */
    static void scanners(Session session, Fix request) throws Exception {
        Fix reply = new Fix("SS").add(6206, request.get(6206)).add(6013, request.get(6013));
        for (String id : request.all(6096)) {
            LibraryScanner found = null;
            for (LibraryScanner scanner : session.getState().scannerLibrary) {
                found = scanner.id.equals(id) ? scanner : found;
            }
            if (found == null && !"U".equals(request.get(6013))) {
                reply.add(6147, "No scanner " + id);
            } else if (found != null && !"U".equals(request.get(6013))) {
                String definition = found.definition();
                reply.add(6229, found.id).add(6483, found.name).add(6219, Integer.toHexString(definition.hashCode())).add(6191, 0).add(6249, definition);
                if (request.all(6096).size() == 1) {
                    reply.add(6651, definition);
                }
            }
        }
        session.send(reply);
    }

    /** Stores the page for the user (a save from any device) and pushes it to the sessions subscribed to it. */
    public static Page store(State state, String user, Page page) throws Exception {
        List<Page> pages = pages(state, user);
        Map<Session, String> subscribers;
        synchronized (pages) {
            for (Page old : pages) {
                if (old.id.equals(page.id)) {
                    page.subscribers.putAll(old.subscribers);
                }
            }
            pages.removeIf(p -> p.id.equals(page.id));
            pages.add(page);
            page.hash = String.valueOf(System.nanoTime());
            subscribers = new HashMap<>(page.subscribers);
        }
        for (Map.Entry<Session, String> subscriber : subscribers.entrySet()) {
            subscriber.getKey().send(reply(subscriber.getValue(), "G", List.of(page)));
        }
        return page;
    }

    private static Fix reply(String requestId, String action, List<Page> pages) {
        Fix reply = new Fix("WS").add(6206, requestId).add(6013, action);
        for (Page page : pages) {
            StringBuilder items = new StringBuilder();
            for (String conidEx : page.contracts) {
                items.append(items.length() > 0 ? "," : "").append("{\"C\":\"").append(conidEx).append("\"}");
            }
            reply.add(6229, page.id).add(6483, page.title).add(6219, page.hash).add(6191, 0).add(6249, "{\"I\":[" + items + "]}");
        }
        return reply;
    }

    private static List<Page> pages(State state, String user) {
        synchronized (state.watchlists) {
            return state.watchlists.computeIfAbsent(user, u -> new ArrayList<>());
        }
    }
}
