/*
 * Static logging and text helpers. Each log call looks up AsyncLogger's primary sink and forwards
 * the message to it at the chosen level. formatMessage turns a \001-delimited key=value message
 * into a readable log line: it names known field ids and decodes the bit-flags field, and buildLog
 * lays the result out according to the multiLine flag. The rest are null-safe checks for
 * emptiness, blankness, defaults and equality. Many of these are one-line aliases of isEmpty,
 * isBlank, emptyIfNull or isEqual, so changing one of those core methods changes every alias that
 * calls it.
 */
package app.core;

import app.control.LoginError;
import fields.FieldIds;
import request.RequestFilter;
import com.connection.util.BaseUtils;
import com.connection.util.LogSink;
import com.connection.util.ServerResponse;
import android.os.Bundle;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import java.util.Iterator;
import java.util.List;
import messages.fields.MessageFields;

public class AppLog extends BaseUtils {

    public static boolean debugEnabled = false;
    /**
     * Read by buildLog on every call, so changing it affects the next formatted message. True
     * gives one padded "name number = value" row per line; false keeps a single \001-delimited
     * line.
     */
    public static boolean multiLine = false;
    /** Incoming messages are logged field by field, see formatMessage. */
    public static boolean prettyPrint = false;

    /**
     * Every log method looks up the primary sink afresh on each call. When none is registered the
     * message is silently dropped, so logging before a sink exists does nothing and raises no
     * error.
     */
    public static void logWithFlag(String message, boolean isDebug) {
        LogSink sink = AsyncLogger.getPrimarySink();
        if (sink != null) {
            sink.logMessage(message, isDebug);
        }
    }

