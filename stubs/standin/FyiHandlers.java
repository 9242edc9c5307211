// Stand-in for the broker's server (which can't be had): the FYI notifications. The client's label-less "JP"
// requests carry JSON in 6651 ({"T":<command>,"V":1,"D":{...}}); each is answered, by the command T, from the FYIs
// that State holds: REQUEST (a device's registration with CNT 0: acknowledged, then the unread count; a page of CNT
// FYIs after the id LID, newest first, then acknowledged), DETAILS (the FYI of the id), STATE (the FYI of the id seen
// or not: acknowledged, then the unread count), CONFIGURATIONS (one setting a type of FYI, enabled unless the user
// turned it off; a type's threshold property PT with its range "min|max|step" in PB on the full list, subtype ST ALL,
// with the user's range "min|max" on his own list, which also carries the SSO action of a type that links to account
// management), CONFIG_UPDATE (each change's type CT turned on or off by EN, its PB's min and max kept as the user's
// range: acknowledged) and TYPES (the
// disclaimers that State holds of the types TY asked). Replies are "JP" with 6206=-1 (the client files its FYI
// listener there) and the JSON in 6651; texts travel URL-encoded.
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FyiHandlers {

    /** One FYI: its id, type, when it was published (seconds since the epoch), its summary and text, seen or not. */
    public static class Fyi {
        public final String id;
        public final String type;
        public final long published;
        public final String summary;
        public final String text;
        public boolean seen;

        public Fyi(String id, String type, long published, String summary, String text) {
            this.id = id;
            this.type = type;
            this.published = published;
            this.summary = summary;
            this.text = text;
        }

        String json() {
            return "{\"ID\":\"" + id + "\",\"CT\":\"" + type + "\",\"PD\":" + published + ",\"SU\":\"" + encode(summary)
                    + "\",\"XT\":\"" + encode(text) + "\",\"DS\":\"" + (seen ? 1 : 0) + "\"}";
        }
    }

    /** A label-less "JP": the FYI command T of its JSON. */
    static void request(Session session, Fix request) throws Exception {
        String json = request.get(6651, "");
        String command = field(json, "T");
        List<Fyi> fyis = session.getState().fyis;
        if ("REQUEST".equals(command)) {
            int count = Integer.parseInt(field(json, "CNT") != null ? field(json, "CNT") : "0");
            if (count == 0) {
                reply(session, "ACK", "{}");
                badge(session);
                return;
            }
            List<Fyi> page = new ArrayList<>();
            boolean after = field(json, "LID") == null;
            for (int i = fyis.size() - 1; i >= 0 && page.size() < count; i--) {
                if (after) {
                    page.add(fyis.get(i));
                }
                after |= fyis.get(i).id.equals(field(json, "LID"));
            }
            StringBuilder entries = new StringBuilder();
            for (Fyi fyi : page) {
                entries.append(entries.length() > 0 ? "," : "").append(fyi.json());
            }
            reply(session, "NOTIFICATION", "{\"M\":\"1\",\"E\":[" + entries + "]}");
            reply(session, "ACK", "{}");
        } else if ("DETAILS".equals(command)) {
            Fyi fyi = find(fyis, field(json, "ID"));
            reply(session, "DETAILS", fyi != null ? fyi.json() : "{}");
        } else if ("STATE".equals(command)) {
            Fyi fyi = find(fyis, field(json, "ID"));
            if (fyi != null) {
                fyi.seen = !"0".equals(field(json, "SN")) && !"false".equals(field(json, "SN"));
            }
            reply(session, "ACK", "{}");
            badge(session);
        } else if ("CONFIGURATIONS".equals(command)) {
            State state = session.getState();
            boolean all = "ALL".equals(field(json, "ST"));
            Set<String> types = new LinkedHashSet<>();
            for (Fyi fyi : fyis) {
                types.add(fyi.type);
            }
            types.addAll(state.fyiProperties.keySet());
            types.addAll(state.fyiSso.keySet());
            StringBuilder changes = new StringBuilder();
            for (String type : types) {
                changes.append(changes.length() > 0 ? "," : "").append("{\"CT\":\"").append(type).append("\",\"EN\":\"")
                        .append(state.fyiTypesOff.contains(type) ? 0 : 1).append("\",\"CD\":\"1\"");
                if (state.fyiProperties.containsKey(type)) {
                    changes.append(",\"PT\":\"").append(state.fyiProperties.get(type)).append("\",\"PB\":\"")
                            .append(all ? state.fyiRanges.get(type) : state.fyiThresholds.get(type)).append("\"");
                }
                if (!all && state.fyiSso.containsKey(type)) {
                    changes.append(",\"SSO\":\"").append(state.fyiSso.get(type)).append("\"");
                }
                changes.append("}");
            }
            reply(session, "CONFIGURATIONS", "{\"CH\":[" + changes + "]}");
        } else if ("CONFIG_UPDATE".equals(command)) {
            Matcher change = Pattern.compile("\\{[^{}]*\"CT\"[^{}]*\\}").matcher(json);
            while (change.find()) {
                String type = field(change.group(), "CT");
                session.getState().fyiTypesOff.remove(type);
                if ("0".equals(field(change.group(), "EN")) || "false".equals(field(change.group(), "EN"))) {
                    session.getState().fyiTypesOff.add(type);
                }
                String bounds = field(change.group(), "PB");
                if (bounds != null && session.getState().fyiProperties.containsKey(type)) {
                    String[] parts = bounds.split("\\|");
                    session.getState().fyiThresholds.put(type, parts[0] + "|" + parts[1]);
                }
            }
            reply(session, "ACK", "{}");
        } else if ("TYPES".equals(command)) {
            Matcher types = Pattern.compile("\"TY\":\\[([^\\]]*)\\]").matcher(json);
            StringBuilder disclaimers = new StringBuilder();
            for (String type : types.find() ? types.group(1).replace("\"", "").split(",") : new String[0]) {
                String text = session.getState().fyiDisclaimers.get(type);
                if (text != null) {
                    disclaimers.append(disclaimers.length() > 0 ? "," : "").append("{\"CT\":\"").append(type).append("\",\"DC\":\"")
                            .append(encode(text)).append("\"}");
                }
            }
            reply(session, "TYPES", "{\"DCS\":[" + disclaimers + "]}");
        } else {
            reply(session, "ACK", "{}");
        }
    }

    /** Pushes a new FYI to the client (as the server does when one is published) and the unread count. */
    public static void publish(Session session, Fyi fyi) throws Exception {
        session.getState().fyis.add(fyi);
        reply(session, "NOTIFICATION", "{\"E\":[" + fyi.json() + "]}");
        badge(session);
    }

    private static void badge(Session session) throws Exception {
        int unread = 0;
        for (Fyi fyi : session.getState().fyis) {
            unread += fyi.seen ? 0 : 1;
        }
        reply(session, "BADGE_NUMBER", "{\"B\":" + unread + "}");
    }

    private static void reply(Session session, String command, String descriptor) throws Exception {
        session.send(new Fix("JP").add(6206, "-1").add(6651, "{\"T\":\"" + command + "\",\"V\":1,\"D\":" + descriptor + "}"));
    }

    private static Fyi find(List<Fyi> fyis, String id) {
        for (Fyi fyi : fyis) {
            if (fyi.id.equals(id)) {
                return fyi;
            }
        }
        return null;
    }

    /** The value of a plain (string, number or boolean) field of the JSON, null when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}\\]]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
