package com.connection.connect;

/**
 * Adds progress, status, failure and connect notifications to the message handler.
 */
public interface ConnectionCallback extends MessageHandler {
    /**
     * Reports incoming message size.
     **/
    void onProgress(long size, boolean msgCompleted);

    /**
     * Called when connection is dropped.
     **/
    void onFailure(CommunicationFailure errorData, Connection connection);

    /**
     * Sends connection progress report.
     **/
    void onStatus(String errMsg);

    /**
     * Called when connection to backend is established.
     */
    void onConnected();
}
