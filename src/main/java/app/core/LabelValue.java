/*
 * A label/value string pair built from a JSON object's required "label" and "value" keys.
 * findValueByLabel scans the list in order and returns the first match's value, or null if nothing
 * matches.
 */
package app.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValue {

    private String label;

    public String getLabel() {
        return label;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public LabelValue() {
    }

    public LabelValue(JSONObject json) throws JSONException {
        label = json.getString("label");
        value = json.getString("value");
    }


    public static String findValueByLabel(String label, List<LabelValue> list) {
        for (LabelValue lv : list)
            if (lv.getLabel().equals(label)) {
                return lv.getValue();
            }
        return null;
    }

}
