/*
 * Builds the available-currencies request with an identifier; an empty key or "BASE_CURRENCY"
 * sends no CURRENCY field, any other key (one currency or a comma-joined list) is sent as
 * CURRENCY.
 */
package app.currency.cache;

import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

public class AvailableCurrencyRequest extends Message2 {

	public AvailableCurrencyRequest() {
		super("CU");
	}

	public static AvailableCurrencyRequest create(String currency) {
		AvailableCurrencyRequest request = new AvailableCurrencyRequest();
		request.addIdentifier();

		if (AppLog.isNotEmpty(currency) && !AppLog.isEqual("BASE_CURRENCY", currency)) {
			request.addField(MessageFields.CURRENCY.withValue(currency));
		}

		return request;
	}
}
