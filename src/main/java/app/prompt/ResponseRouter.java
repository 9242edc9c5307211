/*
 * Routes an incoming message to the callback: messages carrying any listing field are parsed into
 * a ResponseList, failed ones report their error text, and anything else is only logged.
 */
package app.prompt;

import app.core.AppLog;
import handlers.MessageListener;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class ResponseRouter implements MessageListener {
    private final OrderSubscriptionCallback target;

    public ResponseRouter(OrderSubscriptionCallback target) {
        this.target = target;
    }

    @Override
    public void onMessage(MessageProxy messageProxy) {
        // Listing fields are checked before the success flag, so a message with both goes to
        // onResponse.
        if (MessageFields.SYMBOL.read(messageProxy.getFieldMap()) != null
                || MessageFields.GROUP_DESCRIPTION.read(messageProxy.getFieldMap()) != null
                || MessageFields.DESCRIPTION2.read(messageProxy.getFieldMap()) != null
                || MessageFields.SUMMARY.read(messageProxy.getFieldMap()) != null)
            target.onResponse(ResponseList.parse(messageProxy));
        else if (!MessageFields.SUCCESS.read(messageProxy.getFieldMap()))
            target.onError(MessageFields.ERROR_TEXT.read(messageProxy.getFieldMap()));
        else
            AppLog.debug("Can't recognize response [" + messageProxy + "]");
    }
}
