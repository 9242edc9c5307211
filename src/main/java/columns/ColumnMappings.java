package columns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The mapping of the app's table columns (by their lookup value) to the column ids of the web app
 * column chooser, read from the "columns" list of columns.json: [{"id": id, "legacy": lookup}].
 */
public class ColumnMappings {

    /**
     * One column of the web app and the app's lookup value for it.
     */
    public static class Entry {
        private final int m_id;
        private final String m_lookupValue;

        public Entry(int id, String lookupValue) {
            m_id = id;
            m_lookupValue = lookupValue;
        }

        public int getId() {
            return m_id;
        }

        public String getLookupValue() {
            return m_lookupValue;
        }

        @Override
        public String toString() {
            return "ColumnMappings.Entry[" + m_id + " " + m_lookupValue + "]";
        }
    }

    private static volatile ColumnMappings s_instance = new ColumnMappings(Collections.<String, Entry>emptyMap());

    private final Map<String, Entry> m_map;

    private ColumnMappings(Map<String, Entry> map) {
        m_map = map;
    }

    public static ColumnMappings getInstance() {
        return s_instance;
    }

    /**
     * @return the entries by lookup value
     */
    public Map<String, Entry> getMap() {
        return m_map;
    }

    /**
     * Replaces the mappings with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        Map<String, Entry> map = new HashMap<String, Entry>();
        JSONArray columns = new JSONObject(json).optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                String lookupValue = column.optString("legacy", null);
                if (lookupValue != null) {
                    map.put(lookupValue, new Entry(column.getInt("id"), lookupValue));
                }
            }
        }
        s_instance = new ColumnMappings(Collections.unmodifiableMap(map));
    }
}
