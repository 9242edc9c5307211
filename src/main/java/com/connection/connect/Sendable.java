package com.connection.connect;

/**
 * Marks a message that is handed to the connection for sending as it is.
 */
public interface Sendable {
}
