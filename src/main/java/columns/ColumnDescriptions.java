package columns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The descriptions of the app's table columns, by the column's key, read from the "columns" list of columns.json:
 * [{"legacy": key of the app's column, "description": text}]. Null until the file is loaded.
 */
public class ColumnDescriptions {

    /**
     * The description of one column.
     */
    public static class Description {
        private final String m_key;
        private final String m_text;

        public Description(String key, String text) {
            m_key = key;
            m_text = text;
        }

        public String key() {
            return m_key;
        }

        public String text() {
            return m_text;
        }
    }

    private static volatile ColumnDescriptions s_instance;

    private final Map<String, Description> m_descriptions;

    private ColumnDescriptions(Map<String, Description> descriptions) {
        m_descriptions = descriptions;
    }

    public static ColumnDescriptions instance() {
        return s_instance;
    }

    /**
     * @return the descriptions by the key of the column
     */
    public Map<String, Description> descriptions() {
        return m_descriptions;
    }

    /**
     * Replaces the descriptions with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        Map<String, Description> descriptions = new HashMap<String, Description>();
        JSONArray columns = new JSONObject(json).optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                String key = column.optString("legacy", null);
                String text = column.optString("description", null);
                if (key != null && text != null) {
                    descriptions.put(key, new Description(key, text));
                }
            }
        }
        s_instance = new ColumnDescriptions(Collections.unmodifiableMap(descriptions));
    }
}
