/*
 * Pairs a column name with a field parser. Constructing a column registers it in OrderColumns, so
 * every instance joins the list that populateFromMessage walks.
 */
package app.order;

import messages.fields.FixTag;
import messages.fields.MessageFields.FieldValueParser;

public class OrderColumn {
    private final String name;
    private final FieldValueParser tagField;

    public OrderColumn(String name, FieldValueParser fieldValueParser) {
        this.name = name;
        this.tagField = fieldValueParser;
        OrderColumns.register(this);
    }

    public int getTagId() {
        return tagField.tagId();
    }

    protected FixTag toMessageField(String value) {
        return tagField.parse(value);
    }
}
