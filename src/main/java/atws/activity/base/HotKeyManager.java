package atws.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The private hot keys, by their key label, in the order they were added.
 */
class HotKeyManager {

    interface HotKeyHandler {
        void handle(Activity activity);
    }

    private final Map<String, HotKey> m_keys = new LinkedHashMap<>();

    void add(HotKey hotKey) {
        m_keys.put(hotKey.getKey(), hotKey);
    }

    HotKey find(String key) {
        return m_keys.get(key);
    }

    List<HotKey> keys() {
        return new ArrayList<>(m_keys.values());
    }
}
