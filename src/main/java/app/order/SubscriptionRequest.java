package app.order;

import app.core.LocalizedItem;
import messages.fields.MessageFields;

/**
 * Each new instance registers itself with OrderMessageParser when it is constructed.
 */
public class SubscriptionRequest extends LocalizedItem {

    public SubscriptionRequest(String message, MessageFields.FieldValueParser parser) {
        super(message, parser);
        OrderMessageParser.register(this);
    }
}
