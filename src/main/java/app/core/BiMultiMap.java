/*
 * Keeps a many-to-many relation as two maps of insertion-ordered sets, one from keys to values and
 * one from values to keys, so either side can be looked up directly. addValue is the only method
 * that writes, and it updates both maps in the same call so each stays the mirror of the other;
 * clear empties both.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Many-to-many map that keeps lookups in both directions.
 */
public class BiMultiMap<K, V> {
    private Map<K, LinkedHashSet<V>> m_forward = new LinkedHashMap<K, LinkedHashSet<V>>();
    private Map<V, LinkedHashSet<K>> m_backward = new LinkedHashMap<V, LinkedHashSet<K>>();

    public Set<V> getValues(K key) {
        // Returns the stored set itself, or null for an unknown key; editing it would not reach
        // the backward map.
        return m_forward.get(key);
    }

    public Set<K> getKeys(V value) {
        return m_backward.get(value);
    }

    /**
     * With no values passed, the key is not recorded at all.
     */
    public void put(K key, V... values) { 
        for (V value : values) {
            addValue( key, value ); 
        }
    }

    // Returns the value set the key had before the call, null for a new key
    public Set<V> addValue(K key, V value) {
        LinkedHashSet<V> previous = m_forward.get(key);
        LinkedHashSet<V> keyValues = previous;
        if (keyValues == null) {
            keyValues = new LinkedHashSet<V>();
            m_forward.put(key, keyValues);
        }
        keyValues.add(value);
        LinkedHashSet<K> valueKeys = m_backward.get(value);
        if (valueKeys == null) {
            valueKeys = new LinkedHashSet<K>();
            m_backward.put(value, valueKeys);
        }
        valueKeys.add(key);
        return previous;
    }
    
    public void clear() {
        m_forward.clear();
        m_backward.clear();
    }
}
