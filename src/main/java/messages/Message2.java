/*
 * Builds an outgoing message from a type and an ordered list of FixTag fields. Fields are
 * appended, found, replaced or copied by tag number, and appendFields writes them in list order
 * into the text that getPayload builds through buildMessage. getSequenceNumber reports the
 * timestamp, and getLabel reads the field that addIdentifier adds; ServerMessageHandler uses both
 * once a message has been sent. A signature field is appended only when the message is both
 * flagged and reports isReady.
 */
package messages;

import app.core.AppLog;
import app.core.NetworkIdentity;
import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;
import messages.fields.FixTag;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

public class Message2 extends BaseMessage implements OutgoingMessage {

    /**
     * Created empty on first use by isRepeatingTag.
     */
    private static List<Integer> repeatingTags;
    /**
     * Shared by all messages; nextMessageId raises it before use, so the first id is "2".
     */
    private static int nextId = 1;
    /**
     * Keeps insertion order and allows several fields with the same tag.
     */
    private final List<FixTag> fields = new ArrayList<FixTag>();

    private final String msgType;
    /**
     * -1 means that no time has been set, which ServerMessageHandler treats as "don't record".
     */
    private long timestamp = -1;
    private boolean flagged;

    public Message2(String msgType) {
        this.msgType = msgType;
    }

    /**
     * The new list holds the same FixTag objects as msg. The type and timestamp are copied, but
     * the signing flag is not.
     */
    public Message2(Message2 msg) {
        this.msgType = msg.getMsgType();
        this.timestamp = msg.timestamp;
        for (FixTag field : msg.fields) {
            addField(field);
        }
    }

    public String getMsgType() {
        return msgType;
    }

    public List<FixTag> getFieldList() {
        return fields;
    }

    @Override
    public long getSequenceNumber() {
        // Reports the timestamp, so a message without setTimestamp reports -1.
        return timestamp;
    }

    @Override
    public String getLabel() {
        // The label is the value of the field that addIdentifier adds.
        return MessageFields.FieldEncoder.getValue(this);
    }

// OutgoingMessage

    @Override
    public void setNeedsSigning(boolean b) {
        flagged = b;
    }

    @Override
    public boolean needsSigning() {
        return flagged;
    }

    @Override
    public String signBody(String text) {
        // The body is returned unchanged.
        return text;
    }

    @Override
    public boolean isSendable() {
        return true;
    }

    @Override
    public boolean needsCompression() {
        return false;
    }

    @Override
    public boolean isSecureChannel() {
        return false;
    }

    protected void setTimestamp(long time) {
        timestamp = time;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void appendOptional(StringBuffer sb) {
        // isReady is false in this class, so the signature is appended only by a subclass that
        // returns true and has signing set.
        if (flagged && isReady()) {
            MessageFields.Signature.appendTo(sb, false);
        }
    }

    protected String buildDebugString(String body) {
        // When validating is off, the body is returned as it is; otherwise a short "35=type"
        // summary with subtype and id, ending in "...", is built.
        if (!validating) {
            return body;
        }

        StringBuilder buf = new StringBuilder();
        buf.append(35);
        buf.append("=");
        buf.append(getMsgType());
        buf.append(FixUtils.SOH);

        String id = getFieldValue(MessageFields.SubType.getTag());
        if (AppLog.isNotEmpty(id)) {
            buf.append(MessageFields.SubType.getTag());
            buf.append("=");
            buf.append(id);
            buf.append(FixUtils.SOH);
        }

        String from = getFieldValue(MessageFields.FieldEncoder.getTag());
        if (AppLog.isNotEmpty(from)) {
            buf.append(MessageFields.FieldEncoder.getTag());
            buf.append("=");
            buf.append(from);
        }

        buf.append("...");
        return buf.toString();
    }

    public static synchronized String nextMessageId() {
        // Synchronized so that concurrent callers each get a distinct id: after "2", the next call
        // gives "3".
        nextId += 1;
        return String.valueOf(nextId);
    }

    public Message2 addField(FixTag field) {
        fields.add(field);
        return this;
    }

    public int removeField(FixTag item) {
        int tag = item.getTagNumber();
        int size = fields.size();
        int index = -1;
        // Only the first field with the same tag number is removed, and its index is returned, or
        // -1 when there is none.
        for (int i = 0; i < size; i++) {
            FixTag field = fields.get(i);
            if (field != null) {
                if (field.getTagNumber() == tag) {
                    index = i;
                    break;
                }
            }
        }
        if (index > -1) {
            fields.remove(index);
        }
        return index;
    }

    public void replaceField(FixTag item) {
        // The new field goes to the end of the list, not to the old position. If a tag appears
        // more than once, only its first copy is removed.
        removeField(item);
        addField(item);
    }

    public void copyFieldsFrom(Message2 src) {
        copyFields(src, null);
    }

    public boolean copyFields(Message2 src, Boolean usage) {
        boolean copied = false;
        for (FixTag item : src.fields) {
            // A null usage copies every field; otherwise only fields whose definition's usage flag
            // equals usage are copied, and each one replaces the first same-tag field already
            // present.
            boolean include = (usage == null
                    || item.getDefinition().getUsageFlag() == usage);
            if (include) {
                replaceField(item); //exists > overwrite
                copied = true;
            }
        }
        return copied;
    }

    public static boolean isRepeatingTag(int tag) {
        // The list is created on first use.
        if (repeatingTags == null) {
            repeatingTags = new ArrayList<Integer>();
        }
        return repeatingTags.contains(new Integer(tag));
    }

    public FixTag getField(MessageFields.FieldValueParser parser) {
        return findField(parser.getTag());
    }

    private FixTag findField(int tag) {
        // Null entries are skipped, and the first match in list order wins.
        for (FixTag field : fields) {
            if (field != null) {
                if (field.getTagNumber() == tag) {
                    return field;
                }
            }
        }
        return null;
    }

    public String getFieldValue(int tag) {
        FixTag field = findField(tag);
        return (field != null ? field.getStringValue() : null);
    }

    public List<FixTag> getFieldsOf(MessageFields.FieldValueParser parser) {
        List<FixTag> matches = new ArrayList<FixTag>();
        int tag = parser.getTag();
        // Gives every field with the parser's tag, in list order, or an empty list when there is
        // none.
        for (int i = 0, n = fields.size(); i < n; i++) {
            FixTag field = fields.get(i);
            if (field.getTagNumber() == tag) {
                matches.add(field);
            }
        }
        return matches;
    }

    public void addIdentifier() {
        // Each call adds another id field, so calling it twice leaves two of them.
        String id = nextMessageId();
        addField(MessageFields.FieldEncoder.create(id));
    }

    /**
     * Hook written after the fields; empty here.
     */
    protected void appendBody(StringBuffer sb) {
    }

    @Override
    protected final void appendFields(StringBuffer sb) {
        // A field that throws while appending is logged and skipped, so the remaining fields and
        // the body are still written.
        for (FixTag field : fields) {
            try {
                field.appendTo(sb);
            } catch (Exception e) {
                AppLog.logError("err: tag [" + field + "] ", e);
            }
        }
        appendBody(sb);
    }

    @Override
    public String getPayload() {
        return buildMessage(msgType);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // toString uses the same appendFields output, prefixed with XON and the class name.
        sb.append(XON);
        sb.append(getClass().getName());
        sb.append(": ");
        appendFields(sb);
        return sb.toString();
    }

// debug

    public static boolean validating = !NetworkIdentity.getInstance().isRooted();

}
