/*
 * Binds a key label to a handler, with an optional global flag and description. The shorter
 * constructors fill in global as false and description as null. invoke logs the key, runs the
 * handler for the given activity, and logs any exception instead of letting it propagate, so a
 * failing handler does not break the caller. toString returns the key label.
 */
package atws.activity.base;

import android.app.Activity;

import app.core.AppLog;

@SuppressWarnings({"PackageVisibleField", "FieldAccessedSynchronizedAndUnsynchronized"})
class HotKey {
    private final HotKeyManager.HotKeyHandler action;

    private final boolean global;
    private final String key;

    String getKey() {
        return key;
    }

    boolean isGlobal() {
        return global;
    }

    private String description;

    String getDescription() {
        return description;
    }

    /**
     * @param keyLabel String identifying key(l)
     * @param handler  Handler for the keyLabel
     */
    HotKey(String keyLabel, HotKeyManager.HotKeyHandler handler) {
        this(keyLabel, handler, null);
    }

    HotKey(String keyLabel, HotKeyManager.HotKeyHandler handler, String description) {
        this(keyLabel, false, handler, description);
    }

    HotKey(String keyLabel, boolean global, HotKeyManager.HotKeyHandler handler) {
        this(keyLabel, global, handler, null);
    }

    HotKey(String keyLabel, boolean global, HotKeyManager.HotKeyHandler handler, String description) {
        key = keyLabel;
        action = handler;
        this.global = global;
        this.description = description;
    }

    void invoke(Activity activity) {
        AppLog.logWithFlag("Private key:" + key + " is invoked", true);

        try {
            // Exceptions from the handler are logged with the key and then swallowed.
            action.handle(activity);
        } catch (Exception e) {
            AppLog.logError("Error executing private hotkey '" + key + "': " + e, e);
        }
    }

    @Override
    public String toString() {
        return getKey();
    }

}
