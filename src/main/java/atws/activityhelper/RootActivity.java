/*
 * Remembers which activity class is the app's root screen. The root is kept in a static cache and
 * in application settings under ROOT_ACTIVITY, saved as the class's full name, so it can be
 * restored after a restart. Lifecycle hooks update it: a Describable activity supplies its own
 * root through description(), where EMPTY means clear, and other events store the current root
 * again. The hooks do nothing until the platform is ready.
 */
package atws.activityhelper;

import app.params.Encodable;
import app.params.Loadable;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.base.Describable;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.Platform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

public class RootActivity<T extends Activity> implements Loadable, Encodable {
    /**
     * Null means not loaded yet or cleared; in both cases getRoot reads the settings again.
     */
    private static RootActivity cachedRoot;
    /**
     * Sentinel compared by identity: a Describable must return exactly this instance to clear the
     * root, while a new instance with a null class would be stored as an empty string.
     */
    public static RootActivity EMPTY = new RootActivity<>((Class) null);
    private Class<T> rootClass;

    private static boolean isEnabled() {
        return Platform.isPlatformReady();
    }

    public RootActivity(Class<T> cls) {
        rootClass = cls;
    }

    public RootActivity(String encoding) {
        load(encoding);
    }

    public static RootActivity<Activity> getRoot() {
        if (cachedRoot == null) {
            // If cache is empty, try to restore.
            String encoded = ApplicationSettings.instance.getString("ROOT_ACTIVITY");
            // An empty stored string gives null, not an instance with no class.
            cachedRoot = AppLog.isNotEmpty(encoded) ? new RootActivity<Activity>(encoded) : null;
        }
        return cachedRoot;
    }

    public static void clearRoot() {
        // Clear in cache.
        cachedRoot = null;
        // Clear in settings.
        ApplicationSettings.instance.putString("ROOT_ACTIVITY", "");
        logDebug("cleared");
    }

    public static void onActivityStarted(Activity activity) {
        if (!isEnabled()) return;
        // The root is updated only if the activity
        // describes its state...
        if (activity instanceof Describable) {
            setRootFromActivity(activity);
        }
        // Recording the activity class is done for all activities,
        // including the ones that do not describe their state.
        PersistentStore persistent = UserPersistentStorage.getStore();

        // The last active class is stored only when search is active for the activity and the
        // activity is not the blank nav-menu screen.
        if (persistent != null && ActivityNavMenuHandler.isSearchActive(activity) && !(activity instanceof NavMenuBlankActivity)) {
            persistent.setLastActiveActivity(activity.getClass());
        }
    }

    public static boolean onActivityFinished(Activity activity) {
        // Returns true on every path, including when the platform is not ready.
        if (!isEnabled()) return true;
        // We do it only if the activity describes its state.
        if (activity instanceof Describable) {
            setRootFromActivity(activity);
        } else {
            // Otherwise the current root is stored again.
            RootActivity<Activity> root = RootActivity.getRoot();
            if (root != null) {
                setRoot(root);
            }
        }
        return true;
    }


    /**
     * Reads the root, restoring it from settings if needed, and writes it back; nothing happens
     * when there is no root.
     */
    public static void onAppPaused() {
        if (!isEnabled()) return;
        RootActivity<Activity> root = RootActivity.getRoot();
        if (root != null) {
            setRoot(root);
        }
    }

    public static void onAppResumed() {
        if (!isEnabled()) return;
        RootActivity<Activity> root = RootActivity.getRoot();
        if (root != null) {
            setRoot(root);
        }
    }

    private static void setRootFromActivity(Activity activity) {
        RootActivity root = ((Describable) activity).description();
        if (root == EMPTY) {
            clearRoot();
        } else {
            setRoot(root);
        }
    }

    private static void setRoot(RootActivity root) {
        cachedRoot = root;
        ApplicationSettings.instance.putString("ROOT_ACTIVITY", root != null ? root.encode() : "");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(String encoded) {
        try {
            if (AppLog.isNotEmpty(encoded)) {
                // An unknown class name leaves rootClass unchanged, which is null for a new
                // instance, and logs an alert.
                rootClass = (Class<T>) Class.forName(encoded);
            }
        } catch (ClassNotFoundException e) {
            AppLog.logAlert("Unable to locate root activity class:" + encoded);
        }
    }

    @Override
    public String encode() {
        // A null class encodes as an empty string, which getRoot reads back as no root.
        String res = rootClass != null ? rootClass.getName() : "";
        logDebug("encoded:" + res);
        return res;
    }

    private static void logDebug(String msg) {
        if (AppLog.isTraceEnabled()) {
            AppLog.warn("RootActivity: " + msg);
        }
    }
}
