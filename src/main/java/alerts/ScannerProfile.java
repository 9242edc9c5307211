/*
 * Saved scanner setup made of a name, instrument, type, comma-joined exclusion list and filter
 * options. fromJson and toJson map it to and from a compact JSON object with keys S (type), I
 * (instrument), L (exclusion array) and F (filter map), so the two methods must change together.
 * toString gives a one-line debug form.
 */
package alerts;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerProfile {

    private String name;
    private final String instrument;
    private String type;
    private String exclusion;
    private List<FilterOption> filters;

    public String getInstrument() { return instrument; }

    public String getType() { return type; }

    public String getName() { return name; }

    public String getExclusion() { return exclusion; }

    public List<FilterOption> getFilters() { return filters; }

    public void setName(String name) { this.name = name; }

    public void setType(String type) { this.type = type; }

    public void setExclusion(String exclusion) { this.exclusion = exclusion; }

    public void setFilters(List<FilterOption> filters) { this.filters = filters; }

    /**
     * A new profile for an instrument has no name or type, exclusion "All", and an empty
     * copy-on-write filter list.
     */
    public ScannerProfile(String instrument) {
        this(null, instrument, null, "All", new CopyOnWriteArrayList<FilterOption>());
    }

    public ScannerProfile(String name, String instrument, String type, String exclusion, List<FilterOption> filters) {
        this.name = name;
        this.instrument = instrument;
        this.type = type;
        this.exclusion = exclusion;
        this.filters = filters;
    }

    @Override
    public String toString() {
        return name + ":Ins=" + instrument + ",Ex" + exclusion + ",Type=" + type + ",Filter=" + filters;
    }

    public static ScannerProfile fromJson(String name, JSONObject json) {
        if (json != null && !AppLog.isEmpty(name)) {
            String type = json.optString("S");
            String instrument = json.optString("I");
            JSONArray excludeArray = json.optJSONArray("L");
            List<FilterOption> filters = new ArrayList<FilterOption>();
            JSONObject filtersObject = json.optJSONObject("F");
            if (filtersObject != null) {
                // Filters follow the key iterator's order, which org.json does not keep stable.
                for (Iterator<String> iterator = filtersObject.keys(); iterator.hasNext(); ) {
                    String filterName = iterator.next();
                    String filterValue = filtersObject.optString(filterName);
                    filters.add(new FilterOption(filterName, filterValue));
                }
            }
            // Exclusion stays null when L is absent and becomes "" for an empty array.
            String exclude = null;
            if (excludeArray != null) {
                exclude = "";
                for (int i = 0; i < excludeArray.length(); i++) {
                    // A comma is added only after something non-empty, so ["A","B"] joins to "A,B"
                    // but ["","B"] gives just "B".
                    if (AppLog.isNotEmpty(exclude)) exclude += ",";
                    exclude += excludeArray.optString(i);
                }
            }
            return new ScannerProfile(name, instrument, type, exclude, filters);
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("S", type);
            json.putOpt("I", instrument);
            // Reverses the join in fromJson: "A,B" becomes ["A","B"], and an exclusion that
            // isNotEmpty rejects becomes an empty array.
            JSONArray excludeJsonArray = (AppLog.isNotEmpty(exclusion)) ? new JSONArray(exclusion.split(",")) :
                    new JSONArray();
            json.putOpt("S", type);
            json.putOpt("L", excludeJsonArray);
            if (!AppLog.isEmptyCollection(filters)) {
                JSONObject filtersJson = new JSONObject();
                for (FilterOption filter : filters) {
                    String value = filter.getValue();
                    // Filters with empty values are left out, and F is written only when at least
                    // one filter remains.
                    if (AppLog.isNotEmpty(value)) {
                        filtersJson.putOpt(filter.getKey(), value);
                    }
                }
                if (filtersJson.length() > 0) {
                    json.putOpt("F", filtersJson);
                }
            }
        } catch (JSONException e) {
            // On a JSON error the object built so far is returned, not null.
            AppLog.logAlert("ScannerContent.encodeJSON encode error " + e.getMessage());
        }
        return json;

    }
}
