package com.connection.fix;

/**
 * Base of the FIX text messages: fields are "tag=value" pairs, each closed by SOH. A message goes
 * out as "8=FIX.4.1", "9=" body length, the body ("35=" type, the fields, the optional part)
 * and "10=" checksum, the form that the dispatcher reads back.
 */
public abstract class FixUtils {
    public static final char SOH_CHAR = '\u0001';
    public static final String SOH = String.valueOf(SOH_CHAR);
    /** Closes each field. */
    public static final char SEPARATOR = SOH_CHAR;
    public static final char FIELD_DELIM_CHAR = SOH_CHAR;
    /** Separates the records of a repeating value inside one field. */
    public static final String RS = String.valueOf('\u001e');
    /** Marks the debug text of a message. */
    public static final String XON = String.valueOf('\u0011');
    public static final String BEGIN_STRING = "FIX.4.1";

    /**
     * Receives the fields of a parsed message in their order.
     */
    public interface FieldHandler {
        void handleField(int tag, String value);
    }

    /**
     * Appends the fields of the message; by default through writeTo.
     */
    protected void appendFields(StringBuffer payload) {
        writeTo(payload);
    }

    protected void writeTo(StringBuffer payload) {
    }

    protected abstract void onEncodingError();

    protected void appendOptional(StringBuffer payload) {
    }

    public boolean isSendable() {
        return false;
    }

    /**
     * Appends one field. A null value is left out; a value holding SOH can't be encoded, so it is
     * left out too and reported through onEncodingError.
     */
    protected void appendField(StringBuffer payload, int tag, String value) {
        if (value == null) {
            return;
        }
        if (value.indexOf(SOH_CHAR) >= 0) {
            onEncodingError();
            return;
        }
        payload.append(tag).append('=').append(value).append(SOH_CHAR);
    }

    /**
     * @param msgType the value of tag 35; null leaves the tag out
     */
    protected String buildMessage(String msgType) {
        StringBuffer body = new StringBuffer();
        if (msgType != null) {
            appendField(body, 35, msgType);
        }
        appendFields(body);
        appendOptional(body);
        StringBuffer msg = new StringBuffer();
        msg.append(8).append('=').append(BEGIN_STRING).append(SOH_CHAR);
        msg.append(9).append('=').append(body.length()).append(SOH_CHAR);
        msg.append(body);
        msg.append(10).append('=').append(checksum(msg)).append(SOH_CHAR);
        return msg.toString();
    }

    /**
     * The FIX checksum: the sum of the characters modulo 256, as three digits.
     */
    public static String checksum(CharSequence text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        String digits = Integer.toString(sum & 0xFF);
        return "000".substring(digits.length()) + digits;
    }

    /**
     * Hands each "tag=value" field of the text to the handler; a field without a numeric tag is
     * skipped.
     */
    public static void parseMessage(String text, FieldHandler handler) {
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = text.indexOf(SOH_CHAR, start);
            if (end < 0) {
                end = length;
            }
            int eq = text.indexOf('=', start);
            if (eq > start && eq < end) {
                try {
                    int tag = Integer.parseInt(text.substring(start, eq));
                    handler.handleField(tag, text.substring(eq + 1, end));
                } catch (NumberFormatException e) {
                    // not a field
                }
            }
            start = end + 1;
        }
    }
}
