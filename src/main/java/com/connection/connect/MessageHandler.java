package com.connection.connect;

import com.connection.util.ServerResponse;

/**
 * Receiver of all text and binary messages.
 **/
public interface MessageHandler {
    /** Receives binary server message **/
    void onMessage(ServerResponse message);

    /** Receives textual server message **/
    void onText(String fixMessage);

    /** Called when connection closes **/
    void onClosed();
}
