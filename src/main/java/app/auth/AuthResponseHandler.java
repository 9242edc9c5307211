/*
 * Turns a login reply into LoginCallback calls: success only when the error flag is unset and the
 * TYPE field equals "2", otherwise failure carrying the reply's error text. Messages shown by the
 * base handler and reset both go to onError.
 */
package app.auth;

import handlers.MessageHandler;

import messages.MessageProxy;
import messages.fields.MessageFields;

import text.TextTemplates;

public class AuthResponseHandler extends MessageHandler {

    private final LoginCallback callback;

    public AuthResponseHandler(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        final String result = MessageFields.TYPE.get(message.getFieldMap());
        // A reply without a TYPE field fails as well, since "2".equals(null) is false; so does a
        // TYPE of "2" that comes with the error flag set.
        if (!MessageFields.ERROR_FLAG.isSet(message.getFieldMap()) && "2".equals(result)) {
            callback.onSuccess();
        } else {
            final String msg = message.getFieldMap().getString(MessageFields.ERROR_TEXT.key());
            callback.onFailure(msg);
        }
    }

    /** The read-only key message of the server carries the same reply. */
    public void onReadOnlyKey(MessageProxy message) {
        handleMessage(message);
    }

    @Override
    protected void showMessage(String message) {
        callback.onError(message);
    }

    public void reset() {
        callback.onError(TextTemplates.getText(TextTemplates.PERMISSION_DENIED));
    }

}
