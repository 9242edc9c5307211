package atws.shared.row;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The width weights that the app's (legacy) tables gave their columns, by layout type id and then by web app
 * column type, read from the "legacy_weights" object of columns.json: {layout type id: {column type: weight}}.
 * Empty until the file is loaded.
 */
public class LegacyColumnWeights {

    private static volatile Map<String, Map<String, Integer>> s_byLayout = Collections.emptyMap();

    /**
     * @return the weights by layout type id, then by column type
     */
    public static Map<String, Map<String, Integer>> byLayout() {
        return s_byLayout;
    }

    /**
     * Replaces the weights with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        Map<String, Map<String, Integer>> byLayout = new HashMap<String, Map<String, Integer>>();
        JSONObject layouts = new JSONObject(json).optJSONObject("legacy_weights");
        if (layouts != null) {
            Iterator<String> layoutIds = layouts.keys();
            while (layoutIds.hasNext()) {
                String layoutId = layoutIds.next();
                JSONObject weights = layouts.getJSONObject(layoutId);
                Map<String, Integer> byType = new HashMap<String, Integer>();
                Iterator<String> types = weights.keys();
                while (types.hasNext()) {
                    String type = types.next();
                    byType.put(type, weights.getInt(type));
                }
                byLayout.put(layoutId, Collections.unmodifiableMap(byType));
            }
        }
        s_byLayout = Collections.unmodifiableMap(byLayout);
    }
}
