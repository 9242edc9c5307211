/*
 * Holds one AppProvider in a static field and offers static methods that forward each call to it.
 * This lets shared code reach the facade, navigation, persistence, activities and FYI controller
 * without holding a reference. setProvider must run before any method other than isProviderSet;
 * until then provider is null and every forwarding call throws NullPointerException.
 */
package atws.shared.connection;

import android.app.Activity;

import app.auth.UserCredentials;
import app.sso.SsoAction;

import atws.shared.activity.state.ViewState;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogController;
import atws.shared.persistent.PersistentStorage;

public class Providers {
    /**
     * This field is replaced whole by setProvider. Passing null returns the class to the unset
     * state.
     */
    private static AppProvider provider;

    /**
     * PushManager checks this before calling getFyiController, which lets its refresh run safely
     * before a provider is installed.
     */
    public static boolean isProviderSet() {
        return provider != null;
    }
    public static void setProvider(AppProvider p) {
        provider = p;
    }

    public static AppFacade getAppFacade() {
        return provider.getAppFacade();
    }
    /** The session's connection, as the app facade answers for it. */
    public static AppFacade connection() {
        // connection() is only another name for getAppFacade and adds no behaviour.
        return getAppFacade();
    }
    public static ServiceProvider getServiceProvider() { return provider.getServiceProvider(); }
    public static ContextHelper getHelperProvider() { return provider.getHelperProvider(); }

    public static ActivityProvider getActivityProvider() { return provider.getActivityProvider(); }
    public static PersistentStorage getPersistence() {return provider.getPersistence();}

    public static AppNavigation getNavigation() {
        return provider.getNavigation();
    }

    public static Activity getCurrentActivity() {
        return provider.getCurrentActivity();
    }
    public static Class<Activity> getActivityClass() {
        return provider.getActivityClass();
    }

    public static ViewState getViewState(Object scope) { return provider.getViewState(scope); }
    public static PushItem getPushItem(Object scanId) { return provider.getPushItem(scanId); }

    /**
     * Starts the full authentication: returns whatever the provider's handleEvent returns for a null action.
     */
    public static boolean startFullAuth() { return handleEvent(null); }
    /**
     * A null action is valid here because startFullAuth forwards null; the provider decides what a
     * null action means.
     */
    public static boolean handleEvent(SsoAction action) { return provider.handleEvent(action); }

    public static void handleCommand(String command) { provider.handleCommand(command); }
    public static void handleMessage(UserCredentials message) { provider.handleMessage(message); }

    public static FyiDialogController getFyiController() {
        return provider.getFyiController();
    }

    public static void setAppType(BaseTwsPlatform.ApplicationType type) { provider.setAppType(type); }
}
