/*
 * Adapts message responses to a RequestListener. In onMessage, the error flag selects onFailure
 * with the error text or onSuccess. The handleMessage and showMessage overrides forward to
 * onSuccess and onFailure respectively.
 */
package account;

import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;

import static app.core.AppLog.debug;

public class PendingResponseHandler extends MessageHandler {

    private final RequestListener listener;

    public PendingResponseHandler(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(MessageProxy proxy) {
        // The error message field is read only when the error flag is set.
        if (MessageFields.IS_ERROR.get(proxy.getFieldMap())) {
            listener.onFailure(MessageFields.ERROR_MESSAGE.get(proxy.getFieldMap()));
        } else if (!MessageFields.IS_ERROR.get(proxy.getFieldMap())) {
            listener.onSuccess();
        } else {
            debug("can't recognize response [" + proxy + "]");
        }
    }

    @Override
    protected void handleMessage(MessageProxy proxy) {
        listener.onSuccess();
    }

    @Override
    protected void showMessage(String message) {
        listener.onFailure(message);
    }
}
