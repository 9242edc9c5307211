/*
 * Parses each incoming response into SignResponse objects through SignMessage.parseSignResponses
 * and passes them to the callback. Error text goes to onSignError instead.
 */
package app.sign;

import handlers.MessageHandler;

import messages.MessageProxy;

public class SignCallbackForwarder extends MessageHandler {
    private final SignCallback callback;

    public SignCallbackForwarder(SignCallback signCallback) {
        callback = signCallback;
    }

    @Override
    protected void handleMessage(MessageProxy response) {
        callback.onSignResults(SignMessage.parseSignResponses(response));
    }

    @Override
    protected void showMessage(String message) {
        callback.onSignError(message);
    }
}
