package callback;

import java.util.Map;

/**
 * Gets a reply as a map of keys to texts.
 */
public interface MapCallback {
    void onResult(Map<String, String> map);
}
