/*
 * Defines a control message whose type is always "z" and whose first field names its subtype;
 * newMessage builds a "D" subtype with an item id and a required flag.
 */
package messages;

import messages.fields.MessageFields;

public class ControlMessage extends Message2 {

    public ControlMessage(String type) {
        super("z");
        addField(MessageFields.SubType.create(type));
    }

    /*
     * Default creation methods
     */

    public static ControlMessage newMessage(String id, boolean required) {
        ControlMessage cm = new ControlMessage("D");
        cm.addField(MessageFields.ItemId.create(id));
        cm.addField(MessageFields.Required.create(required));
        return cm;
    }

    public static ControlMessage createDefault() {
        // The default is newMessage("ccp", true), which gives subtype "D", item id "ccp" and
        // required set.
        return newMessage("ccp", true);
    }

}
