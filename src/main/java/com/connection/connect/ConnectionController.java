package com.connection.connect;

/**
 * shared interface for connection controller
 */

public interface ConnectionController {
    /**
     * Number of reconnect attempts made so far.
     */
    int getRetryCount();

    void resetRetries();

    void cancelRetry();

    void markConnected();

    long getUptime();

    void disconnectAll();

    void startConnect();

    /**
     * @param mode      : auto/manual
     * @param name      : can be null
     * @param redirect  : stop redirection flag
     */
    ConnectionParams selectServer(ServerMode mode, String name, boolean redirect);

    /**
     * Stores the user, a session value and the time of the last message.
     */
    void saveSession(String currentUser, String s, long lastMessageTimeStamp);

    void setAutoReconnect(boolean b);

    /**
     * The network came or went: connecting waits while it is away.
     */
    default void setOnline(boolean online) {
        setAutoReconnect(online);
    }

    void setUser(String user);

    /**
     * State is returned as a plain int code.
     */
    int getState();

    void scheduleReconnect();

    long getLastActivity();

    /**
     * resets the state of controller
     */
    void resetState();

    ConnectionParams getCurrentParams();

    void pauseHeartbeat();

    void resumeHeartbeat();

    void stopHeartbeat();

    void startHeartbeat();
}
