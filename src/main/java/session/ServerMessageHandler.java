/*
 * Sends messages over a connection and, after each send, records the message's sequence number
 * under its label as a named value in Control.
 */
package session;

import app.control.Control;
import app.core.AppLog;
import com.connection.connect.Connection;
import com.connection.connect.MessageSender;
import com.connection.connect.OutgoingMessage;

public class ServerMessageHandler extends MessageSender {

    public ServerMessageHandler(String name, Connection connection) {
        super(name, connection);
    }

    @Override
    public void onMessageSent(OutgoingMessage msg) {
        long seq = msg.getSequenceNumber();
        String label = msg.getLabel();

        // Recorded only when there is a label and the sequence is set and not -1, the value a
        // Message2 has without setTimestamp.
        if (AppLog.isNotEmpty(label) && !AppLog.isUnsetLong(seq) && (seq != -1)) {
            Control.getInstance().setNamedValue(label, seq);
        }
    }

    // message logging is disabled
    @Override
    public void logMessage(String message) {

    }

}
