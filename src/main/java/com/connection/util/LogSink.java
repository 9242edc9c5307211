/*
 * The backend AppLog forwards to once initialized. It offers level checks, one method per log
 * level, and describe, which turns a throwable into text.
 */
package com.connection.util;

public interface LogSink {
    String describe(Throwable t);

    boolean isDebug();

    boolean isTrace();

    boolean isVerbose();

    void logDebug(String message);

    void logError(String message);

    void logException(Exception e);

    void logInfo(String message);

    void logMessage(String message, boolean force);

    void logThrowable(String message, Throwable t);

    void logWarning(String message);
}
