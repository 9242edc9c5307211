/*
 * Optional-field readers for org.json objects. Each checks has(key) before reading. A missing key
 * returns null for object results, 0 for optInt and false for optBoolean. A key that is present
 * with the wrong type still throws JSONException from the typed getter.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Long optLong(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getLong(key) : null;
    }

    public static String optString(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getString(key) : null;
    }

    public static int optInt(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getInt(key) : 0;
    }

    public static boolean optBoolean(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getBoolean(key) : false;
    }

    public static JSONArray optJSONArray(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getJSONArray(key) : null;
    }

    public static JSONObject optJSONObject(JSONObject object, String key) throws JSONException {
        return object.has(key) ? object.getJSONObject(key) : null;
    }

}
