/*
 * Wraps a Logger2 so preference reads, writes and removals go through its pref methods; setStore
 * must run before any other call, because each method dereferences the stored Logger2, which
 * starts null.
 */
package AlvoVik;

final class PreferenceStore {
    private Logger2 store;

    public void setStore(Logger2 ibKeyStore) {
        store = ibKeyStore;
    }

    String getString(String key) {
        return store.getPrefString(key);
    }

    Integer getInteger(String key) {
        return store.getPrefInt(key);
    }

    boolean remove(String key) {
        return store.removePrefValue(key);
    }

    boolean putString(String key, String value) {
        return store.storePrefString(key, value);
    }

    boolean putInt(String key, int val) {
        return store.storePrefInt(key, val);
    }


    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
