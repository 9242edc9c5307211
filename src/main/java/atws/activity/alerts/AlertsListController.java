package atws.activity.alerts;

import android.app.Activity;

import app.core.AppLog;

import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertsListModel;
import atws.shared.activity.alert.OrdersCallback;
import atws.shared.activity.alert.SubscriptionHost;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;

public class AlertsListController extends AbstractAlertsController implements SubscriptionHost {

    private AlertsListModel mAdapter;

    /**
     * The model is reset before registering so the list does not show stale rows from an earlier
     * display.
     */
    protected void onAlertsListShown(AlertsListActivity activity) {
        mAdapter.reset();
        super.registerActivity(activity);
    }

    @Override
    protected void registerActivity(Activity activity) {
        // Every registration goes through onAlertsListShown, so the activity must be an
        // AlertsListActivity.
        onAlertsListShown((AlertsListActivity) activity);
    }

    @Override
    protected void onUnbindActivity(Activity activity) {
        unbindAlertsList((AlertsListActivity) activity);
    }

    @Override
    protected void onBindActivity(Activity activity) {
        bindAlertsList((AlertsListActivity) activity);
    }

    protected void bindAlertsList(AlertsListActivity activity) {
        activity.bindTable();
    }

    protected void unbindAlertsList(AlertsListActivity activity) {
        activity.unbindTable();
    }

    /**
     * Do actual subscription to alerts.
     */
    @Override
    protected void subscribe() {
        mAdapter.subscribe();
        // Subscribing also registers this controller with SubscriptionManager.
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("Alerts subscribed", true);
    }

    public AlertsListModel getListHandler() {
        return mAdapter;
    }

    /**
     * Do actual unsubscribe from alerts.
     */
    @Override
    protected void unsubscribe() {
        // Unsubscribing stops the model but does not remove the controller from
        // SubscriptionManager.
        mAdapter.unsubscribe();
        AppLog.logWithFlag("Alerts unsubscribed", true);
    }

    /**
     * mAdapter is set after super(key), so createCallback, which runs inside the base constructor,
     * must not use it.
     */
    public AlertsListController(AlertsListModel delegate, BaseSubscription.SubscriptionKey key) {
        super(key);
        mAdapter = delegate;
    }

    @Override
    protected OrdersCallback createCallback(ActivityStateBinder<?> stateBinder) {
        return new OrdersCallback(stateBinder);
    }
}
