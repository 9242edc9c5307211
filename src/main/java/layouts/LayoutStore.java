package layouts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The default columns of the trading layouts, read from the "layouts" object of columns.json:
 * {layout type id: [column descriptor ids]}. Null until the file is loaded.
 */
public class LayoutStore {

    private static volatile LayoutStore s_instance;

    private final Map<String, List<String>> m_layoutIds;

    private LayoutStore(Map<String, List<String>> layoutIds) {
        m_layoutIds = layoutIds;
    }

    public static LayoutStore getInstance() {
        return s_instance;
    }

    /**
     * @return the ids of the default columns of the layout type, null when the file has none for it
     */
    public List<String> getLayoutIds(String layoutTypeId) {
        return m_layoutIds.get(layoutTypeId);
    }

    /**
     * Replaces the default layouts with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        Map<String, List<String>> layoutIds = new HashMap<String, List<String>>();
        JSONObject layouts = new JSONObject(json).optJSONObject("layouts");
        if (layouts != null) {
            Iterator<String> types = layouts.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONArray ids = layouts.getJSONArray(type);
                List<String> list = new ArrayList<String>(ids.length());
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getString(i));
                }
                layoutIds.put(type, Collections.unmodifiableList(list));
            }
        }
        s_instance = new LayoutStore(Collections.unmodifiableMap(layoutIds));
    }
}
