/*
 * Copies the title and text out of a notify message's fields when it is constructed.
 */
package bulletins;

import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * A message from the server addressed to the user (notify subtype "U").
 */
public class UserMessage {

    private final String title;
    private final String text;

    public UserMessage(MessageProxy m) {
        GroupedFieldMap fields = m.getFieldMap();
        // The title comes from the BODY field, not from a title field; both values stay fixed
        // after construction.
        title = MessageFields.BODY.valueFrom(fields);
        text = MessageFields.TEXT.valueFrom(fields);
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return "UserMessage[title=" + title + ", text=" + text + "]";
    }
}
