package com.connection.util;

/**
 * Splits a string at each occurrence of a delimiter string (the whole string, not a set of
 * characters). Empty tokens are skipped unless allowEmpty is set; with it "a;;b" gives "a", ""
 * and "b". nextToken returns null once the tokens are used up.
 */
public class DelimitedTokenizer {
    private final String text;
    private final String delimiter;
    private boolean allowEmpty;
    private int position;

    public DelimitedTokenizer(String text, String delimiter) {
        this(text, delimiter, false);
    }

    public DelimitedTokenizer(String text, String delimiter, boolean allowEmpty) {
        this.text = text;
        this.delimiter = delimiter;
        this.allowEmpty = allowEmpty;
        // a null text has no tokens at all
        this.position = text == null ? 1 : 0;
    }

    public boolean getAllowEmpty() {
        return allowEmpty;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    private int length() {
        return text == null ? 0 : text.length();
    }

    private int skipDelimiters(int pos) {
        int len = delimiter.length();
        while (len > 0 && pos < length() && text.startsWith(delimiter, pos)) {
            pos += len;
        }
        return pos;
    }

    public boolean hasMoreTokens() {
        if (allowEmpty) {
            return position <= length();
        }
        return position < length() && skipDelimiters(position) < length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            return null;
        }
        if (!allowEmpty) {
            position = skipDelimiters(position);
        }
        int end = delimiter.length() == 0 ? -1 : text.indexOf(delimiter, position);
        String token;
        if (end < 0) {
            token = text.substring(position);
            position = length() + 1;
        } else {
            token = text.substring(position, end);
            position = end + delimiter.length();
        }
        return token;
    }
}
