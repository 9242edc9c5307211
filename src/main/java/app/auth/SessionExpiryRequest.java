/*
 * Builds an "E" message with TYPE and MODE both set to 1, the identifier, and the given expiry as
 * its timestamp.
 */
package app.auth;

import messages.Message2;
import messages.fields.MessageFields;

public class SessionExpiryRequest extends Message2 {

    public SessionExpiryRequest(long expiry) {
        super("E");
        addField(MessageFields.TYPE.create(1));
        addField(MessageFields.MODE.create(1));
        addIdentifier();
        setTimestamp(expiry);
    }

}
