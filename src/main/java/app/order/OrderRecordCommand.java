/*
 * A message handler that turns each received message into an OrderRecord and hands it to the
 * listener's onSuccess, and passes error text to the listener's onError.
 */
package app.order;

import handlers.MessageHandler;
import messages.MessageProxy;

/**
 * Passes received order records to a listener.
 */
public class OrderRecordCommand extends MessageHandler {
    private final ContractListener listener;

    public OrderRecordCommand(ContractListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        OrderRecord contractSpec = new OrderRecord(message);
        listener.onSuccess(contractSpec);
    }

    @Override
    protected void showMessage(String errorText) {
        listener.onError(errorText);
    }
}
