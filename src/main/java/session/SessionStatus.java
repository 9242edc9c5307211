/*
 * A sendable "u" status message built from a type code plus either a request id or a new
 * identifier. createHeartbeat uses code "h" and createTestRequest uses code "H".
 */
package session;

import app.core.AppLog;
import app.core.SinkHolder;
import messages.Message2;
import messages.fields.MessageFields;

import com.connection.connect.Sendable;

public class SessionStatus extends Message2 implements Sendable {
    public SessionStatus(String code) {
        super("u");
        addField(MessageFields.stringFields.encode(code));
    }

    /**
     * Signing is needed for any non-null code other than "O", unless the default sink is both
     * enabled and active.
     */
    @Override
    public boolean needsSigning() {
        String code = MessageFields.stringFields.extract(this);
        return (code != null)
                && !"O".equals(code)
                && (!SinkHolder.DEFAULT_SINK.isEnabled() || !SinkHolder.DEFAULT_SINK.isActive());
    }

    public static SessionStatus createTestRequest() {
        SessionStatus ret = new SessionStatus("H");
        ret.addIdentifier();
        return ret;
    }

    public static SessionStatus createHeartbeat(String reqId) {
        return create(reqId, "h");
    }

    public static SessionStatus create(String reqId, String typeCode) {
        SessionStatus ret = new SessionStatus(typeCode);
        // A non-empty request id goes into the name field. Without one, a new identifier is added
        // instead.
        if (AppLog.isNotEmpty(reqId)) ret.addField(MessageFields.nameField.encode(reqId));
        else ret.addIdentifier();
        return ret;
    }
}
