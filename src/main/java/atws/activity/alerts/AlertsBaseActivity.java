/*
 * Alerts controller that forwards alert rules, flags, ids, price rules, refresh, host, message and
 * alert submission to the callback its subclass creates, which is treated as a
 * ConverterSubscription. Subscribe and unsubscribe lifecycle hooks are passed to that same object,
 * so it owns the alert data for the screen's whole bound lifetime.
 */
package atws.activity.alerts;

import atws.activity.base.BaseActivity;
import atws.shared.activity.alert.AlertHost;
import atws.shared.activity.alert.ConverterSubscription;
import atws.shared.activity.alert.SrpUtils;
import atws.shared.activity.base.BaseSubscription;

import alerts2.AlertInfo;

import java.util.List;

/**
 * Base subscription for alerts related activities.
 */
public abstract class AlertsBaseActivity<T extends BaseActivity> extends AbstractAlertsController<T> implements SrpUtils {

    /**
     * Refers to the same object as getLogic(), cast once here so that every forwarding method
     * avoids a cast.
     */
    private final ConverterSubscription subscriptionDelegate;

    protected AlertsBaseActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The callback already exists because the super constructor creates it. The subclass's
        // createCallback must return a ConverterSubscription, or this cast throws
        // ClassCastException during construction.
        subscriptionDelegate = (ConverterSubscription) getLogic();
    }

    @Override
    public AlertInfo getRules() {
        return subscriptionDelegate.getRules();
    }

    @Override
    public boolean[] getFlags() {
        return subscriptionDelegate.getFlags();
    }

    @Override
    public List<Integer> getIds() {
        return subscriptionDelegate.getIds();
    }

    void setAlertId(Long alertId) {
        subscriptionDelegate.setAlertId(alertId);
    }

    @Override
    public AlertInfo getPriceRules() {
        return subscriptionDelegate.getPriceRules();
    }

    protected boolean isPersistent() {
        return false;
    }

    @Override
    public void refresh() {
        subscriptionDelegate.refresh();
    }

    @Override
    public void setAlertHost(AlertHost host) {
        subscriptionDelegate.setAlertHost(host);
    }

    /**
     * Both lifecycle hooks go to the delegate, so subscription state lives entirely in the
     * callback object.
     */
    @Override
    protected void onSubscribed() {
        subscriptionDelegate.subscribe();
    }

    @Override
    protected void onUnsubscribe() {
        subscriptionDelegate.unsubscribe();
    }

    public void submitAlert(boolean newAlert, AlertInfo rules, boolean condition, Boolean sendAlertOnly, Runnable runnable) {
        subscriptionDelegate.submitAlert(newAlert, rules, condition, sendAlertOnly, runnable);
    }

    public void setMessage(String message) {
        subscriptionDelegate.setMessage(message);
    }

}
