/*
 * Controller for the alerts list screen that pairs a plain OrdersCallback, used as the alert
 * service and orders handler, with an AlertsListModel passed in at construction. Its subscribe
 * hook subscribes the model, registers this controller with SubscriptionManager and logs the
 * event. Its unsubscribe hook unsubscribes the model. Binding and unbinding the activity attach or
 * detach its table, and unregistering resets the model before the base class unregisters. The
 * SubscriptionHost methods route requests to the callback.
 */
package atws.activity.alerts;

import app.core.AppLog;

import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertsListModel;
import atws.shared.activity.alert.OrdersCallback;
import atws.shared.activity.alert.SubscriptionHost;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;

public class AlertsListController extends AbstractAlertsController<AlertsListActivity> implements SubscriptionHost {

    private AlertsListModel mAdapter;
    /**
     * One dialog state per controller, handed out unchanged by every getCallbacks call.
     */
    private final TextDialogState m_callbacks = new TextDialogState();

    /**
     * The model is reset before unregistering so the list does not show stale rows from an earlier
     * display.
     */
    protected void unregisterAlertsList(AlertsListActivity activity) {
        // mAdapter is the model given to the constructor, so a null model makes this line throw.
        mAdapter.reset();
        super.unregisterActivity(activity);
    }

    @Override
    protected void unregisterActivity(AlertsListActivity activity) {
        // Every unregistration goes through unregisterAlertsList.
        unregisterAlertsList(activity);
    }

    @Override
    protected void onUnbindActivity(AlertsListActivity activity) {
        unbindAlertsList(activity);
    }

    @Override
    protected void onBindActivity(AlertsListActivity activity) {
        bindAlertsList(activity);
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
    protected void onSubscribed() {
        mAdapter.subscribe();
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("Alerts subscribed", true);
    }

    public AlertsListModel getListHandler() {
        return mAdapter;
    }

    @Override
    public void subscribe(Long aConditionId, boolean autoDismiss, boolean viewMode) {
        // The host's arguments map in order onto requestAlert: the condition id becomes the alert
        // id, autoDismiss becomes condition, and viewMode becomes sendOnly.
        requestAlert(aConditionId, autoDismiss, viewMode);
    }

    @Override
    public OrdersCallback.Handler getOrdersHandler() {
        return getLogic().getOrdersHandler();
    }

    @Override
    public ActivityStateBinder.TextDialogState getCallbacks() {
        return m_callbacks;
    }

    @Override
    public void updateAlert(Long alertId, Boolean active, boolean finish) {
        // Activation changes go through the callback rather than the list model.
        getLogic().setAlertActive(alertId, active, finish);
    }

    @Override
    public OrdersCallback getAlertService() {
        return getLogic();
    }

    /**
     * Do actual unsubscribe from alerts.
     */
    @Override
    protected void onUnsubscribe() {
        mAdapter.unsubscribe();
        AppLog.logWithFlag("Alerts unsubscribed", true);
    }

    public AlertsListController(AlertsListModel delegate, BaseSubscription.SubscriptionKey key) {
        super(key);
        // Assigned after super(key), so createCallback, which the super constructor runs, must not
        // use mAdapter. The override below does not.
        mAdapter = delegate;
    }

    @Override
    protected OrdersCallback createCallback(ActivityStateBinder<?> stateBinder) {
        // A plain OrdersCallback here, unlike AlertsBaseActivity, which needs a
        // ConverterSubscription.
        return new OrdersCallback(stateBinder);
    }
}
