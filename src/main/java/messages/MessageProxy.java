/*
 * Wraps raw FIX text received from the connection, keeping both the raw text and a decoded text.
 * Decoding runs only when SessionParams.includeLocale is set: it normalizes encoded-text fields
 * and then decodes escape characters. getField scans the decoded text for one tag until
 * getFieldMap has parsed the whole text into a GroupedFieldMap. After that, reads come from the
 * cached map.
 */
package messages;

import app.core.AppLog;
import app.core.StringUtils;
import bulletins.SessionParams;
import com.connection.fix.FixUtils;
import app.fyi.FyiStrings;
import messages.fields.MessageFields;

/**
 * Wraps raw FIX message text
 */
public class MessageProxy {

    private final String text;
    private final String original;
    private boolean checked;

    private GroupedFieldMap parsed;
    /**
     * The SOH plus the EncodedText tag number, with no '='. It marks text that needs
     * FyiStrings.normalize.
     */
    private static final String TAG_PREFIX = FixUtils.SOH + MessageFields.EncodedText.getTag();

    public String getOriginal() {
        return original;
    }

    public String getDecoded() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public MessageProxy(String raw) {
        this(raw, false);
    }

    public MessageProxy(String raw, boolean checked) {
        // The undecoded text is kept for getOriginal before any change to raw.
        this.original = raw;
        if (SessionParams.includeLocale) {
            if (raw.contains(TAG_PREFIX)) {
                raw = FyiStrings.normalize(raw);
            }
            // Escape decoding runs only when an ESC character (27) is present, and it runs after
            // normalization.
            if (raw.indexOf((char) 27) >= 0) {
                raw = StringUtils.decodeEscapedChars(raw);
            }
        }
        this.text = raw;
        this.checked = checked;
    }

    public String toDebugString() {

        StringBuilder buf = new StringBuilder();

        buf.append(35);
        buf.append("=");
        // A missing type is appended as "null".
        String msgType = getField(35);
        buf.append(msgType);

        buf.append(FixUtils.SOH);
        String subType = getField(MessageFields.SubType.getTag());
        if (AppLog.isNotEmpty(subType)) {
            buf.append(MessageFields.SubType.getTag());
            buf.append("=");
            buf.append(subType);
            buf.append(FixUtils.SOH);
        }

        String from = getField(MessageFields.FieldEncoder.getTag());
        if (AppLog.isNotEmpty(from)) {
            buf.append(MessageFields.FieldEncoder.getTag());
            buf.append("=");
            buf.append(from);
        }

        buf.append("...");
        return buf.toString();
    }


    /**
     * method to find and extract a field with specific tag
     * @param input - message text
     * @param tag    - tag number
     * @return the tag value, or null when the tag is not present
     */
    private static String extractField(String input, int tag) {
        String value = null;
        try {
            String prefix = tag + "=";

            int tagStart = input.indexOf(prefix);
            if (tagStart >= 0) {
                // A match at index 0 is taken as it is. A later match must follow SOH; otherwise
                // the search repeats for SOH+prefix, so tag 35 does not match inside "135=". With
                // "135=x" SOH "35=D", the first hit at 1 is rejected, SOH+"35=" is found at 5,
                // tagStart becomes 6, and the value is "D".
                if (tagStart > 0 && input.charAt(tagStart - 1) != FixUtils.SOH_CHAR) {
                    tagStart = input.indexOf(FixUtils.SOH + prefix);
                    // past the SOH of the match
                    tagStart = tagStart >= 0 ? tagStart + 1 : -1;
                }
                if (tagStart >= 0) {
                    // Without a following SOH, the value runs to the end of the text.
                    int tagEnd = input.indexOf(FixUtils.SOH, tagStart + 1);
                    if (tagEnd > 0) {
                        value = input.substring(tagStart + prefix.length(), tagEnd);
                    } else {
                        value = input.substring(tagStart + prefix.length());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method gives null, like a missing tag.
            AppLog.logException(e);
        }
        return value;
    }

    public String getField(int tag) {
        // Before getFieldMap is called, each read scans the text again. Afterwards, the map gives
        // the first value of a repeated tag.
        return (parsed != null ? parsed.getString(tag) : extractField(text, tag));
    }

    public GroupedFieldMap getFieldMap() {
        if (parsed == null) {
            // Parsed once and cached; text is final, so the cache stays valid.
            parsed = GroupedFieldMap.fromString(text);
        }
        return parsed;
    }

    @Override
    public String toString() {
        return "MessageProxy[" + text + "]";
    }

}
