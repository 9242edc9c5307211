/*
 * Builds one StrategyItem per object of the JSON array in the items field. Parsing happens once in
 * the constructor, and getItems then returns the list it built.
 */
package pdf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import messages.GroupedFieldMap;
import messages.fields.MessageFields;

/**
 * The strategies of a forecast. They come as a JSON array, one object per strategy with its "key",
 * its "hidden" flag and its column values under the column names.
 */
public class StrategyResults {

    public static final String TYPE = "PS";
    public static final String EVENT_TYPE = TYPE;

    private final List<StrategyItem> m_items = new ArrayList<StrategyItem>();

    StrategyResults(final GroupedFieldMap msg) {
        String json = MessageFields.ITEMS_JSON.get(msg);
        // An empty field leaves the list empty and nothing is logged.
        if (AppLog.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing "key" gives a null key, and a missing "hidden" counts as not hidden.
                StrategyItem item = new StrategyItem(o.optString("key", null), o.optBoolean("hidden"));
                Iterator<String> names = o.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // These two names are skipped, so only the column values are stored under
                    // their names.
                    if (!"key".equals(name) && !"hidden".equals(name)) {
                        item.putValue(name, o.getString(name));
                    }
                }
                // An item is added only after all its values are read. If the third object fails,
                // the first two stay in the list.
                m_items.add(item);
            }
        } catch (JSONException e) {
            // A parse failure is logged with the whole JSON, and the items read before it are
            // kept.
            AppLog.logError("PDF strategies not parsed: " + json, e);
        }
    }

    public List<StrategyItem> getItems() {
        return m_items;
    }

    @Override
    public String toString() {
        return "StrategyResults" + m_items;
    }
}
