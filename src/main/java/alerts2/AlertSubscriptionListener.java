/*
 * Message handler that wraps each incoming message in an AlertResponse for the handler's onAlerts,
 * and passes any error text it would show to the handler's onError.
 */
package alerts2;

import handlers.Checkable;
import handlers.MessageHandler;
import messages.MessageProxy;

public class AlertSubscriptionListener extends MessageHandler implements Checkable {

    private final AlertResponseListener handler;

    public AlertSubscriptionListener(AlertResponseListener handler) {
        this.handler = handler;
    }

    protected void handleMessage(MessageProxy msg) {
        handler.onAlerts(new AlertResponse(msg));
    }

    protected void showMessage(String message) {
        handler.onError(message);
    }
}
