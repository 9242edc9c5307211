/*
 * Static access point to one Dispatcher. setDispatcher must run before the other methods, which
 * otherwise throw NullPointerException; a later call replaces the instance.
 */
package com.connection.util;

public class AppServices {
    private static Dispatcher dispatcher;

    public static void setDispatcher(Dispatcher instance) {
        dispatcher = instance;
    }

    public static ReceiveBuffer getReceiveBuffer() {
        return dispatcher.getReceiveBuffer();
    }

    public static void post(Runnable r) {
        dispatcher.post(r);
    }

    public static boolean isReady() {
        return dispatcher.isReady();
    }
}
