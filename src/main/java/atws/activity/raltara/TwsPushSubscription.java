/*
 * Keeps one PushListFragment model for the push list and ties its lifetime to subscription state:
 * subscribing attaches the model and unsubscribing detaches it. Binding a host calls bindTable on
 * it and unbinding calls unbindTable, so the host must be a TwsPushFragment.
 */
package atws.activity.raltara;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.raltara.subscription.PushListFragment;

public class TwsPushSubscription<T extends Activity> extends ActivityStateBinder<T> {
    private final PushListFragment model = new PushListFragment();

    protected TwsPushSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // Each new instance registers itself with SubscriptionManager as it is constructed.
        SubscriptionManager.addSubscription(this);
    }

    public PushListFragment getModel() {
        return model;
    }

    @Override
    protected void onAttachBase(ActivityHost fragment) {
        super.onAttachBase(fragment);
        ((TwsPushFragment) fragment).bindTable();
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost fragment) {
        super.onUnbindBaseHook(fragment);
        ((TwsPushFragment) fragment).unbindTable();
    }

    @Override
    protected void onSubscribed() {
        model.onAttach();
        AppLog.logWithFlag("TwsPushListSubscription subscribed", true);
    }

    @Override
    protected void onUnsubscribe() {
        model.onDetach();
        AppLog.logWithFlag("TwsPushListSubscription un-subscribed", true);
    }
}
