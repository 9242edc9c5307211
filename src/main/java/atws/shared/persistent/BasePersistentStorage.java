/*
 * Stores a string map as one encoded entry in the preferences store that each subclass returns
 * from getStorage, and offers a static session reset. saveValues and loadValues share one
 * KeyValueStore, so each call replaces its contents. resetSession clears the shared messages and
 * dialogs, then saves the user store before marking it as not remembered.
 */
package atws.shared.persistent;

import app.core.AppLog;

import atws.shared.util.UiUtils;

import bulletins.SprdIdsRequest;

import java.util.Map;

public abstract class BasePersistentStorage {

    private final KeyValueStore storage = new KeyValueStore();

    public void saveValues(Map<String, String> valuesMap) {
        storage.replaceAll(valuesMap);
        getStorage().putString("close_all_positions_data", storage.encode());
    }

    public Map<String, String> loadValues() {
        storage.load(getStorage().getStringOrDefault("close_all_positions_data", ""));
        return storage.toMap();
    }

    public static void resetSession() {
        String messages = UiUtils.getPersistedMsgIds();
        if (AppLog.isNotEmpty(messages)) {
            SprdIdsRequest.request(" ");
        }
        SharedPersistentStorage.getInstance().resetMessagesAndDialogs();
        PersistentStore userStorage = UserPersistentStorage.getStore();
        if (userStorage != null) {
            userStorage.saveState();
            userStorage.setRemembered(false);
        }
    }

    protected abstract PreferencesWrapper getStorage();
}
