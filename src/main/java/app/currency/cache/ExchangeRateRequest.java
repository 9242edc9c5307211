/*
 * Builds an exchange rate request with an identifier; SYMBOL and QUOTE are added together and only
 * when both base and quote are non-empty, otherwise neither field is sent.
 */
package app.currency.cache;

import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

public class ExchangeRateRequest extends Message2 {

	public ExchangeRateRequest() {
		super("CU");
	}

	public static ExchangeRateRequest create(String base, String quote) {
		ExchangeRateRequest request = new ExchangeRateRequest();
		request.addIdentifier();

		if (AppLog.isNotEmpty(base) && AppLog.isNotEmpty(quote)) {
			request.addField(MessageFields.SYMBOL.withValue(base));
			request.addField(MessageFields.QUOTE.withValue(quote));
		}

		return request;
	}
}
