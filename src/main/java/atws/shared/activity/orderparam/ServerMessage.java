package atws.shared.activity.orderparam;

import messages.fields.FixTag;
import messages.Message2;

/**
 * A message whose content is one JSON payload, for the server's preset service; requests build
 * their payload after prepare, responses are parsed from the reply.
 */
public class ServerMessage extends Message2 {

    public ServerMessage() {
        super("U");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Gives the request its identifier; the payload follows it.
     */
    protected void prepare() {
        addIdentifier();
    }

    protected void setPayload(FixTag payload) {
        replaceField(payload);
    }
}
