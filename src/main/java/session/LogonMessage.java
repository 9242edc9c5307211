/*
 * Builds a "z" message with the string field "M", an encoded up/down flag and an identifier.
 * create is the only way to obtain one.
 */
package session;

import messages.Message2;
import messages.fields.MessageFields;

public class LogonMessage extends Message2 {
    private LogonMessage() {
        super("z");
    }

    public static LogonMessage create(boolean up) {
        LogonMessage ret = new LogonMessage();
        ret.addField(MessageFields.stringFields.encode("M"));
        ret.addField(MessageFields.flagMatcher.encode(up));
        ret.addIdentifier();
        return ret;
    }
}
