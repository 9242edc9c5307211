// Stand-in for the broker's server (which can't be had): the logon ("G"; each user goes through AuthHandlers' password
// exchange first, a logon without a user and a password is the probability lab's, LabHandlers), heartbeats
// ("u"), the web-app downloads ("JP", one handler a REFERER label in WEB_APPS) and the links ("LK"), worked out from
// the user's state and the request.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginHandlers {

    /** The JP handlers by their REFERER label (6438). */
    static final Map<String, BrokerServer.Handler> WEB_APPS = new HashMap<>();

    static {
        WEB_APPS.put("COLUMN", LoginHandlers::columns);
        WEB_APPS.put("VIDEO", InfoHandlers::webApp);
        WEB_APPS.put("PERF", PerformanceHandlers::webApp);
        WEB_APPS.put("CALENDAR", InfoHandlers::calendar);
        WEB_APPS.put("MFUNDS", FundHandlers::webApp);
        WEB_APPS.put("WATCHLIST", WatchlistHandlers::library);
        WEB_APPS.put("BOT", InfoHandlers::webApp);
        WEB_APPS.put("CONFIG", ChartHandlers::config);
        WEB_APPS.put("SWIFT", OrderHandlers::swift);
        WEB_APPS.put("EXERCISE", ExerciseHandlers::webApp);
        WEB_APPS.put("PRESETS", PresetHandlers::webApp);
        WEB_APPS.put("HOME", PortfolioHandlers::home);
    }

    /** "G": the user's name (6664) and password (6658); the reply "A" logs in or refuses with its text. */
    static void logon(Session session, Fix request) throws Exception {
        State state = session.getState();
        if (request.get(6664) == null && request.get(6658) == null) { // the probability lab logs on without a user and a password
            LabHandlers.logon(session);
            return;
        }
        State.User user = state.user(request.get(6664));
        Fix reply = new Fix("A").add(6537, "F");
        if (user == null || !user.password.equals(request.get(6658))) {
            session.send(reply.add(6150, "Invalid username or password"));
            return;
        }
        if (session.getValue("auth.passed") == null) {
            AuthHandlers.start(session, request);
            return;
        }
        session.setUser(user);
        String accounts = String.join(";", user.accounts);
        reply.add(6001, session.getAccount())
                .add(6002, accounts)
                .add(6320, ChainHandlers.accountProperties(state, user))
                .add(6008, session.getAccount())
                .add(6517, "OK")
                .add(6483, state.serverName)
                .add(6257, Json.object("status", "OK", "serverName", state.serverName, "account", session.getAccount(),
                        "heartbeatInterval", String.valueOf(state.heartbeatSeconds * 1000),
                        "heartbeatTimeout", String.valueOf(state.heartbeatSeconds * 3000),
                        "readOnly", "false", "serverVersion", state.serverVersion));
        if (!user.groups.isEmpty()) { // an advisor's allocations (their types, 6038): a group of his groups, then one of his accounts
            String groups = String.join(";", user.groups);
            reply.add(6038, "G,A").add(6029, "G").add(6037, "G").add(6027, groups).add(6033, groups)
                    .add(6029, "A").add(6037, "A").add(6027, accounts).add(6033, accounts);
        }
        session.send(reply);
        List<String> features = new ArrayList<>(state.features);
        features.addAll(user.features);
        session.send(new Fix("AF").add(6075, String.join(",", features)));
        session.startHeartbeats(state.heartbeatSeconds * 1000L);
    }

    /**
     * "u" from the client: its answer to a heartbeat (6662=h, 6652=the heartbeat's id), or (6536=S) a change of the
     * session's settings, "key=value;..." in 6075 (the login's client info, a time zone pick), kept as "settings".
     */
    static void heartbeat(Session session, Fix request) {
        if ("S".equals(request.get(6536))) {
            @SuppressWarnings("unchecked")
            Map<String, String> kept = (Map<String, String>) session.getValue("settings");
            Map<String, String> settings = kept != null ? new HashMap<>(kept) : new HashMap<>();
            for (String setting : request.get(6075, "").split(";")) {
                int equals = setting.indexOf('=');
                if (equals > 0) {
                    settings.put(setting.substring(0, equals), setting.substring(equals + 1));
                }
            }
            session.putValue("settings", settings);
            return;
        }
        session.putValue("heartbeat.answered", request.get(6652));
    }

    /** "JP": hands the request to the web app of its label; one without a label is an FYI request. */
    static void webApp(Session session, Fix request) throws Exception {
        if (request.get(6438) == null) {
            FyiHandlers.request(session, request);
            return;
        }
        BrokerServer.Handler handler = WEB_APPS.get(request.get(6438));
        if (handler == null) {
            System.err.println("stand-in: no web app for " + request);
            return;
        }
        handler.handle(session, request);
    }

    /**
     * JP COLUMN: the columns.json file, with its version, for the file list that the client asks; with a subscription
     * (6397) it is the column chooser's web app. Its web app list names the pages of the state's web server ({site}).
     */
    static void columns(Session session, Fix request) throws Exception {
        if (request.get(6397) != null) {
            InfoHandlers.webApp(session, request);
            return;
        }
        String file = WebFiles.read("columns.json").replace("{site}", WebServer.start(session.getState()));
        session.send(new Fix("JP").add(6206, request.get(6206))
                .add(6651, "{\"T\":\"DL\",\"P\":{\"FL\":[{\"FN\":\"columns.json\",\"FV\":\"" + WebFiles.version(file)
                        + "\",\"JD\":" + Json.quote(file) + "}]}}"));
    }

    /** "LK": the server's links of each type asked (6592, comma separated; none: []), as {type:[{caption,url}]} in 6257. */
    static void link(Session session, Fix request) throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (String type : request.get(6592).split(",")) {
            json.append(json.length() > 1 ? "," : "").append(Json.quote(type)).append(":[");
            int start = json.length();
            for (Map.Entry<String, String> link : session.getState().links.getOrDefault(type, Map.of()).entrySet()) {
                json.append(json.length() > start ? "," : "").append(Json.object("caption", link.getKey(), "url", link.getValue()));
            }
            json.append(']');
        }
        session.send(new Fix("LK").add(6206, request.get(6206)).add(6592, request.get(6592)).add(6257, json.append('}').toString()));
    }
}
