/*
 * Turns one reply into a DataListener call: a parsed message goes to onSuccess, error text goes to
 * onError, and the listener reference is then dropped.
 */
package app.order;

import handlers.MessageHandler;
import messages.MessageProxy;

public class QuoteLoadCallback extends MessageHandler {
	private DataListener target;

	public QuoteLoadCallback(DataListener caller) {
		this.target = caller;
	}

	@Override
	protected void handleMessage(MessageProxy message) {
		OrderRulesResponse meta = OrderRulesResponse.fromMessage(message);
		target.onSuccess(meta);
		target = null;
	}

	@Override
	protected void showMessage(String text) {
		target.onError(text);
		target = null;
	}

}
