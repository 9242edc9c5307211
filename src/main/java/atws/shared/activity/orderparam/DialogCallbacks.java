/*
 * Callbacks of the order submit flow: warnings keyed to an order id and conid, a text message,
 * retry and cancel.
 */
package atws.shared.activity.orderparam;

import java.util.Hashtable;

public interface DialogCallbacks {
    void onWarnings(Hashtable warnings, Long orderId, Long conid);

    void onMessage(String message);

    void onRetry();

    void onCancel();
}
