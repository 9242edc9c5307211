/*
 * Builds a "U" message holding one integer field and an identifier. findField is its only factory.
 */
package session;

import messages.Message2;
import messages.fields.MessageFields;

public class UserRequest extends Message2 {
    private UserRequest() {
        super("U");
    }

    public static UserRequest findField(int transactIdo) {
        UserRequest ret = new UserRequest();
        ret.addField(MessageFields.intFields.encode(transactIdo));
        ret.addIdentifier();
        return ret;
    }
}
