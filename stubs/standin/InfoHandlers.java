// Stand-in for the broker's server (which can't be had): news headlines and articles ("Z"), worked out from the
// news that State holds and what the request asks (its request type, code and article id), and the home page's news
// sections (general and portfolio headlines); and the web-driven
// screens' subscriptions ("JP" by label: video, performance, calendar, funds, watchlist library, bot): the files
// that a subscription asks for, from stubs/standin/files, and its end (sign-off or cancel) kept per session; the
// calendar's events, from State's.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoHandlers {

    /**
     * "Z": with a request type (6449) P, C or R, the headlines (one group of 6338, 6337, 6336, 6334, 6342, 6343, 6341 a
     * row), the snapshot under the request's id (P, the portfolio news: those of the contracts that the account holds;
     * C or R: those of the contract whose conidEx the request's note 6349 or its code 6405 names, else all);
     * without one, the article of its id (6338) with its text in 6335.
     */
    static void news(Session session, Fix request) throws Exception {
        State state = session.getState();
        String type = request.get(6449);
        Fix reply = new Fix("Z").add(6206, request.get(6206));
        if (type == null) {
            String id = request.get(6338);
            for (State.News item : state.news) {
                if (item.id.equals(id)) {
                    session.send(reply.add(6338, item.id).add(6334, "4").add(6337, item.headline).add(6341, item.source)
                            .add(6335, Base64.getEncoder().encodeToString(item.body.getBytes(StandardCharsets.UTF_8))));
                    return;
                }
            }
            session.send(reply.add(6647, "1").add(6664, "No article " + id));
            return;
        }
        reply.add(6537, type).add(6482, request.get(6405));
        State.Contract contract = state.contract(request.get(6349, request.get(6405)));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = format.format(new Date());
        for (State.News item : state.news) {
            if ("P".equals(type) ? state.positions(session.getAccount()).containsKey(item.conid) : contract == null || item.conid == contract.conid) {
                reply.add(6338, item.id).add(6337, item.headline).add(6336, time).add(6334, "0")
                        .add(6342, time).add(6343, item.source).add(6341, item.source);
            }
        }
        session.send(reply);
    }

    /**
     * JP HOME: the page's get_top_news gets the general headlines (of no contract), get_top_portfolio_news those of the
     * contracts that the account holds (BT top_news / top_portfolio_news: id, headline, source, time of each).
     */
    static void topNews(Session session, Fix request) throws Exception {
        State state = session.getState();
        boolean portfolio = request.get(6541, "").contains("\"get_top_portfolio_news\"");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder data = new StringBuilder();
        for (State.News item : state.news) {
            if (portfolio ? state.positions(session.getAccount()).containsKey(item.conid) : item.conid == 0) {
                data.append(data.length() > 0 ? "," : "").append(Json.object("id", item.id, "headline", item.headline,
                        "source", item.source, "time", format.format(new Date())));
            }
        }
        toPage(session, request, "HOME", "{\"T\":\"BT\",\"P\":{\"action\":\"" + (portfolio ? "top_portfolio_news" : "top_news")
                + "\",\"data\":[" + data + "]}}");
    }

    private static final Pattern FILE_NAME = Pattern.compile("\"FN\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * JP of a web-driven screen (label 6438, subscription 6397): "T":"DL" gets the files that it names (those the stand-in
     * has), under the label (6537) and the subscription (6237); "T":"OFF" or no payload (the cancel) ends the
     * subscription; the session keeps the label's last subscription as "webapp.LABEL" = "open ID", "signed off ID" or
     * "cancelled ID".
     */
    static void webApp(Session session, Fix request) throws Exception {
        String label = request.get(6438);
        String subscription = request.get(6397);
        String payload = request.get(6541);
        if (payload == null || payload.contains("\"OFF\"")) {
            session.putValue("webapp." + label, (payload == null ? "cancelled " : "signed off ") + subscription);
            return;
        }
        session.putValue("webapp." + label, "open " + subscription);
        if (!payload.contains("\"DL\"")) {
            return;
        }
        StringBuilder files = new StringBuilder();
        Matcher names = FILE_NAME.matcher(payload);
        while (names.find()) {
            String text;
            try {
                text = WebFiles.read(names.group(1));
            } catch (java.io.IOException e) {
                continue;
            }
            files.append(files.length() > 0 ? "," : "").append("{\"FN\":").append(Json.quote(names.group(1)))
                    .append(",\"FV\":\"").append(WebFiles.version(text)).append("\",\"FD\":\"")
                    .append(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).append("\"}");
        }
        session.send(new Fix("JP").add(6206, session.nextId()).add(6537, label).add(6237, subscription)
                .add(6651, "{\"T\":\"DL\",\"P\":{\"FL\":[" + files + "]}}"));
    }

    /**
     * JP CALENDAR: the handshake's contract (its CEX) kept for the subscription; the page's getEvents or getMonthDots
     * ("T":"IN") gets (BT) the events of that contract, without one those of the account's positions (date, type,
     * title, symbol, conidEx); the rest as any web app's.
     */
    static void calendar(Session session, Fix request) throws Exception {
        String payload = request.get(6541, "");
        Matcher action = Pattern.compile("\"action\"\\s*:\\s*\"(getEvents|getMonthDots)\"").matcher(payload);
        Matcher cex = CEX.matcher(payload);
        if (payload.contains("\"HS\"") && cex.find()) {
            session.putValue("calendar." + request.get(6397), cex.group(1));
        }
        if (!payload.contains("\"IN\"") || !action.find()) {
            webApp(session, request);
            return;
        }
        State state = session.getState();
        State.Contract contract = state.contract((String) session.getValue("calendar." + request.get(6397)));
        StringBuilder data = new StringBuilder();
        for (String event : state.events) {
            String[] fields = event.split("/");
            State.Contract of = state.contracts.get(Integer.valueOf(fields[0]));
            if (contract != null ? contract == of : state.positions(session.getAccount()).containsKey(of.conid)) {
                data.append(data.length() > 0 ? "," : "").append(Json.object("date", fields[1], "type", fields[2], "title", fields[3],
                        "symbol", of.symbol, "conidEx", of.conidEx()));
            }
        }
        toPage(session, request, "CALENDAR", "{\"T\":\"BT\",\"P\":{\"action\":\"" + action.group(1) + "\",\"data\":[" + data + "]}}");
    }

    private static final Pattern CEX = Pattern.compile("\"CEX\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * The contract that a web app's handshake ("T":"HS", 6541) names by its CEX; for any other request null, the request
     * then answered as any web app's.
     */
    static State.Contract handshakeContract(Session session, Fix request) throws Exception {
        String payload = request.get(6541, "");
        Matcher cex = CEX.matcher(payload);
        State.Contract contract = payload.contains("\"HS\"") && cex.find() ? session.getState().contract(cex.group(1)) : null;
        if (contract == null) {
            webApp(session, request);
        }
        return contract;
    }

    /** Answers a web app's handshake (HS), then hands its page the data (a JSON object) under the action (BT). */
    static void handOver(Session session, Fix request, String label, String action, String data) throws Exception {
        toPage(session, request, label, "{\"T\":\"HS\",\"P\":{}}");
        toPage(session, request, label, "{\"T\":\"BT\",\"P\":{\"action\":\"" + action + "\",\"data\":" + data + "}}");
    }

    /** The position's quantity as a whole number; "0" without a position. */
    static String quantity(State.Position position) {
        return position == null ? "0" : String.valueOf((long) position.quantity);
    }

    /** Sends a web app's page the message (6651) under its label and the request's subscription (6397). */
    static void toPage(Session session, Fix request, String label, String message) throws Exception {
        session.send(new Fix("JP").add(6206, session.nextId()).add(6537, label).add(6237, request.get(6397)).add(6651, message));
    }
}
