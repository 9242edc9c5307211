package links;

import messages.Message2;
import messages.fields.MessageFields;

/**
 * Asks the server for the links of one or more link types (comma separated).
 */
public class LinkRequest extends Message2 {

    public LinkRequest() {
        super("LK");
    }

    public static LinkRequest create(String linkTypes) {
        LinkRequest request = new LinkRequest();
        request.addIdentifier();
        request.addField(MessageFields.TYPE.create(linkTypes));
        return request;
    }
}
