package com.connection.fix;

/**
 * One "tag=value" field of a FIX message. The tag is kept as text, so named parameters fit too.
 */
public class FixField {
    private final String tag;
    private final String value;

    public FixField(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * Parses "tag=value"; text without '=' gives an empty tag and the whole text as value.
     */
    public FixField(String field) {
        int eq = field == null ? -1 : field.indexOf('=');
        this.tag = eq >= 0 ? field.substring(0, eq) : "";
        this.value = eq >= 0 ? field.substring(eq + 1) : field;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the value as a number, or -1 when it is not one
     */
    public int getIntValue() {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return tag + "=" + value;
    }
}
