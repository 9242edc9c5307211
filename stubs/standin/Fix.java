// Stand-in for the broker's server (which can't be had): one FIX message as the app writes and reads it,
// "tag=value" fields closed by SOH, in their order (a tag may repeat, as 6206 does in a live orders request).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Fix {

    public static final char SOH = '\u0001';

    private final List<String[]> m_fields = new ArrayList<>();

    /** A new message of the type (tag 35; null: none). */
    public Fix(String type) {
        add(35, type);
    }

    private Fix() {
    }

    /** Parses a body: the fields between "9=n" and "10=". */
    public static Fix parse(String body) {
        Fix fix = new Fix();
        for (String field : body.split(String.valueOf(SOH))) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fix.m_fields.add(new String[] {field.substring(0, eq), field.substring(eq + 1)});
            }
        }
        return fix;
    }

    public String type() {
        return get(35);
    }

    /** The first value of the tag, or null. */
    public String get(int tag) {
        String key = String.valueOf(tag);
        for (String[] field : m_fields) {
            if (field[0].equals(key)) {
                return field[1];
            }
        }
        return null;
    }

    public String get(int tag, String fallback) {
        String value = get(tag);
        return value != null ? value : fallback;
    }

    /** Every value of the tag, in order. */
    public List<String> all(int tag) {
        String key = String.valueOf(tag);
        List<String> values = new ArrayList<>();
        for (String[] field : m_fields) {
            if (field[0].equals(key)) {
                values.add(field[1]);
            }
        }
        return values;
    }

    /** The fields in their order, each {tag, value}. */
    public List<String[]> fields() {
        return m_fields;
    }

    /** Adds the field; a null value is left out, as the app leaves it out. */
    public Fix add(int tag, Object value) {
        if (value != null) {
            m_fields.add(new String[] {String.valueOf(tag), String.valueOf(value)});
        }
        return this;
    }

    /** The body: each field closed by SOH. */
    public String body() {
        StringBuilder body = new StringBuilder();
        for (String[] field : m_fields) {
            body.append(field[0]).append('=').append(field[1]).append(SOH);
        }
        return body.toString();
    }

    /** The whole frame: "8=FIX.4.1", "9=" body bytes, the body, "10=" checksum. */
    public String frame() {
        String body = body();
        String head = "8=FIX.4.1" + SOH + "9=" + body.getBytes(StandardCharsets.UTF_8).length + SOH;
        int sum = 0;
        for (char c : (head + body).toCharArray()) {
            sum += c;
        }
        return head + body + "10=" + String.format("%03d", sum & 0xFF) + SOH;
    }

    @Override
    public String toString() {
        return body().replace(SOH, '|');
    }
}
