package atws.shared.activity.orderparam;

import alerts2.AlertInfo;
import atws.shared.activity.alert.AlertHelper;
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

    /**
     * The id of the alert that order entry handed on to the trading assistant; null asks for the
     * user's own.
     */
    public static Long current() {
        AlertInfo alert = AlertHelper.getStoredAlert();
        return alert != null ? alert.getAlertId() : null;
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
