package atws.activity.alerts;

import atws.activity.base.BaseActivity;
import atws.shared.activity.alert.OrdersCallback;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;

/**
 * Base class for AlertsListController and AlertsBaseActivity.<br>
 * At this moment it only allows to inject the behavior using
 * {@link #createCallback(ActivityStateBinder)} method and returned implementation
 * becomes subscription callback.
 */
public abstract class AbstractAlertsController<T extends BaseActivity> extends ActivityStateBinder<T> {

    /**
     * Implementation of subscription callback.
     */
    private final OrdersCallback logic;

    /**
     * Returns the callback's message state, through which messages are shown.
     */
    public ActivityStateBinder.MessageState getMessageState() {
        return logic.getStateHolder();
    }

    public OrdersCallback.AdapterHolder getAdapterHolder() {
        return logic.getAdapterHolder();
    }

    protected OrdersCallback getLogic() {
        return logic;
    }

    /**
     * Called from the base constructor before subclass fields are set, so implementations must use
     * only the given binder.
     */
    protected abstract OrdersCallback createCallback(ActivityStateBinder<?> stateBinder);


    /**
     * Creates and stores the subscription callback instance.
     *
     * @param key subscription key
     */
    protected AbstractAlertsController(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The callback is built from within the constructor and gets this binder as its owner.
        logic = createCallback(this);
    }

    public void requestAlert(Long alertId, boolean condition, boolean sendOnly) {
        logic.requestAlert(alertId, condition, sendOnly);
    }

    public void sendMessage(String message) {
        logic.sendMessage(message, null);
    }

}
