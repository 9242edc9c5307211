/*
 * Builds the currency increment request with an identifier, adding the currency as SYMBOL only
 * when it is not empty.
 */
package app.currency.cache;

import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

public class CurrencyIncrementRequest extends Message2 {

	public CurrencyIncrementRequest() {
		super("CI");
	}

	public static CurrencyIncrementRequest create(String currency) {
		CurrencyIncrementRequest request = new CurrencyIncrementRequest();
		request.addIdentifier();

		if (AppLog.isNotEmpty(currency)) {
			request.addField(MessageFields.SYMBOL.withValue(currency));
		}

		return request;
	}
}
