package com.connection.util;

/**
 * Error reporting with the throwable that caused the error.
 */
public class ErrorLog {
    public static void logError(String message, Throwable t) {
        AppLog.logThrowable(message, t);
    }

    public static void logThrowable(String message, Throwable t) {
        AppLog.logThrowable(message, t);
    }
}
