/*
 * Builds the cash positions request; only a snapshot request gets an identifier, a non-snapshot
 * request is sent without one.
 */
package app.currency.cache;

import messages.Message2;

public class CashPositionsRequest extends Message2 {

	public CashPositionsRequest() {
		super("CP");
	}

	public static CashPositionsRequest create(boolean isSnapShot) {
		CashPositionsRequest request = new CashPositionsRequest();

		if (isSnapShot) {
			request.addIdentifier();
		}

		return request;
	}
}
