/*
 * Wraps a JsonMessage in a "JP" message. It adds the given name, the message's version and its
 * encoded JSON text as fields, in that order.
 */
package session;

import app.fyi.message.JsonMessage;
import app.fyi.model.JsonSerializable;
import messages.Message2;
import messages.fields.MessageFields;

public class ProtocolMessage extends Message2 {
    public ProtocolMessage(JsonMessage msg, String name) {
        super("JP");
        addField(MessageFields.nameField.encode(name));
        addField(MessageFields.versionField.encode(msg.getVersion()));
        addField(MessageFields.jsonField.encode(msg.getString(JsonSerializable.JsonKey.FIX_ECONDING)));
    }

}
