/*
 * Connects the JSON handler pipeline to a MessageSink. Parsed JSON, which may be null, goes to
 * onJson with the original message, and display text goes to onText.
 */
package session;

import handlers.JsonHandler;
import messages.MessageProxy;
import web.request.MessageSink;

import org.json.JSONObject;

public class DelegatingHandler extends JsonHandler {
    private MessageSink delegate;

    public DelegatingHandler(MessageSink mes) {
        delegate = mes;
    }

    @Override
    protected void handleJson(JSONObject json, MessageProxy message) {
        delegate.onJson(json, message);
    }

    @Override
    protected void showMessage(String txt) {
        delegate.onText(txt);
    }
}
