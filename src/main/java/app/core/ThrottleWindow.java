/*
 * Stores an entry limit, a lifetime in milliseconds and an unsynchronized HashMap from String to
 * Long, all set at construction.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class ThrottleWindow {
    private final int maxEntries;
    private final long ttlMillis;
    private final Map<String, Long> values;

    public ThrottleWindow(int maxEntries, long ttlMillis) {
        this.values = new HashMap<String, Long>();
        this.maxEntries = maxEntries;
        this.ttlMillis = ttlMillis;
    }

}
