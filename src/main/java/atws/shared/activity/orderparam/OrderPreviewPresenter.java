/*
 * Owns the order-status subscription for one order id and relays its callbacks to a
 * DialogCallbacks view, also resetting an attached order entry view when the status starts.
 * startTask subscribes only when connected and not already started. stopTask unsubscribes, and the
 * started flag keeps the two calls from doubling up. attach replays onStart when the order already
 * has a status, so a view attached late still gets reset.
 */
package atws.shared.activity.orderparam;

import atws.shared.R;
import atws.shared.localization.AppResources;
import app.control.Control;
import app.order.MarketDataListener;
import app.order.OrderRulesResponse;
import app.order.OrderStatusSubscription;
import app.order.QuoteView;

import java.util.Hashtable;

public class OrderPreviewPresenter {

    private boolean started;
    /**
     * The single listener is reused across subscribe calls; only its activity reference changes
     * with attach and detach.
     */
    private SubmitListener submitListener = new SubmitListener();

    private final OrderStatusSubscription orderTask;

    OrderStatusSubscription getOrderTask() {
        return orderTask;
    }

    private DialogCallbacks presenterView;

    /**
     * Wraps the order task and the given rules response in a guarded quote view; protected so a
     * subclass can supply another view.
     */
    protected QuoteView createRequest(OrderRulesResponse data) {
        return new QuoteView.GuardedQuoteView(orderTask, data);
    }
    
    public OrderPreviewPresenter(DialogCallbacks view, Long orderId) {
        presenterView = view;
        orderTask = Control.getInstance().createOrderStatusSubscription(orderId);
    }
    
    /**
     * Attaches to the given activity.
     */
    public void attach(OrderEntryView activity) {
        submitListener.setActivity(activity);
        // The status may have arrived while no view was attached, so the start callback is
        // replayed here.
        if (orderTask.hasOrderStatus()) {
            submitListener.onStart();
        }
    }
    
    /**
     * Detach from activity
     */
    public void detach() {
        submitListener.setActivity(null);
    }
    
    protected void startTask(boolean startLoader) {

        if (orderTask != null && !started) {
            // When offline nothing happens and started stays false, so a later call can try again.
            if (Control.getInstance().isConnected()) {
                // Without the loader, the view is told this is a retry before the subscription
                // starts.
                if (!startLoader) {
                    presenterView.onRetry();
                }
                orderTask.subscribe(submitListener);
                started = true;
            }
        }
    }

    protected void stopTask() {
        if (orderTask != null && started) {
            orderTask.unsubscribe();
            started = false;
        }
    }

    private class SubmitListener implements MarketDataListener {

        private OrderEntryView activity;

        void setActivity(OrderEntryView activity) {
            this.activity = activity;
        }
        
        @Override
        public void onError(String aErrorMessage) {
            if (presenterView != null) {     
                presenterView.onMessage(aErrorMessage);
            }
        }

        @Override
        public void onStop() {
            if (presenterView != null) {
                // A stop from the subscription is reported to the user as a timeout.
                presenterView.onMessage(AppResources.getString(R.string.TIMEOUT));
            }
        }

        @Override
        public void onStart() {
            // Dismisses the dialog and then resets the order entry view, if one is attached.
            presenterView.onCancel();
            if (activity != null)
                activity.reset();
        }

        @Override
        public void onData(Hashtable warnings, Long anOrderId, Long parentOrderId) {
            presenterView.onWarnings(warnings, anOrderId, parentOrderId);
        }
    }
}
