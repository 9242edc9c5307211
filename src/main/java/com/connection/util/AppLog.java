/*
 * Static logging front end. After initialize installs a LogSink, each call is forwarded to it;
 * before that, messages go to the Android log under a fixed tag. The level checks differ when no
 * sink is set: debug and trace report true, verbose reports false.
 */
package com.connection.util;

import android.util.Log;

public class AppLog {
    private static LogSink sink;

    /**
     * Succeeds only while no sink is set, so a second call throws IllegalStateException. A first
     * call with null leaves the sink unset.
     */
    public static void initialize(LogSink s) {
        if (sink != null) {
            throw new IllegalStateException("BaseLog Already initialized");
        }
        sink = s;
    }

    public static boolean isVerbose() {
        // Reads the static field once, so the null check and the call use the same reference.
        LogSink log = sink;
        return log != null && log.isVerbose();
    }

    public static boolean isDebug() {
        LogSink log = sink;
        return log == null || log.isDebug();
    }

    public static boolean isTrace() {
        LogSink log = sink;
        return log == null || log.isTrace();
    }

    public static void logMessage(String message, boolean force) {
        LogSink log = sink;
        if (log != null) {
            log.logMessage(message, force);
        } else {
            // Without a sink the force flag has no effect.
            Log.d("aTws", message);
        }
    }

    public static void logInfo(String message) {
        LogSink log = sink;
        if (log != null) {
            log.logInfo(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void logDebug(String message) {
        LogSink log = sink;
        if (log != null) {
            log.logDebug(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void logWarning(String message) {
        LogSink log = sink;
        if (log != null) {
            log.logWarning(message);
        } else {
            Log.w("aTws", message);
        }
    }

    public static void logThrowable(String message, Throwable t) {
        LogSink log = sink;
        if (log != null) {
            log.logThrowable(message, t);
        } else {
            Log.e("aTws", message, t);
        }
    }

    public static void logError(String message) {
        LogSink log = sink;
        if (log != null) {
            log.logError(message);
        } else {
            Log.e("aTws", message);
        }
    }

    public static void logException(Exception e) {
        LogSink log = sink;
        if (log != null) {
            log.logException(e);
        } else {
            Log.e("aTws", e.getMessage(), e);
        }
    }

    public static String describeThrowable(Throwable ex) {
        LogSink log = sink;
        if (log != null) {
            return log.describe(ex);
        }
        // The fallback text is the message, empty if null, followed by the class name. An
        // IOException with message "reset" gives "reset;class=java.io.IOException".
        StringBuilder msg = new StringBuilder(BaseUtils.nullToEmpty(ex.getMessage()));
        msg.append(";class=");
        msg.append(ex.getClass().getName());
        return msg.toString();
    }
}
