/*
 * Fixed-size most-recently-used cache in two parallel arrays, with the latest key at index 0. A
 * hit in get moves its entry to the front by shifting the earlier entries back one slot. put with
 * a new key shifts every entry back, dropping the one in the last slot. Lookups are linear scans
 * using equals.
 */
package app.core;

// Not thread safe
public class LruCache {
    private Object keys[];
    private Object values[];
    private int capacity = 0;

    public LruCache(int size) {
        this.capacity = size;
        keys = new Object[size];
        values = new Object[size];
    }

    public Object get(Object key) {
        if (key != null) {
            for (int i = 0; i < capacity; i++) {
                // A null key returns null without scanning, and a stored null value looks the same
                // as a miss.
                if (key.equals(keys[i])) {
                    Object value = values[i];

                    for (; i >= 1; i--) {
                        keys[i] = keys[i - 1];
                        values[i] = values[i - 1];
                    }

                    keys[0] = key;
                    values[0] = value;

                    return value;
                }
            }
        }
        return null;
    }

    public void put(Object key, Object value) {
        // Relies on get having moved a hit to slot 0, so values[0] is that key's slot.
        if (get(key) != null) {
            values[0] = value;
        } else {
            for (int i = capacity - 1; i >= 1; i--) {
                keys[i] = keys[i - 1];
                values[i] = values[i - 1];
            }

            keys[0] = key;
            values[0] = value;
        }
    }

    public void clear() {
        for (int i = 0; i < capacity; i++) {
            keys[i] = null;
            values[i] = null;
        }
    }
}
