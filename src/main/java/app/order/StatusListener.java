package app.order;

import app.core.ObjectList;

/**
 * Callback contract for order status updates with a done flag, or an error.
 */
public interface StatusListener {
	void onStatus(ObjectList orders, boolean done);
	void onError(String errorMessage);
}
