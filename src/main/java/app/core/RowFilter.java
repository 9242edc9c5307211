package app.core;

import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

/**
 * A row built from a server message. A row that comes in for a key already held is merged with
 * the held one; each subclass takes what it needs from the held row in its own hook.
 */
public abstract class RowFilter {
    protected Message2 message;

    public RowFilter(Message2 message) {
        this.message = message;
    }

    public Message2 getMessage() {
        return message;
    }

    /** The key of the row, decoded from its message as the order book does. */
    public Object getKey() {
        return message != null ? MessageFields.orderDecoder.decode(message) : null;
    }

    public List<FixTag> getFields() {
        return message != null ? message.getFieldList() : new ArrayList<FixTag>();
    }

    public void mergeFrom(RowFilter other) {
        updateFrom(other);
    }

    public void copyFrom(RowFilter other) {
        updateFrom(other);
    }

    protected void updateFrom(RowFilter other) {
        onUpdated(other);
    }

    protected void onUpdated(RowFilter other) {
    }

    public static Long parseLong(String value) {
        if (AppLog.isEmpty(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            AppLog.logAlert("not a number: " + value);
            return null;
        }
    }
}
