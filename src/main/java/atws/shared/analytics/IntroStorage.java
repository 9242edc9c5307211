/*
 * Keeps intro records as JSON objects keyed by their ID, and converts them to and from one string
 * holding a RECORDS array. load or replaceAll fill the map, loadAll copies stored records into
 * live descriptors, and encode writes the map out.
 */
package atws.shared.analytics;

import app.core.AppLog;
import app.core.PrefixedLogger;
import app.params.Encodable;
import app.params.Loadable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroStorage<I extends IntroDescriptor> implements Loadable, Encodable {

    private static final PrefixedLogger LOG = new PrefixedLogger("IntroStorage");

    private final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    @Override
    public void load(String data) {
        // Clearing first means empty data leaves no records. A record that has no ID, or is not an
        // object, is logged and skipped; for a repeated ID, the last record wins.
        synchronized (records) {
            records.clear();
            if (AppLog.isEmpty(data))
                return;
            JSONObject json = parseJson(data);
            // parseJson puts in an empty RECORDS array when it is absent, so items is not null
            // here.
            JSONArray items = json.optJSONArray("RECORDS");
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject record = items.getJSONObject(i);
                    records.put(record.getString("ID"), record);
                } catch (JSONException e) {
                    LOG.logError("Record decode failed!", e);
                }
            }
        }
    }

    /**
     * Null or empty input quietly gives an object with an empty RECORDS array. Malformed text, or
     * a RECORDS value that is not an array, is logged and replaced the same way.
     */
    private JSONObject parseJson(String data) {
        JSONObject result;
        boolean dataIsEmpty = AppLog.isEmpty(data);
        try {
            result = dataIsEmpty ? new JSONObject(): new JSONObject(data);
        } catch (JSONException e) {
            if (!dataIsEmpty)
                LOG.logError("Failed to parse JSON!", e);
            result = new JSONObject();
        }

        try {
            result.getJSONArray("RECORDS");
        } catch (JSONException e) {
            if (!dataIsEmpty)
                LOG.logError("Failed to parse JSON RECORDS!", e);
            JSONArray array = new JSONArray();
            try { result.put("RECORDS", array);} catch (JSONException ignore) {}
        }
        return result;
    }

    public void replaceAll(List<I> intros) {
        synchronized (records) {
            records.clear();
            // Each intro is stored under its own ID, with the last one winning on duplicates. An
            // intro that fails to serialize is printed and left out.
            for (I intro : intros) {
                try {
                    JSONObject obj = intro.toJson();
                    if (obj != null)
                        records.put(obj.getString("ID"), obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String encode() {
        // parseJson(null) supplies the empty skeleton. Records follow map iteration order, not the
        // order in which they were added.
        JSONObject json = parseJson(null);
        synchronized (records) {
            JSONArray array = json.optJSONArray("RECORDS");
            for (JSONObject record : records.values()) {
                array.put(record);
            }
        }
        return json.toString();
    }

    public void loadAll(List<I> intros) {
        for (I intro : intros) {
            JSONObject data = records.get(intro.getId());
            if (data != null) {
                try {
                    intro.readFrom(data);
                } catch (JSONException e) {
                    LOG.logError("Failed to load descriptor JSON!", e);
                }
            }
        }
    }
}
