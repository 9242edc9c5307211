/*
 * Defines the single root object that Providers forwards each of its static calls to. It hands out
 * the facade, service, helper, activity, persistence and navigation providers, and it routes
 * events, commands and credential messages.
 */
package atws.shared.connection;

import android.app.Activity;

import app.auth.UserCredentials;
import app.sso.SsoAction;

import atws.shared.activity.state.ViewState;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogController;
import atws.shared.persistent.PersistentStorage;

public interface AppProvider {
    AppFacade getAppFacade();
    ServiceProvider getServiceProvider();
    ContextHelper getHelperProvider();
    ActivityProvider getActivityProvider();
    PersistentStorage getPersistence();
    AppNavigation getNavigation();
    Activity getCurrentActivity();
    Class<Activity> getActivityClass();
    ViewState getViewState(Object scope);
    PushItem getPushItem(Object scanId);

    void setAppType(BaseTwsPlatform.ApplicationType type);

    /**
     * Providers.handleEvent returns this result unchanged, and startFullAuth reaches it with a
     * null action, so implementations must accept null.
     */
    boolean handleEvent(SsoAction action);

    void handleCommand(String command);

    void handleMessage(UserCredentials message);

    FyiDialogController getFyiController();
}
