// Stand-in for the broker's server (which can't be had): the trading settings web app ("JP" PRESETS, the order presets)
// gets its page as the other web apps get theirs; its handshake ("T":"HS", with a contract's CEX when opened for one) is
// answered with the handshake's reply (HS) and then (BT) the user's order presets from State: those of the contract's
// security type with its symbol, or all of them by security type. The page's input ("T":"IN", a preset's sec_type and
// the fields changed) is saved to State and answered (BT "response") with the user's presets as they now are.
package standin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PresetHandlers {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    static void webApp(Session session, Fix request) throws Exception {
        String payload = request.get(6541, "");
        Map<String, Map<String, String>> presets = session.getState().presets(session.getUser().name);
        if (payload.contains("\"IN\"")) {
            Matcher secType = Pattern.compile("\"sec_type\"\\s*:\\s*\"(\\w+)\"").matcher(payload);
            synchronized (session.getState()) {
                Map<String, String> preset = secType.find() ? presets.get(secType.group(1)) : null;
                for (Matcher field = FIELD.matcher(payload); preset != null && field.find(); ) {
                    if (preset.containsKey(field.group(1))) {
                        preset.put(field.group(1), field.group(2));
                    }
                }
            }
            InfoHandlers.toPage(session, request, "PRESETS", "{\"T\":\"BT\",\"P\":{\"action\":\"response\",\"data\":" + data(presets, null) + "}}");
            return;
        }
        if (!payload.contains("\"HS\"")) {
            InfoHandlers.webApp(session, request);
            return;
        }
        InfoHandlers.handOver(session, request, "PRESETS", "presets", data(presets, InfoHandlers.handshakeContract(session, request)));
    }

    /** The presets by security type, those of the contract's with its symbol if a contract is given. */
    private static String data(Map<String, Map<String, String>> presets, State.Contract contract) throws Exception {
        JSONObject data = new JSONObject();
        if (contract != null) {
            data.put("symbol", contract.symbol);
        }
        for (Map.Entry<String, Map<String, String>> preset : presets.entrySet()) {
            if (contract == null || contract.secType.equals(preset.getKey())) {
                data.put(preset.getKey(), new JSONObject(preset.getValue()));
            }
        }
        return data.toString();
    }
}
