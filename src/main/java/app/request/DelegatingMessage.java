/*
 * Adapts a JsonHandler to a Handler2 callback. The JSON hook forwards the object and its proxy to
 * onResponse, and the message hook forwards the text to onError. Handler2's default onMessage
 * builds a fresh DelegatingMessage around itself for each incoming message, so only the handler
 * reference is kept.
 */
package app.request;

import handlers.Checkable;
import handlers.JsonHandler;
import handlers.MessageListener;

import messages.MessageProxy;

import org.json.JSONObject;

public class DelegatingMessage extends JsonHandler {
    private final Handler2 handler;

    public static interface Handler2 extends MessageListener {
        public void onResponse(JSONObject jsonObject, MessageProxy proxy);

        public void onError(String message);

        /** A handler sent with a request gets its reply as the JSON or the error of it. */
        @Override
        public default void onMessage(MessageProxy message) {
            // A new wrapper per message means nothing carries over from one reply to the next.
            new DelegatingMessage(this).onMessage(message);
        }
    }

    @Override
    protected void handleJson(JSONObject jsonObject, MessageProxy proxy) {
        handler.onResponse(jsonObject, proxy);
    }

    @Override
    protected void showMessage(String message) {
        handler.onError(message);
    }

    /**
     * Forwards exactly as its parent does, adding only the Checkable type.
     */
    public static class DelegatingImpl extends DelegatingMessage implements Checkable {
        public DelegatingImpl(Handler2 _handler) {
            super(_handler);
        }
    }

    public DelegatingMessage(Handler2 _handler) {
        handler = _handler;
    }
}
