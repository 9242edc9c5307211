/*
 * Splits one "tag=value" text at its first '=' into an int tag and a String value, and keeps the
 * raw text for toString. TokenReader creates tokens, and emptyToken supplies the tag-0 token that
 * it returns when a piece can't be split.
 */
package messages;

import app.core.AppLog;

/**
 * Object wrapper for FIX message tag + value pair
 */
public class FixToken {

    private final int tag;
    private final String value;
    private final String raw;

    public int getTag() {
        return tag;
    }

    // throws InvalidDataException if there is no '=' in the input
    FixToken(String input) throws InvalidDataException {
        raw = input;
        int sign = raw.indexOf('=');
        if (sign == -1) {
            throw new InvalidDataException("can't locate '=' in tagValue [" + raw + "]");
        }
        // The split is at the first '=', so a value may contain '=': "58=a=b" gives tag 58 and
        // value "a=b".
        tag = Integer.parseInt(raw.substring(0, sign));
        value = raw.substring(sign + 1);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FixToken tagValue [" + raw + "]";
    }

    static FixToken emptyToken() {
        try {
            // "0=" gives tag 0 and an empty value.
            return new FixToken("0=");
        } catch (InvalidDataException idx) {
            AppLog.logException(idx);
            return null;
        }
    }

}
