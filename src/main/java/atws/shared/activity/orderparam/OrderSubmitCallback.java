/*
 * Listener that relays the outcome of an order submission to a dialog activity. A request carrying
 * tags is routed to the warnings path; otherwise the order is requested directly by id and parent
 * id. Each request and each order info also marks the order as submitted in per-user storage when
 * the allocation feature is on. onStart is treated as a timeout failure, and onError clears state
 * and shows the server's message or a generic one.
 */
package atws.shared.activity.orderparam;

import account.AllocationDataHolder;
import atws.shared.R;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;
import app.core.AppLog;
import app.core.StringUtils;
import app.order.OrderInfo;
import app.order.OrderListener;
import app.order.OrderRequest2;

import java.util.Hashtable;

public class OrderSubmitCallback implements OrderListener {

    private AbstractDialogActivity<?> view;

    public OrderSubmitCallback(AbstractDialogActivity<?> view) {
        this.view = view;

    }

    @Override
    public void onRequest(OrderRequest2 anOrderRequest) {
        Hashtable tags = anOrderRequest.getTags();
        Long orderId = anOrderRequest.getOrderId();
        Long parentOrderId = anOrderRequest.getParentId();
        // Tags are warnings that the user must see before the order goes ahead.
        if (tags != null) {
            if (AppLog.isTraceEnabled())
                AppLog.warn(StringUtils.concat(" warnings: ", tags));
            view.onWarnings(tags, orderId, parentOrderId);
        } else {
            view.requestOrder(orderId, parentOrderId);
        }
        // Both branches end with a state refresh and the submitted mark.
        view.onStateChanged();
        markOrderSubmitted();
    }

    private void markOrderSubmitted() {
        // The mark is skipped when the allocation feature is off or no user storage is available.
        if (AllocationDataHolder.isFeatureEnabled()) {
            PersistentStore storage = UserPersistentStorage.getInstance();
            if (storage != null)
                storage.setOrderSubmitted(true);
        }
    }

    @Override
    public void onOrderInfo(OrderInfo anOrderInfo) {
        view.queueOrderMessage(anOrderInfo);

        markOrderSubmitted();
    }

    @Override
    public void onStart() {
        // Here onStart signals that submission timed out, not that it began.
        AppLog.logAlert("Order submit fail on timeout");
        view.showErrorMessage(AppResources.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER));
        view.onStateChanged();
    }

    @Override
    public void onError(String aErrorString) {
        // State is cleared before the message so the dialog does not stay in a pending state.
        view.clearState(null);
        AppLog.logAlert("Order submit fail:" + aErrorString);
        // A null or empty server message falls back to the generic submit error text.
        view.onMessage(!AppLog.isNotEmpty((CharSequence) aErrorString) ? AppResources.getString(R.string.ERR_ORDER_SUBMIT) : aErrorString);
        view.onStateChanged();
    }

    public void onWarnings(Hashtable aTags, Long anOrderId, Long parentOrderId) {
        view.onWarnings(aTags, anOrderId, parentOrderId);
    }
}
