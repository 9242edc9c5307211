/*
 * Keeps string key/value pairs in a ParamMap that parses with the plain pair parser. When a name
 * is given, that name serves as the separator. Loading and encoding are passed straight to the
 * map, and toMap returns a copy in a new HashMap.
 */
package atws.shared.persistent;

import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple read/write container for key/value pairs.
 */
public class KeyValueStore implements Loadable, Encodable {
    private final String name;
    private final ParamMap store = new ParamMap() {
        @Override
        protected ParamMap.ParamParser getPairParser() {
            return ParamMap.plainParser;
        }
        @Override
        protected String getSeparator() {
            // A null name falls back to the ParamMap default separator.
            return name != null ? name : super.getSeparator();
        }
    };

    public KeyValueStore(final String name) {
        this.name = name;
    }

    public KeyValueStore() {
        this(null);
    }
    @Override
    public void load(String data) {
        store.load(data);
    }
    @Override
    public String encode() {
        return store.encode();
    }
    public void replaceAll(Map<String, String> map) {
        // Clearing first means keys missing from the given map do not survive.
        this.store.clear();
        this.store.putAll(map);
    }
    public Map<String, String> toMap() {
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) store.entrySet()) {
            result.put((String) entry.getKey(), (String) entry.getValue());
        }
        return result;
    }
}
