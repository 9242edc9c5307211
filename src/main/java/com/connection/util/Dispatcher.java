/*
 * The service behind AppServices: it provides a receive buffer, a readiness check and task
 * posting.
 */
package com.connection.util;

public interface Dispatcher {
    ReceiveBuffer getReceiveBuffer();

    boolean isReady();

    void post(Runnable runnable);
}
