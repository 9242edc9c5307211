/*
 * A handler for the "POSITION_FOR_ACCOUNT" type that passes each message's TOKEN field to the
 * callback's onInfo and any error text to its onError.
 */
package app.order;

import handlers.Checkable;
import handlers.MessageHandler;
import handlers.Typed;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class PositionSubscription extends MessageHandler implements Checkable.Validator, Typed {
    /**
     * Set only by showMessage; data messages leave it false.
     */
    private boolean responded = false;
    private final MessageListener callback;

    public PositionSubscription(MessageListener callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy aip) {
        GroupedFieldMap fieldMap = aip.getFieldMap();
        final String token = MessageFields.TOKEN.get(fieldMap);
        MessageListener actual = this.callback;
        if (null != actual) {
            actual.onInfo(token);
        }
    }

    @Override
    protected void showMessage(final String errorText) {
        // A null callback is allowed; the error is then only recorded in responded.
        MessageListener actual = this.callback;
        if (null != actual) {
            actual.onError(errorText);
        }
        responded = true;
    }

    @Override
    public boolean isValid() {
        // Valid once an error has come back, and always when there is no callback.
        return responded || null == callback;
    }

    @Override
    public String getType() {
        return "POSITION_FOR_ACCOUNT";
    }
}
