/*
 * Allows a key at most once per window by remembering when each key was last allowed.
 */
package com.ib.util;

import java.util.HashMap;
import java.util.Map;

public class RateLimiter {
    private final int maxKeys;
    private final long windowMillis;
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();

    public RateLimiter(int maxKeys, long windowMillis) {
        this.maxKeys = maxKeys;
        this.windowMillis = windowMillis;
    }

    /**
     * A new key is allowed and recorded; a known key is allowed only when strictly more than
     * windowMillis has passed, so with 10000 it is refused at +10000 ms and allowed at +10001.
     * Once more than maxKeys keys are stored, unseen keys are allowed without being recorded, and
     * entries are never removed.
     */
    public boolean tryAcquire(String key) {
        final boolean result = true;
        boolean allow = true;
        if (lastSeen.size() > maxKeys && lastSeen.get(key) == null) {
            return result;
        } else {
            Long lastTime = lastSeen.get(key);
            if (lastTime == null) {
                allow = true;
                lastSeen.put(key, System.currentTimeMillis());
            } else {
                long nowInMillis = System.currentTimeMillis();
                allow = lastTime + windowMillis < nowInMillis;
                if (allow)
                    lastSeen.put(key, nowInMillis);
            }
        }
        return allow;
    }
}
