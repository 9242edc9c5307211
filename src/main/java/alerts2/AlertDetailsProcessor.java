package alerts2;

import messages.MessageProxy;

/**
 * Requests the details of one alert and keeps the alert read from the reply.
 */
public class AlertDetailsProcessor extends Base64Codec {

    private AlertInfo alert;

    public AlertDetailsProcessor() {
        this("AlertDetails");
    }

    public AlertDetailsProcessor(String name) {
        super(name);
    }

    protected void onReply(MessageProxy msg) {
        alert = new AlertInfo(msg);
    }

    public AlertInfo getAlert() {
        return alert;
    }
}
