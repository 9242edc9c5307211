/*
 * Wraps one Android SharedPreferences file, either the app default or a named private one. Typed
 * getters supply fixed defaults, and each setter commits its single change right away. copyFrom
 * moves entries from another wrapper into this one, optionally limited to a set of keys.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.core.AppLog;

import java.util.Map;
import java.util.Set;

/**
 * Helper class to work with SharedPreferences.
 */
public class PreferencesWrapper {
    private final Context context;
    private final SharedPreferences preferences;

    public PreferencesWrapper(Context context) {
        this(null, context);
    }

    /**
     * A null prefsName selects the default preferences; any other name opens that file with
     * MODE_PRIVATE.
     */
    public PreferencesWrapper(String prefsName, Context context) {
        this.context = context;
        preferences = prefsName == null ? PreferenceManager.getDefaultSharedPreferences(this.context)
                : this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null for a missing key; as with the other getters, reading a key that was stored
        // under another type throws ClassCastException.
        return preferences.getString(key, null);
    }

    public String getStringOrDefault(String key, String def) {
        return preferences.getString(key, def);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public long getLong(String key) {
        // A missing key reads as 0 here and in getInt, and as false in getBoolean(key).
        return getLong(key, 0);
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public float getFloat(String key, float def) {
        return preferences.getFloat(key, def);
    }

    public boolean isEmpty() {
        // Reads the full map of entries; the result is true only when the file holds no keys at
        // all.
        return preferences.getAll().isEmpty();
    }

    public boolean hasKey2(String key) {
        return preferences.contains(key);
    }

    private Editor getEditor() {
        return preferences.edit();
    }

    public void putString(String key, String value) {
        // Each put opens its own Editor and uses commit(), which writes synchronously on the
        // calling thread; the boolean success result is ignored.
        Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public void remove(String key) {
        Editor editor = getEditor();
        editor.remove(key);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        Editor editor = getEditor();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        Editor editor = getEditor();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void copyFrom(PreferencesWrapper other, Set<String> filter) {
        // A null filter copies every key, otherwise only the keys in filter. Copied keys overwrite
        // same-named keys here, and keys absent from other are left untouched.
        Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : other.preferences.getAll().entrySet()) {
            String key = entry.getKey();
            if (filter == null || filter.contains(key)) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, ((String) value));
                } else {
                    // String sets and any other value type are not copied; they are only logged.
                    AppLog.logAlert(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, value));
                }
                // Commits after each matching key, including keys that were only logged, so a
                // failure partway through leaves the earlier keys already written.
                editor.commit();
            }
        }
    }
}
