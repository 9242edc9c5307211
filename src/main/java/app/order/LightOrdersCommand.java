package app.order;

import handlers.Checkable;
import handlers.MessageHandler;
import messages.MessageProxy;

/**
 * A 'light' orders request handler; simply pass messages
 * to processor and leave the rest of the handling in hands of the callbacks.
 */
public class LightOrdersCommand extends MessageHandler implements Checkable {
    /**
     * Shared, unsynchronized counter; ids start at "0" and increase with each call.
     */
    private static int requestCounter = 0;
    private final ResultListener processor;
    /**
     * Null marks the plain OrdersCommand variant, which is created when the subscription has no
     * account.
     */
    private final String requestKey; // account key, or null
    protected ResultListener getProcessor() {
        return processor;
    }

    public String getRequestKey()
    {
        return requestKey;
    }

    public LightOrdersCommand(ResultListener processor, String requestKey) {
        this.processor = processor;
        this.requestKey = requestKey;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        // Every incoming message is wrapped as a fresh response; there is no state kept between
        // messages.
        processor.onResult(new OrdersResponse(message));
    }

    @Override
    protected void showMessage(String message) {
        processor.onError(message);
    }

    @Override
    public String toString() {
        return "OrdersCommandLight[" + hashCode() + ", processor=" + processor + "]";
    }

    public static String nextRequestId() {
        // Post-increment, so the first id is "0"; concurrent callers can receive duplicate ids.
        return Integer.toString(requestCounter++);
    }
}
