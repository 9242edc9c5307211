package com.connection.connect;

public interface SenderThread {
    void logMessage(String s);

    void shutdown();

    /**
     * puts message in the queue. silently discards message if shutting
     * down
     **/
    void enqueue(OutgoingMessage message);

    /**
     * Matches Thread's own method, so a thread subclass satisfies it directly.
     */
    void interrupt();

    boolean isAlive();

    void start();
}
