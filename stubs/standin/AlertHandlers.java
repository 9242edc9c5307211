// Stand-in for the broker's server (which can't be had): the user's alerts ("t" by its action 6013), kept per user
// in State. l subscribes to the alerts of the account in 6262 (an empty label ends the subscription): the reply, and
// a new one after each change, carries the list under the subscription's 6206, one record a 6159 with the alert's id
// (6373, and 6144 that the list's actions send back), its name (6437) and whether it is active (6323). s saves the
// alert of the request (6020 when it exists, name 6330, e-mail 6141, text 6551, active 6142, conditions 6249) and
// replies with its id and 6538=1; d replies with the alert of 6020, or without 6020 with the trading assistant's alert
// of the session's account (made, active and without conditions, when first asked for, and listed once saved); a
// activates or deactivates it (6323); c deletes it (-1: all); T replies with the trading assistant's defaults (State) in
// 6115. An alert that is not there gets 6538=0 with the text in 6551.
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlertHandlers {

    /** One alert: its id and the fields the client saved. */
    public static class Alert {
        public final long id;
        public String name;
        public String email;
        public String text;
        public boolean active;
        public String conditions;
        /** The account whose trading assistant this alert is; null for the user's own alerts. */
        public String assistantOf;

        public Alert(long id) {
            this.id = id;
        }
    }

    private static final String SUBSCRIPTION = "alerts.subscription";

    public static void alerts(Session session, Fix request) throws IOException {
        Map<Long, Alert> alerts;
        synchronized (session.getState()) {
            alerts = session.getState().alerts.computeIfAbsent(session.getUser().name, k -> new LinkedHashMap<>());
        }
        String id = request.get(6206);
        String action = request.get(6013, "");
        if ("l".equals(action)) {
            boolean subscribe = !request.get(6262, "").isEmpty();
            session.putValue(SUBSCRIPTION, subscribe ? id : null);
            if (subscribe) {
                sendList(session, alerts);
            } else {
                session.send(new Fix("t").add(6206, id).add(6537, "l"));
            }
            return;
        }
        if ("s".equals(action)) {
            Alert alert;
            synchronized (alerts) {
                String existing = request.get(6020);
                alert = existing != null ? alerts.get(Long.parseLong(existing)) : new Alert(++session.getState().lastAlertId);
                if (alert != null) {
                    alert.name = request.get(6330);
                    alert.email = request.get(6141);
                    alert.text = request.get(6551);
                    alert.active = "1".equals(request.get(6142));
                    alert.conditions = request.get(6249);
                    alerts.put(alert.id, alert);
                }
            }
            if (reply(session, id, alert)) {
                sendList(session, alerts);
            }
            return;
        }
        long alertId = Long.parseLong(request.get(6020, "0"));
        Alert alert = alertId == 0 && "d".equals(action) ? assistant(session, alerts) : alerts.get(alertId);
        if ("c".equals(action)) {
            synchronized (alerts) {
                if (alertId == -1) {
                    alerts.clear();
                } else {
                    alerts.remove(alertId);
                }
            }
            if (reply(session, id, alertId == -1 ? new Alert(-1) : alert)) {
                sendList(session, alerts);
            }
        } else if ("a".equals(action)) {
            if (alert != null) {
                alert.active = "1".equals(request.get(6323));
            }
            if (reply(session, id, alert)) {
                sendList(session, alerts);
            }
        } else if ("d".equals(action)) {
            if (alert == null) {
                reply(session, id, null);
            } else {
                session.send(new Fix("t").add(6206, id).add(6537, "d").add(6020, alert.id).add(6330, alert.name).add(6141, alert.email)
                        .add(6001, alert.assistantOf).add(6551, alert.text).add(6142, alert.active ? "1" : "0").add(6249, alert.conditions));
            }
        } else if ("T".equals(action)) {
            session.send(new Fix("t").add(6206, id).add(6115, session.getState().assistantDefaults));
        } else {
            session.send(new Fix("t").add(6206, id).add(6538, "0").add(6551, "Unknown alert action " + action));
        }
    }

    /** The trading assistant's alert of the session's account. */
    private static Alert assistant(Session session, Map<Long, Alert> alerts) {
        synchronized (alerts) {
            for (Alert alert : alerts.values()) {
                if (session.getAccount().equals(alert.assistantOf)) {
                    return alert;
                }
            }
            Alert alert = new Alert(++session.getState().lastAlertId);
            alert.assistantOf = session.getAccount();
            alert.name = "Trading assistant " + alert.assistantOf;
            alert.active = true;
            alerts.put(alert.id, alert);
            return alert;
        }
    }

    /** Replies to the request: done for the alert, or failed when it is not there. */
    private static boolean reply(Session session, String id, Alert alert) throws IOException {
        Fix reply = new Fix("t").add(6206, id);
        if (alert == null) {
            session.send(reply.add(6538, "0").add(6551, "No such alert"));
            return false;
        }
        session.send(reply.add(6020, alert.id).add(6538, "1"));
        return true;
    }

    /** The list of the user's alerts, under the subscription's id, when there is one. */
    private static void sendList(Session session, Map<Long, Alert> alerts) throws IOException {
        String subscription = (String) session.getValue(SUBSCRIPTION);
        if (subscription == null) {
            return;
        }
        Fix list = new Fix("t").add(6206, subscription).add(6537, "l");
        synchronized (alerts) {
            int n = 0;
            for (Alert alert : alerts.values()) {
                if (alert.assistantOf != null && alert.conditions == null) {
                    continue;
                }
                list.add(6159, ++n).add(6373, alert.id).add(6144, alert.id).add(6437, alert.name).add(6323, alert.active ? "1" : "0");
            }
        }
        session.send(list);
    }
}
