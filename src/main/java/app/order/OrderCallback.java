/*
 * Turns incoming order messages into MarketDataHandler callbacks. handleMessage converts each
 * message into an OrderRequest filled from the registered order columns. Errors are forwarded as
 * onError and resets as onStart. handleOrderUpdate forwards tag data only when the order id
 * matches the handler's last timestamp.
 */
package app.order;

import app.core.AppLog;
import handlers.MessageHandler;
import java.util.Hashtable;
import messages.MessageProxy;

public class OrderCallback extends MessageHandler {
    private final MarketDataHandler live;
    private final boolean fromLive;

    public boolean isLive() {
        return fromLive;
    }

    public OrderCallback(final MarketDataHandler handler, final boolean isLive) {
        live = handler;
        fromLive = isLive;
    }

    @Override
    protected void handleMessage(final MessageProxy mp) {
        OrderRequest dest = new OrderRequest(mp);
        OrderColumns.populateFromMessage(mp, dest);
        live.onMessage(dest);
    }

    @Override
    protected void showMessage(final String errorMessage) {
        live.onError(errorMessage);
    }

    @Override
    public void reset() {
        live.onStart();
    }

    public boolean handleOrderUpdate(final MessageProxy mp) {
        final OrderRequest2 d = new OrderRequest2(mp);

        // A mismatch returns false, which tells the caller the update was not consumed. A match
        // returns true even when the tag table is null or empty and onData is skipped.
        if (!AppLog.areEqual(live.getLastTimestamp(), d.getOrderId())) {
            return false;
        } else {
            final Hashtable attributes = d.getTags();
            if (attributes != null && attributes.size() > 0) {
                live.onData(attributes, d.getOrderId(), d.getParentId());
            }
            return true;
        }
    }
}
