/*
 * Holds the server's answer to a price-cap preset request: the preset name, the current value,
 * extra value and modifier as a PriceCapPreset, and the list of choices for each dependent field.
 * parseResponse reads the JSON payload and builds an object only for a "get_preset" action; every
 * other case returns null. The getters read from the preset and from the dependency map, which is
 * keyed by field name.
 */
package atws.shared.activity.orderparam;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.LabelValue;
import atws.shared.connection.Providers;
import messages.fields.MessageFields;

public class PriceCapGetPresetResponse extends ServerMessage {
    private String name;
    private PriceCapPreset preset;
    /**
     * Keyed by dependency name, such as "price_cap_primary" or "modifier". It is an empty
     * immutable map when the server sent no dependencies, so lookups then return null.
     */
    private Map<String, List<LabelValue>> dependencies;

    public String getValue() {
        return preset.getValue();
    }

    public String getExtraValue() {
        return preset.getExtraValue();
    }

    public String getModifier() {
        return preset.getModifier();
    }

    public PriceCapPreset getPreset() {
        return preset;
    }

    public List<LabelValue> getPriceCapItems() {
        return dependencies.get("price_cap_primary");
    }

    public List<LabelValue> getModifierItems() {
        return dependencies.get("modifier");
    }

    /**
     * Treats the given text as a label among the price-cap choices and returns the matching item's
     * value.
     */
    public String findValueItem(String value) {
        return LabelValue.findValueByLabel(value, getPriceCapItems());
    }

    public String findModifierItem(String value) {
        return LabelValue.findValueByLabel(value, getModifierItems());
    }

    /**
     * Replaces the whole preset, so getValue, getExtraValue and getModifier then report the new
     * one.
     */
    public void setPreset(PriceCapPreset preset) {
        this.preset = preset;
    }

    public PriceCapGetPresetResponse(String name,
                                     String value,
                                     String extraValue,
                                     String modifier,
                                     Map<String, List<LabelValue>> dependencies) {
        this.name = name;
        this.dependencies = dependencies;
        preset = new PriceCapPreset(value, extraValue, modifier);
    }

    public static PriceCapGetPresetResponse fromMessage(final messages.MessageProxy m) {
        return parseResponse(MessageFields.JSON_PAYLOAD.extractJson(m.getFieldMap()));
    }

    /**
     * Returns null on any JSONException, on an empty action (after showing the server's
     * disclaimer) and on any other action. Every required key is read with a get method, which
     * throws if the key is absent.
     */
    private static PriceCapGetPresetResponse parseResponse(final String text) {
        PriceCapGetPresetResponse retVal = null;
        try {
            JSONObject content = new JSONObject(text);
            String action = content.optString("action");
            if (AppLog.isSameString(action, "get_preset")) {
                JSONObject dataContent = content.getJSONObject("data");
                Map<String, List<LabelValue>> dependencies = Collections.emptyMap();

                String name = dataContent.getString("name");
                JSONObject fields = dataContent.getJSONObject("fields_data").getJSONObject("fields");
                JSONObject priceCapPrimary = fields.getJSONObject("price_cap_primary");

                String value = priceCapPrimary.getString("value");
                String extraValue = priceCapPrimary.getString("extra_value");
                String modifier = priceCapPrimary.getString("modifier");

                JSONArray dependenciesJson = dataContent.getJSONArray("dependencies");
                if (dependenciesJson.length() > 0) {
                    dependencies = new HashMap<String, List<LabelValue>>();
                    for (int i = 0; i < dependenciesJson.length(); i++) {
                        // Each dependency is an object with a "name" and a "values" array, and
                        // each value object becomes one LabelValue. If a name appears twice, only
                        // its last list is kept.
                        JSONObject dependency = (JSONObject) dependenciesJson.get(i);
                        JSONArray valuesJson = dependency.getJSONArray("values");
                        List<LabelValue> lvs = new ArrayList<LabelValue>();
                        for (int j = 0; j < valuesJson.length(); j++) {
                            lvs.add(new LabelValue((JSONObject) valuesJson.get(j)));
                        }
                        dependencies.put(dependency.getString("name"), lvs);
                    }
                }

                retVal = new PriceCapGetPresetResponse(name, value, extraValue, modifier, dependencies);
            } else if (action.length() == 0) {
                // An empty action marks a server-side failure, and its disclaimer is shown in a
                // short toast. A missing data or disclaimer key jumps to the JSONException handler
                // instead.
                String descr = content.getJSONObject("data").getString("disclaimer");
                AppLog.logAlert("PriceCapGetPresetResponse: Server could not process JSON string");
                Toast.makeText(Providers.getServiceProvider().getContext(), descr, Toast.LENGTH_SHORT).show();
            } else {
                AppLog.logAlert("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            }
        } catch (JSONException ex) {
            AppLog.logError("Could not parse PriceCapGetPresetResponse: " + ex.getMessage(), ex);
        }

        return retVal;
    }
}
