/*
 * Builds a sendable "G" logon message. It carries the user in the text field, the password in the
 * secret field, and an identifier.
 */
package session;

import messages.Message2;
import messages.fields.MessageFields;

import com.connection.connect.Sendable;

public class LogonRequest extends Message2 implements Sendable {
    private LogonRequest() {
        super("G");
    }

    public static LogonRequest create(String user, String pass) {
        LogonRequest ret = new LogonRequest();
        ret.addField(MessageFields.textField.encode(user));
        ret.addField(MessageFields.secretField.encode(pass));
        ret.addIdentifier();
        return ret;
    }
}
