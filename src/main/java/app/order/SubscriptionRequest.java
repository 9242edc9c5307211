/*
 * Pairs a localized message with a field parser, registers itself with OrderMessageParser as soon
 * as it is built, and maps a field's text to a FixTag.
 */
package app.order;

import app.core.LocalizedItem;
import messages.fields.FixTag;
import messages.fields.MessageFields;

public class SubscriptionRequest extends LocalizedItem {
    private final MessageFields.FieldValueParser m_parser;

    public SubscriptionRequest(String message, MessageFields.FieldValueParser parser) {
        super(message, parser);
        m_parser = parser;
        // Registration happens inside the constructor, so every instance is registered without any
        // separate call.
        OrderMessageParser.register(this);
    }

    public int getTag() {
        return m_parser.getTag();
    }

    /**
     * Parses a value of this field from its text.
     */
    public FixTag create(String value) {
        return lookup(value);
    }
}
