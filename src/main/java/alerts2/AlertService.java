/*
 * Keeps an order-book table of alert records fed by a single subscription. subscribe(Account)
 * stores the status listener, sends a label request through Control and records the returned
 * subscription id. Each reply arrives through onAlerts and is applied with processUpdate; errors
 * reach the status listener. unsubscribeAlerts sends an empty label and clears the stored id once
 * that reply or error arrives.
 */
package alerts2;

import account.Account;
import app.control.Control;
import app.core.AppLog;
import app.core.OrderBookBase;
import app.core.RowFilter;
import app.core.StringUtils;
import app.order.StatusListener;
import messages.Message2;

public class AlertService extends OrderBookBase implements AlertResponseListener {

    /**
     * Id returned by the last sendSubscribe. It is passed to sendFixMessageRequest before each new
     * subscription and again during unsubscribe cleanup.
     */
    private String subscriptionId;
    /**
     * Account of the current subscription. It is cleared on error and by unsubscribeAlerts.
     */
    private Account pendingRequest;

    /**
     * Each detail message becomes an AlertRecord row.
     */
    protected RowFilter onDetails(Message2 msg) {
        return new AlertRecord(msg);
    }

    protected void notifyOrder(Object order) {
    }

    public RowFilter getAlertRecord(Long alertId) {
        return getOrderById(alertId);
    }

    public Account getPendingRequest() {
        return pendingRequest;
    }

    private static Control getControl() {
        return Control.getInstance();
    }

    public void onError(String error) {
        AppLog.logAlert("requestAlerts fail: " + error);
        StatusListener lsnr = getListener();
        if (lsnr != null) {
            lsnr.onError(error);
        }

        pendingRequest = null;
    }

    public void onAlerts(AlertResponse resp) {
        if (AppLog.isEnabled()) {
            AppLog.info(StringUtils.concat("requestAlerts OK: ", resp));
            AppLog.info(StringUtils.concat((Object) "Received ", (Object) Integer.toString(resp.getOrders().size()), (Object) " alert records."));
        }

        processUpdate(resp);
    }

    public void subscribe(Account account, StatusListener listener) {
        setListener(listener);
        subscribe(account.getCode(), this);
        pendingRequest = account;
    }

    private void subscribe(String code, AlertResponseListener listener) {
        // The previous subscription id is sent first; before the first subscribe it is still null.
        getControl().sendFixMessageRequest(subscriptionId);

        AlertRequestMessage rm = AlertRequestMessage.createLabel(code);

        AlertSubscriptionListener subListener = new AlertSubscriptionListener(listener);
        subscriptionId = getControl().sendSubscribe(rm, subListener);
    }

    public void unsubscribeAlerts() {
        pendingRequest = null;
        // Unsubscribing reuses the label request with an empty label. Its handler runs the same
        // cleanup on both error and reply: it sends the stored id, clears it, and asks Control to
        // remove a new AlertSubscriptionListener.
        subscribe("", new AlertResponseListener() {
            public void onError(String error) {
                cleanup();
                AppLog.logAlert("requestAlerts fail: " + error);
            }

            public void onAlerts(AlertResponse resp) {
                cleanup();
                if (AppLog.isEnabled()) {
                    AppLog.info("unsubscribeAlerts OK");
                }
            }

            protected void cleanup() {
                getControl().sendFixMessageRequest(subscriptionId);
                subscriptionId = null;
                getControl().removeListener(new AlertSubscriptionListener(null));
            }
        });
        // The status listener is dropped right after sending, before the unsubscribe reply
        // arrives.
        setListener((StatusListener) null);
    }
}
