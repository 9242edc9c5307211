/*
 * Sends an alert request built from the current server message through the base processor, passing
 * along the caller's listener and the fromServer flag unchanged.
 */
package app.mta;

import atws.shared.activity.orderparam.ServerMessage;

import alerts2.AlertActionListener;
import alerts2.AlertDetailsProcessor;
import alerts2.AlertRequestMessage;

public class MtaAlertDetails extends AlertDetailsProcessor {

	public MtaAlertDetails() {
		super("MtaAlertDetails");
	}	

	public void request(AlertActionListener aListener, boolean fromServer) {
		AlertRequestMessage msg = AlertRequestMessage.create(ServerMessage.current(),fromServer);
		sendRequest(msg,aListener);
	}
}
