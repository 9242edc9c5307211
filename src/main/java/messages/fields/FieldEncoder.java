package messages.fields;

import messages.Message2;

/**
 * Encodes a request as text: its type and its fields in order, as they go on the wire. Equal
 * requests give equal text, so the text serves as the request's key.
 */
public class FieldEncoder {
    public static final FieldEncoder DEFAULT = new FieldEncoder();

    public String encode(Message2 message) {
        StringBuffer sb = new StringBuffer();
        sb.append(message.getMsgType()).append(FixTag.SEPARATOR);
        for (FixTag field : message.getFieldList()) {
            if (field != null) {
                field.appendTo(sb);
            }
        }
        return sb.toString();
    }
}
