/*
 * Holds one shared LogSink, which is null until setSink is called.
 */
package com.ib.util;

public class LogRegistry {
    private static LogSink sink;

    public static void setSink(LogSink s) {
        sink = s;
    }

    public static LogSink getSink() {
        return sink;
    }
}
