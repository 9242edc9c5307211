// Stand-in for the broker's server (which can't be had): the price cap presets of mid-price orders ("U", its JSON in
// 6258). "get_preset" is answered with the user's preset for the order's side (State.priceCaps; the server's default, no
// cap, until he saves one) and the choices of the cap and of its offset's kind; "set_preset" keeps the preset sent as the
// user's for that side.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceCapHandlers {

    /** The server's preset until the user saves one: no cap, no offset. */
    static final String DEFAULT_PRESET = "{\"value\":\"NONE\",\"extra_value\":\"0\",\"modifier\":\"AMT\"}";

    /** The caps that a preset may name and the kinds of its offset: each choice's value, then its label. */
    static final String[][] CAPS = {{"NONE", "None"}, {"MIDPOINT", "Midpoint"}, {"LAST", "Last price"}};
    static final String[][] MODIFIERS = {{"AMT", "Amount"}, {"PCT", "Percent"}};

    static void presets(Session session, Fix request) throws Exception {
        JSONObject content = new JSONObject(request.get(6258));
        JSONObject data = content.getJSONObject("data");
        String key = session.getUser().name + "/" + data.getString("order_side");
        JSONObject reply = new JSONObject().put("action", content.getString("action"));
        if ("set_preset".equals(content.getString("action"))) {
            session.getState().priceCaps.put(key, data.getJSONObject("fields_data").getJSONObject("fields").getJSONObject("price_cap_primary").toString());
            reply.put("data", new JSONObject());
        } else {
            JSONObject preset = new JSONObject(session.getState().priceCaps.getOrDefault(key, DEFAULT_PRESET));
            reply.put("data", new JSONObject().put("name", "Price cap")
                    .put("fields_data", new JSONObject().put("fields", new JSONObject().put("price_cap_primary", preset)))
                    .put("dependencies", new JSONArray().put(choices("price_cap_primary", CAPS)).put(choices("modifier", MODIFIERS))));
        }
        session.send(new Fix("U").add(6206, request.get(6206)).add(6258, reply.toString()));
    }

    private static JSONObject choices(String name, String[][] choices) throws Exception {
        JSONArray values = new JSONArray();
        for (String[] choice : choices) {
            values.put(new JSONObject().put("value", choice[0]).put("label", choice[1]));
        }
        return new JSONObject().put("name", name).put("values", values);
    }
}
