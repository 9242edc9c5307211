package com.connection.connect;

import com.connection.util.ServerResponse;

/**
 * Receiver of all text and binary messages.
 **/
public interface MessageHandler {
    /** Called when the secure connection is established **/
    void onSecureConnected();

    /** Receives a status text of the connection, such as the address it is redirected to **/
    void onStatusMessage(String message);

    /** Receives a server response, an error among them **/
    void handleServerResponse(ServerResponse response);
}
