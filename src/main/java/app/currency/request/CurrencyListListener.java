/*
 * Receives the parsed expiry groups from CurrencyListHandler, or an error message.
 */
package app.currency.request;

import app.strategy.model.ExpiryGroup;

import java.util.List;

public interface CurrencyListListener {

	void onCurrencies(List<ExpiryGroup> bonds);

	void onError(String errorMessage);
}
