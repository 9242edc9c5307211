/*
 * Adapts the FYI settings screen's subscription lifecycle to a SettingsSubscriptionLogic. The
 * constructor registers the binder with SubscriptionManager and then builds the logic object
 * around it. Subscribe, unsubscribe, config reads and saves are all passed straight to that
 * object.
 */
package atws.activity.fyi;

import android.app.Activity;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiSettingsCallback;
import atws.shared.fyi.SettingsSubscriptionLogic;

/**
 * Binds FYI settings state to FyiSettingsActivity and forwards every call to a
 * SettingsSubscriptionLogic.
 */
public class FyiSettingsSubscription extends ActivityStateBinder<FyiSettingsActivity> implements FyiSettingsCallback {
    /**
     * Final and set once in the constructor, after the binder is registered.
     */
    private final SettingsSubscriptionLogic controller;

    public FyiSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(this);
        controller = createController(this);
    }

    /**
     * Static, so the constructor's call always binds to this class's version, even if a subclass
     * declares its own.
     */
    protected static SettingsSubscriptionLogic createController(ActivityStateBinder<? extends Activity> target) {
        return new SettingsSubscriptionLogic(target);
    }

    @Override
    protected void onSubscribed() {
        controller.subscribe();
    }

    @Override
    protected void onUnsubscribe() {
        controller.unsubscribe();
    }

    @Override
    protected boolean canSubscribe() {
        // Reports false unconditionally. The subscribe hooks still forward to the controller
        // whenever the base class calls them.
        return false;
    }

    @Override
    public SettingsSubscriptionLogic.FyiConfigurationData getConfigData() {
        return controller.getConfigData();
    }

    @Override
    public void saveFyiConfig() {
        controller.saveFyiConfig();
    }
}
