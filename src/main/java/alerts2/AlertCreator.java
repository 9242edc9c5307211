/*
 * Sends a request that turns the saved alert with the given id on or off, reporting to the
 * listener.
 */
package alerts2;

/**
 * Activates or deactivates a saved alert.
 */
public class AlertCreator extends Base64Codec {

    public AlertCreator() {
        super("AlertActivate");
    }

    public void activateAlert(Long alertId, boolean activate, AlertActionListener listener) {
        sendRequest(AlertRequestMessage.createAlert(alertId, activate, false), listener);
    }
}
