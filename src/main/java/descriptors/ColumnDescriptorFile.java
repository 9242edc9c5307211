package descriptors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The column descriptors of the web app column chooser, read from the "columns" list of columns.json:
 * [{"id": id, "legacy": lookup value of the app's column}]. Null until the file is loaded.
 */
public class ColumnDescriptorFile {

    /**
     * One column descriptor: its id and the key of the app's (legacy) column that it stands for.
     */
    public static class Entry {
        private final String m_id;
        private final String m_legacyKey;

        public Entry(String id, String legacyKey) {
            m_id = id;
            m_legacyKey = legacyKey;
        }

        public String getId() {
            return m_id;
        }

        @Override
        public String toString() {
            return "ColumnDescriptorFile.Entry[" + m_id + " " + m_legacyKey + "]";
        }
    }

    private static volatile ColumnDescriptorFile s_instance;

    private final Map<String, Entry> m_descriptors;
    private final Map<String, String> m_idsByLegacyKey;

    private ColumnDescriptorFile(Map<String, Entry> descriptors, Map<String, String> idsByLegacyKey) {
        m_descriptors = descriptors;
        m_idsByLegacyKey = idsByLegacyKey;
    }

    public static ColumnDescriptorFile getInstance() {
        return s_instance;
    }

    /**
     * @return the descriptors by their id
     */
    public Map<String, Entry> getDescriptors() {
        return m_descriptors;
    }

    /**
     * @return the id of the descriptor of the app's column of the key given, null for none
     */
    public String getDescriptorId(String legacyKey) {
        return m_idsByLegacyKey.get(legacyKey);
    }

    /**
     * Replaces the descriptors with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        Map<String, Entry> descriptors = new HashMap<String, Entry>();
        Map<String, String> idsByLegacyKey = new HashMap<String, String>();
        JSONArray columns = new JSONObject(json).optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                String id = column.getString("id");
                String legacyKey = column.optString("legacy", null);
                descriptors.put(id, new Entry(id, legacyKey));
                if (legacyKey != null) {
                    idsByLegacyKey.put(legacyKey, id);
                }
            }
        }
        s_instance = new ColumnDescriptorFile(Collections.unmodifiableMap(descriptors), Collections.unmodifiableMap(idsByLegacyKey));
    }
}
