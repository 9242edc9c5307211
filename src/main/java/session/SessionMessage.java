/*
 * A ProtocolMessage whose name is a single id, taken once at class load and shared by every
 * instance.
 */
package session;

import app.fyi.message.JsonMessage;

public class SessionMessage extends ProtocolMessage {
    private static final String defaultName = nextMessageId();

    public SessionMessage(JsonMessage msg) {
        super(msg, defaultName);
    }
}
