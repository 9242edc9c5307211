/*
 * Parses a municipal compliance JSON payload into a list of comparable securities and three text
 * fields: compliance, prompt and error. parse returns null for empty input. The constructor logs
 * an alert for empty or unparsable input, and in that case the text fields stay null. Each
 * comparable also keeps its market data values keyed by field tag, and these are read back through
 * getFieldValue.
 */
package app.order;

import app.control.Control;
import app.core.AppLog;
import app.core.JsonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import messages.fields.MessageFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuniCompliance {
    /**
     * Filled in the order of the JSON array; it stays empty when the payload has no comparables
     * key.
     */
    private final List<ComparableSecurity> comparables = new ArrayList<>();
    private String compliance, prompt, error;

    public List<ComparableSecurity> getComparables() {
        return comparables;
    }
    public String getCompliance() {
        return compliance;
    }
    public String getPrompt() {
        return prompt;
    }
    public String getError() {
        return error;
    }

    /**
     * If parsing fails partway, the comparables read so far remain, and the three strings stay
     * null because they are assigned only after the loop.
     */
    public MuniCompliance(String muniCompliance) {
        if (AppLog.isNotEmpty(muniCompliance)) {
            try {
                JSONObject json = new JSONObject(muniCompliance);
                // The raw payload is logged only while authentication is in progress.
                if (Control.isAuthenticating()) {
                    AppLog.info("MuniCompliance<> json=" + json);
                }
                if (json.has("comparables")) {
                    JSONArray array = json.getJSONArray("comparables");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        comparables.add(new ComparableSecurity(obj));
                    }
                }
                this.compliance = JsonUtils.optString(json, "compliance");
                this.prompt = JsonUtils.optString(json, "prompt");
                this.error = JsonUtils.optString(json, "error");
            } catch (JSONException e) {
                AppLog.logAlert("Could not parse json payload (7178) from OrderRulesResponse message.");
            }
        }
        else {
            AppLog.logAlert("JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance.");
        }
    }

    /**
     * Empty input returns null at once, without the alert the constructor would log.
     */
    public static MuniCompliance parse(String json) {
        if (AppLog.isEmpty(json)) {
            return null;
        }
        return new MuniCompliance(json);
    }
    /**
     * A non-static inner class, so each instance is tied to the MuniCompliance that created it.
     */
    public class ComparableSecurity {
        private final String conidEx, last, lastTradeDate, lastYield, price, size, yieldValue;
        /**
         * Market data values keyed by their numeric field tag; when a tag appears twice, the later
         * value wins.
         */
        private final HashMap<Integer, String> mdFields = new HashMap<>();
        public String getConidEx() {
            return conidEx;
        }
        public String getLast() {
            return last;
        }
        public String getLastTradeDate() {
            return lastTradeDate;
        }
        public String getLastYield() {
            return lastYield;
        }
        public String getPrice() {
            return price;
        }
        public String getSize() {
            return size;
        }
        public String getYield() {
            return yieldValue;
        }
        /**
         * Looks up the value under the given parser's tag; a null parser or an unknown tag gives
         * null.
         */
        public String getFieldValue(MessageFields.FieldValueParser field) {
            if (mdFields != null && field != null) {
                final int fix = field.getTag();
                return mdFields.get(fix);
            }
            return null;
        }

        public ComparableSecurity(JSONObject security) throws JSONException {
            this.conidEx = JsonUtils.optString(security, "conidEx");
            this.last = JsonUtils.optString(security, "last");
            this.lastTradeDate = JsonUtils.optString(security, "last_trade_date");
            this.lastYield = JsonUtils.optString(security, "last_yield");
            this.price = JsonUtils.optString(security, "price");
            this.size = JsonUtils.optString(security, "size");
            this.yieldValue = JsonUtils.optString(security, "yield");
            if (security.has("md_fields")) {
                JSONArray list = security.getJSONArray("md_fields");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject field = list.getJSONObject(i);
                    mdFields.put(JsonUtils.optInt(field, "fix"), JsonUtils.optString(field, "value"));
                }
            }
        }
    }

}
