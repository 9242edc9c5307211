/*
 * Forwards messages to the static AppLog methods, prepending a fixed prefix and a space; prefix
 * "ORD" with "sent" gives "ORD sent". error and logFatal both go to AppLog.logAlert, and info,
 * warn and warning are aliases. The static isTraceEnabled and isDebugEnabled map to
 * AppLog.isEnabled and AppLog.isTraceEnabled. The default constructor builds a ThrottleWindow of
 * 200 entries and 10,000 ms.
 */
package app.core;

public class PrefixedLogger {
    private final String prefix;
    private final ThrottleWindow throttle;
    public PrefixedLogger(String prefix) { this(prefix, 200, 10_000L); }
    public PrefixedLogger(String prefix, int maxEntries, long ttlMillis) {
        this.prefix = prefix;
        this.throttle = new ThrottleWindow(maxEntries, ttlMillis);
    }
    public void logWithFlag(String msg, boolean flag) { AppLog.logWithFlag(prefixMessage(msg, prefix), flag); }
    private static String prefixMessage(String msg, String p) { return p + " " + msg; }
    public void logInfo(String msg) { AppLog.info(prefixMessage(msg, prefix)); }
    public static boolean isTraceEnabled() { return AppLog.isEnabled(); }
    public void logWarn(String msg) { AppLog.warn(prefixMessage(msg, prefix)); }
    public static boolean isDebugEnabled() { return AppLog.isTraceEnabled(); }
    public void logDebug(String msg) { AppLog.debug(prefixMessage(msg, prefix)); }
    public void logError(String msg, Throwable t) { AppLog.logError(prefixMessage(msg, prefix), t); }
    public void logFatal(String msg) { AppLog.logAlert(prefixMessage(msg, prefix)); }
    public void error(String msg) { AppLog.logAlert(prefixMessage(msg, prefix)); }
    public void info(String msg) { logInfo(msg); }
    public void warn(String msg) { logWarn(msg); }
    public void warning(String msg) { logWarn(msg); }
}