    public static void info(String msg) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logInfo(msg);
        }
    }

    /**
     * True only when a sink exists and it reports debug enabled. isDebugEnabled delegates here.
     */
    public static boolean isEnabled() {
        LogSink sys = AsyncLogger.getPrimarySink();
        return sys != null && sys.isDebug();
    }

    public static void debug(String msg) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logDebug(msg);
        }
    }

    public static boolean isTraceEnabled() {
        LogSink sys = AsyncLogger.getPrimarySink();
        return sys != null && sys.isTrace();
    }

    public static void warn(String msg) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logWarning(msg);
        }
    }

    public static void logError(String msg, Throwable e) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logThrowable(msg, e);
        }
    }

    public static void logAlert(String msg) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logError(msg);
        }
    }

    /**
     * A null packet is logged as LoginError's unknown-error message; otherwise the packet's text
     * is logged at error level through logAlert.
     */
    public static void logPacket(ServerResponse packet) {
        if (packet == null) {
            AppLog.logAlert(LoginError.UNKNOWN_ERROR.getMessage());
        } else {
            AppLog.logAlert(packet.getText());
        }
    }

    public static void logException(Exception e) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logException(e);
        }
    }

    /**
     * Null and "" count as equal to each other: if str1 is null or empty, the result is whether
     * str2 is too; otherwise the compare ignores case and gives false for a null str2. E.g. (null,
     * "") is true and ("abc", "ABC") is true.
     */
    public static boolean equalsIgnoreEmpty(String str1, String str2) {
        return isEmpty(str1) ? isEmpty(str2) : str1.equalsIgnoreCase(str2);
    }

    /**
     * d is unboxed only after the null check, so null returns true without throwing.
     */
    public static boolean isNullOrUnset(Double d) {
        return d == null || isUnsetDouble(d);
    }

    /**
     * Zero of either sign and Double.MAX_VALUE both read as unset, so 0.0 and -0.0 are unset while
     * 1e-9 is not.
     */
    public static boolean isUnsetDouble(double d) {
        return isZero(d) || d == Double.MAX_VALUE;
    }

    /**
     * The Integer is unboxed and widened to double for isZero, so only 0 qualifies.
     * Integer.MAX_VALUE is not treated as unset here, unlike MAX_VALUE in isUnsetDouble.
     */
    public static boolean isNullOrZero(Integer i) {
        return i == null || isZero(i);
    }

    /**
     * A separator goes before an element only when the buffer already has text, so join(["", "a"],
     * ",") gives "a", not ",a". Null elements print as "null", and a null list gives "".
     */
    public static String join(List a, String sep) {
        StringBuffer b = new StringBuffer();
        if (a != null) {
            for (int i = 0, max = a.size(); i < max; i++) {
                if (b.length() > 0) {
                    b.append(sep);
                }
                b.append(a.get(i));
            }
        }
        return b.toString();
    }

    /**
     * Only the first character changes. Null or empty returns "", and a string whose first
     * character is already upper case comes back unchanged; "abc" becomes "Abc".
     */
    public static String capitalize(String str) {
        if (isEmpty(str)) {
            return "";
        }
        char ch = str.charAt(0);
        if (Character.isUpperCase(ch)) {
            return str;
        }
        return Character.toUpperCase(ch) + str.substring(1);
    }

    public static boolean orDefaultBoolean(Boolean a, boolean b) {
        return a != null ? a.booleanValue() : b;
    }

    public static int orDefaultInt(Integer a, int b) {
        return a != null ? a.intValue() : b;
    }

    public static double orDefaultDouble(Double a, double b) {
        return a != null ? a.doubleValue() : b;
    }

    public static Double toDouble(Integer a) {
        return a != null ? Double.valueOf(a.intValue()) : null;
    }

    /**
     * A fractional, infinite or NaN value is only logged, not rejected: intValue still narrows it.
     * So 2.7 logs an alert and returns 2, positive infinity returns Integer.MAX_VALUE, and NaN,
     * which also fails the floor test, returns 0.
     */
    public static Integer toInteger(Double d) {
        if (d == null) {
            return null;
        } else if (d.doubleValue() != Math.floor(d.doubleValue()) || Double.isInfinite(d.doubleValue())) {
            logAlert("Cannot safely convert double to integer without precision loss, d=" + d);
        }
        return d.intValue();
    }

    /**
     * Splits src on \001 into fields, and each field on its first '=' only, so a value may itself
     * contain '='. Known numeric keys become {number, name, value} rows and set the pad widths.
     * Unknown numeric keys keep an empty name and don't count toward the widths. A non-integer
     * key, including an empty one such as "=x", aborts the whole format: an alert is logged and ""
     * is returned. Pieces without '=' become raw rows.
     */
    public static String formatMessage(String src) {
        List lines = new ArrayList();
        String[] srcarr = src.split("\001");
        int maxNum = 0, maxTxt = 0;
        for (int i = 0; i < srcarr.length; i++) {
            String keyval[] = srcarr[i].split("=", 2);
            if (keyval.length > 1) {
                String key = keyval[0];
                String txtKey = "";

                String val = keyval[1];
                try {
                    MessageFields.Field f = MessageFields.forId(Integer.parseInt(key));
                    if (f != null) {
                        txtKey = f.getName();
                        maxNum = Math.max(maxNum, key.length());
                        maxTxt = Math.max(maxTxt, txtKey.length());
                        // For the bit-flags field the raw value is kept and the decoded list is
                        // appended after a space, e.g. value V becomes "V [i=name] [j=name] ".
                        if (f.equals(MessageFields.BIT_FLAGS)) {
                            val += " " + describeBits(val);
                        }
                        lines.add(new String[]{key, txtKey, val});
                    } else {
                        lines.add(new String[]{key, txtKey, val});
                    }
                } catch (NumberFormatException e) {
                    logAlert("Incoming message is malformed. Cannot convert it to user-friendly format for logging.");
                    return "";
                }
            } else {
                if (srcarr[i].contains("=")) {
                    lines.add(new String[]{keyval[0], "", "null"});
                } else {
                    lines.add(new String[]{srcarr[i]});
                }
            }
        }
        return buildLog(maxNum, maxTxt, lines);
    }

    /**
     * Parses val with RequestFilter, converts the result to the set bit indexes, and writes each
     * one as "[index=name] " with a trailing space. UNKNOWN stands in when FieldIds has no name
     * for an index. An empty bit list returns the fixed "no bits setted" text instead.
     */
    public static String describeBits(String val) {
        StringBuffer bitsString = new StringBuffer();
        List bits = RequestFilter.toBitIndexes(RequestFilter.parse(val));
        for (Iterator it = bits.iterator(); it.hasNext();) {
            Integer bitId = (Integer) it.next();
            String bitText = FieldIds.nameOf(bitId.intValue());
            bitsString.append("[").append(bitId).append("=").append(bitText == null ? "UNKNOWN" : bitText).append("] ");
        }
        return bits.size() > 0 ? bitsString.toString() : "no bits setted";
    }

    // Lines are {number, name, value} triples or raw single entries;
    // maxNum and maxLen are the pad widths for number and name in multi-line mode
    private static String buildLog(int maxNum, int maxLen, List lines) {
        // In multi-line mode the output starts with a newline and each row ends with one; in
        // single-line mode each row ends with \001 instead.
        StringBuilder msgBuilder = new StringBuilder(multiLine ? "\n" : "");
        for (Iterator i = lines.iterator(); i.hasNext();) {
            String[] line = (String[]) i.next();
            if (line.length == 3) {
                // Padding is applied only in multi-line mode. A value longer than the width, such
                // as an unknown key longer than maxNum, is left as is.
                String number = multiLine ? padLeft(line[0], maxNum) : line[0];
                String text = multiLine ? padLeft(line[1], maxLen) : line[1];
                String val = line[2];
                // In single-line mode, a '|' goes between the number and the name only when the
                // name is not blank.
                String sep = multiLine ? " " : (isBlank(line[1])) ? ("") : ("|");
                // Multi-line writes padded name, a space, padded number, " = ", value and a
                // newline: with widths 2 and 5, key "9", name "Ab" and value "x" give "   Ab  9 =
                // x". Single-line writes number, optional '|', name, '=', value and \001, so an
                // unknown key gives "99=x".
                msgBuilder.
                        append(multiLine ? text : number).
                        append(sep).
                        append(multiLine ? number : text).
                        append(multiLine ? " = " : "=").
                        append(val).
                        append(multiLine ? "\n" : "\001");
            } else {
                // Raw entries are appended exactly as they are, with no \001 or newline after
                // them.
                msgBuilder.append(line[0]);
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Prepends spaces up to maxLen; padLeft("7", 3) gives "  7". A string already at or past
     * maxLen is returned unchanged.
     */
    private static String padLeft(String str, int maxLen) {
        StringBuilder s = new StringBuilder();
        for (int i = str.length(); i < maxLen; i++) {
            s.append(" ");
        }
        return s.append(str).toString();
    }

    /**
     * Anything Double.parseDouble accepts counts, including surrounding whitespace, "NaN",
     * "Infinity" and hex float literals. A null str makes parseDouble throw NullPointerException,
     * which this catch does not handle.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * The == test treats 0.0 and -0.0 as equal, so both signs count as zero; NaN never does.
     */
    public static boolean isZero(double d) {
        return d == 0.0 || d == 0.0 || d == -0.0;
    }

    /**
     * Zero and Long.MAX_VALUE both count as unset, the same rule isUnsetDouble applies to doubles.
     */
    public static boolean isUnsetLong(long l) {
        return l == 0L || l == Long.MAX_VALUE;
    }

    public static CharSequence nullToEmpty(CharSequence sequence) {
        return sequence == null ? "" : sequence;
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    /**
     * Info and warn count as enabled whenever any sink exists, whatever its debug setting.
     */
    public static boolean isInfoEnabled() {
        return AsyncLogger.getPrimarySink() != null;
    }

    public static boolean isWarnEnabled() {
        return AsyncLogger.getPrimarySink() != null;
    }

    /**
     * The one-argument log and logDebug go to debug level. The two-argument log, dbg and logd pass
     * their flag unchanged to logWithFlag.
     */
    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String msg, boolean isDebug) {
        logWithFlag(msg, isDebug);
    }

    public static void dbg(String msg, boolean isDebug) {
        logWithFlag(msg, isDebug);
    }

    public static void logd(String msg, boolean isDebug) {
        logWithFlag(msg, isDebug);
    }

    public static void logi(String msg) {
        info(msg);
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    /**
     * Trace messages go out on the debug channel and only when the sink reports trace enabled.
     * With no sink isTraceEnabled is false, so nothing is written.
     */
    public static void trace(String msg) {
        if (isTraceEnabled()) {
            debug(msg);
        }
    }

    public static void logWarning(String msg) {
        warn(msg);
    }

    public static void warning(String msg) {
        warn(msg);
    }

    /**
     * Logs at error level with no throwable attached; logError is the one that takes a Throwable.
     */
    public static void error(String msg) {
        logAlert(msg);
    }

    /**
     * Empty means null or zero length, so whitespace-only text is not empty; isBlank is the check
     * for that. Many of the CharSequence helpers below are aliases or negations of this check.
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmptyText(CharSequence cs) {
        return isEmpty(cs);
    }

    public static boolean isEmptyCharSequence(CharSequence cs) {
        return isEmpty(cs);
    }

    public static boolean isNullOrEmpty(CharSequence cs) {
        return isEmpty(cs);
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return isEmpty(m);
    }

    public static boolean isNullOrEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(Bundle b) {
        return b == null || b.isEmpty();
    }

    public static boolean isEmptyList(Collection<?> c) {
        return isEmpty(c);
    }

    /**
     * True for an empty collection as well as for null.
     */
    public static boolean isNull(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isEmptyArray(JSONArray a) {
        return a == null || a.length() == 0;
    }

    /**
     * Blank means null, empty, or made only of characters that String.trim removes (code points up
     * to space). So spaces and tabs alone are blank, while "a " is not.
     */
    public static boolean isBlank(CharSequence cs) {
        return cs == null || cs.toString().trim().length() == 0;
    }

    public static boolean isBlankText(CharSequence cs) {
        return isBlank(cs);
    }

    public static boolean isNotBlankText(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean hasText(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isNotEmptyText(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isNotEmptySequence(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean notEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * True only for text that is non-null and non-empty; "" returns false here.
     */
    public static boolean isNotNull(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isNotNullOrEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isSet(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    public static CharSequence emptyIfNull(CharSequence cs) {
        return cs == null ? "" : cs;
    }

    public static String orEmpty(String str) {
        return emptyIfNull(str);
    }

    public static String notNull(String str) {
        return emptyIfNull(str);
    }

    public static String nonNullString(String str) {
        return emptyIfNull(str);
    }

    /**
     * Null and "" both become null; whitespace-only text is returned as is.
     */
    public static String nullIfEmpty(String str) {
        return isEmpty(str) ? null : str;
    }

    /**
     * Null becomes "" and any other string is trimmed; normalize and normalizeText behave the same
     * way.
     */
    public static String trim(String str) {
        return str == null ? "" : str.trim();
    }

    public static String normalize(String str) {
        return str == null ? "" : str.trim();
    }

    public static String normalizeText(String str) {
        return str == null ? "" : str.trim();
    }

    public static String toDisplayText(String str) {
        return emptyIfNull(str);
    }

    public static String formatDisplay(String str) {
        return emptyIfNull(str);
    }

    public static String formatValue(String str) {
        return emptyIfNull(str);
    }

    public static String formatLabel(String str) {
        return emptyIfNull(str);
    }

    /**
     * Null or "" gives "-"; whitespace-only text passes through unchanged.
     */
    public static String valueOrDash(String str) {
        return isEmpty(str) ? "-" : str;
    }

    /**
     * Returns null for null, whereas describe returns the four-letter text "null" via
     * String.valueOf.
     */
    public static String toText(Object o) {
        return o == null ? null : o.toString();
    }

    public static String describe(Object o) {
        return String.valueOf(o);
    }

    /**
     * A null key is encoded as "". URLEncoder uses form encoding, so a space becomes '+' and other
     * reserved characters become %XX UTF-8 escapes. If the charset lookup throws, the key comes
     * back unencoded.
     */
    public static String encodeKey(String key) {
        try {
            return URLEncoder.encode(emptyIfNull(key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return key;
        }
    }

    public static byte[] toBytes(String str) {
        return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null-safe equality; two char sequences are compared by their text.
     */
    public static boolean areEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    /**
     * Any two CharSequences compare by text, so a String and a StringBuilder both holding "ab" are
     * equal. Otherwise null equals only null and the rest use a.equals(b). Most of the equality
     * aliases below delegate here; isSameScheme and isNotAvailable call equalsIgnoreCase instead.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return a.toString().equals(b.toString());
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null equals only null; two non-null strings compare ignoring case.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equalsString(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean equalsValue(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equalsIds(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equalsTag(Object tag, String value) {
        return isEqual(tag, value);
    }

    public static boolean areStringsEqual(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean areKeysEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    /**
     * Goes through Set.equals, so two sets with the same elements are equal whatever their order
     * or implementation.
     */
    public static boolean haveSameKeys(Set<?> a, Set<?> b) {
        return isEqual(a, b);
    }

    public static boolean isEqualTo(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isEqualValue(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSame(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameKey(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameName(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameClassName(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameScheme(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isSameString(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSameValue(Object a, Object b) {
        return isEqual(a, b);
    }

    /**
     * Double.equals compares bit patterns, so 0.0 and -0.0 are unequal here and NaN equals NaN,
     * unlike the == test in isZero.
     */
    public static boolean isSameDouble(Double a, Double b) {
        return isEqual(a, b);
    }

    public static boolean isSameId(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSameAccount(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSameNode(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSameObject(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSameType(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean sameText(CharSequence a, CharSequence b) {
        return isEqual(a, b);
    }

    public static boolean sameValue(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean textDiffers(String a, String b) {
        return !isEqual(a, b);
    }

    /**
     * This and isSubscribed only test the two arguments for equality; no type or containment check
     * is made.
     */
    public static boolean hasChildOfType(Object parent, Object child) {
        return isEqual(parent, child);
    }

    public static boolean isSubscribed(Object current, Object pending) {
        return isEqual(current, pending);
    }

    public static boolean matches(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean matchesKey(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean matchesFilter(String name, String filter) {
        return isEqual(name, filter);
    }

    public static boolean isSeparatorString(String str, String separator) {
        return isEqual(str, separator);
    }

    public static boolean isNotAvailable(String value, String naText) {
        return equalsIgnoreCase(value, naText);
    }

    /**
     * False when either argument is null. An empty part is found in any non-null str.
     */
    public static boolean containsText(String str, String part) {
        return str != null && part != null && str.contains(part);
    }

    public static boolean containsSpaces(String str, String space) {
        return containsText(str, space);
    }

    public static boolean isUnset(int i) {
        return isZeroOrMax(i);
    }

    public static boolean isUnsetInt(int i) {
        return isZeroOrMax(i);
    }

    public static boolean isInvalid(int i) {
        return isZeroOrMax(i);
    }

    /**
     * True when any bit of flag is set in flags, so mask 0b110 already matches flags 0b010. Null
     * flags give false.
     */
    public static boolean hasFlag(int flag, Integer flags) {
        return flags != null && (flags.intValue() & flag) != 0;
    }

    /**
     * Unlike isNullOrUnset, Double.MAX_VALUE is not treated as unset here.
     */
    public static boolean isNullOrZeroValue(Double d) {
        return d == null || isZero(d.doubleValue());
    }

    public static boolean isTrue(Boolean b) {
        return b != null && b.booleanValue();
    }

    public static boolean isNullObject(Object o) {
        return o == null;
    }

    public static boolean booleanValue(Boolean b, boolean defaultValue) {
        return orDefaultBoolean(b, defaultValue);
    }

    /**
     * Null or "" gives defaultValue. Otherwise the result is true only when the trimmed text is
     * "true" in any case or is "1": " 1 " is true, while "yes" or whitespace-only text is false.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
    }

    public static boolean isEqualString(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isEqualText(CharSequence a, CharSequence b) {
        return isEqual(a, b);
    }

    public static boolean equalsObjects(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean matchesCode(String a, String b) {
        return isEqual(a, b);
    }

    /**
     * Compares code's decimal text with the trimmed text, so 7 matches " 7 " but not "07". Null on
     * either side gives false.
     */
    public static boolean isSameCode(Integer code, String text) {
        return code != null && text != null && code.toString().equals(text.trim());
    }
}
