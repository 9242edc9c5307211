package app.core;

import app.control.LoginError;
import bits.FieldIds;
import bits.RequestFilter;
import com.connection.util.BaseUtils;
import com.connection.util.LogSink;
import com.connection.util.ServerResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import messages.fields.MessageFields;

public class AppLog extends BaseUtils {

    public static boolean debugEnabled = false;
    public static boolean multiLine = false;

    /**
     * Each logging method is a no-op when there is no primary sink.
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
            sys.logWarn(msg);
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

    public static void logPacket(ServerResponse packet) {
        if (packet == null) {
            AppLog.logAlert(LoginError.UNKNOWN_ERROR.getMessage());
        } else {
            AppLog.logAlert(packet.getMessage());
        }
    }

    public static void logException(Exception e) {
        LogSink sys = AsyncLogger.getPrimarySink();
        if (sys != null) {
            sys.logException(e);
        }
    }

    /**
     * Two empty strings count as equal, and so do null and empty.
     */
    public static boolean equalsIgnoreEmpty(String str1, String str2) {
        return isEmpty(str1) ? isEmpty(str2) : str1.equalsIgnoreCase(str2);
    }

    public static boolean isNullOrUnset(Double d) {
        return d == null || isUnsetDouble(d);
    }

    /**
     * Zero and Double.MAX_VALUE both mean unset.
     */
    public static boolean isUnsetDouble(double d) {
        return isZero(d) || d == Double.MAX_VALUE;
    }

    public static boolean isNullOrZero(Integer i) {
        return i == null || isZero(i);
    }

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
     * Fractional or infinite values are only logged, not rejected; intValue still truncates or
     * saturates them.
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
     * Splits a SOH-delimited key=value message. Numeric keys get a field name, and BIT_FLAGS
     * values get their bit names appended. Any non-numeric key discards the whole output and
     * returns "".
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
                        // Pad widths grow only from known fields, so unknown keys in multi-line
                        // mode may be wider than the column.
                        maxNum = Math.max(maxNum, key.length());
                        maxTxt = Math.max(maxTxt, txtKey.length());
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
                // "key=" splits into one element, since the empty trailing part is dropped, so it
                // is shown with value "null".
                if (srcarr[i].contains("=")) {
                    lines.add(new String[]{keyval[0], "", "null"});
                } else {
                    // Entries without '=' are kept raw and are appended with no separator.
                    lines.add(new String[]{srcarr[i]});
                }
            }
        }
        return buildLog(maxNum, maxTxt, lines);
    }

    /**
     * Lists each set bit as [index=name], with UNKNOWN when FieldIds has no name for it.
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
        StringBuilder msgBuilder = new StringBuilder(multiLine ? "\n" : "");
        for (Iterator i = lines.iterator(); i.hasNext();) {
            String[] line = (String[]) i.next();
            if (line.length == 3) {
                String number = multiLine ? padLeft(line[0], maxNum) : line[0];
                String text = multiLine ? padLeft(line[1], maxLen) : line[1];
                String val = line[2];
                // In single-line mode, a '|' goes between the number and the name only when the
                // name is blank.
                String sep = multiLine ? " " : (isBlank(line[1])) ? ("|") : ("");
                msgBuilder.
                        append(multiLine ? text : number).
                        append(sep).
                        append(multiLine ? number : text).
                        append(multiLine ? " = " : "=").
                        append(val).
                        append(multiLine ? "\n" : "\001");
            } else {
                msgBuilder.append(line[0]);
            }
        }
        return msgBuilder.toString();
    }

    private static String padLeft(String str, int maxLen) {
        StringBuilder s = new StringBuilder();
        for (int i = str.length(); i < maxLen; i++) {
            s.append(" ");
        }
        return s.append(str).toString();
    }

    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static boolean isZero(double d) {
        // 0.0 == -0.0 is true in Java, so one test covers both signed zeros.
        return d == 0.0 || d == 0.0 || d == -0.0;
    }

    public static boolean isUnsetLong(long l) {
        return l == 0L || l == Long.MAX_VALUE;
    }

    public static CharSequence nullToEmpty(CharSequence sequence) {
        return sequence == null ? "" : sequence;
    }
}
