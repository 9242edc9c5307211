/*
 * Sends a one-off request of type "S" with request type "SPRDIDS" and the given id as its data. No
 * listener is passed, so no reply is handled here.
 */
package bulletins;

import app.control.Control;
import com.connection.connect.OutgoingMessage;
import handlers.MessageListener;
import messages.Message2;
import messages.fields.MessageFields;

public class SprdIdsRequest extends Message2 {
    private SprdIdsRequest() {
        super("S");
    }

    public static void request(String sprdId) {
        SprdIdsRequest message = new SprdIdsRequest();
        message.addIdentifier();
        message.addField(MessageFields.REQUEST_TYPE.createField("SPRDIDS"));
        message.addField(MessageFields.REQUEST_DATA.createField(sprdId));

        Control.getInstance().send((OutgoingMessage) message, (MessageListener) null);
    }
}
