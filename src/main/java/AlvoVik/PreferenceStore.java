package AlvoVik;

final class PreferenceStore {
    private Logger2 store;

    public void setStore(Logger2 ibKeyStore) {
        store = ibKeyStore;
    }

    String getString(String key) {
        return store.getString(key);
    }

    Integer getInteger(String key) {
        return store.getInteger(key);
    }

    boolean remove(String key) {
        return store.remove(key);
    }

    boolean putString(String key, String value) {
        return store.putString(key, value);
    }

    boolean putInt(String key, int val) {
        return store.putInt(key, val);
    }


    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
