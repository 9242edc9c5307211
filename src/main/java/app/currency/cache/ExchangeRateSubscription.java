/*
 * Waits for the rate reply for a pair of currency pairs on behalf of RateCache. It stores the
 * extracted rate, then under a lock on its loaded flag marks itself loaded, asks RateCache to
 * notify success, and clears the queued callbacks. An error reply takes the same locked path
 * through notifyError.
 */
package app.currency.cache;

import app.core.AppLog;
import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExchangeRateSubscription extends MessageHandler {

	private final AtomicBoolean loaded = new AtomicBoolean(false);
	private final List<RateCache.RateCallback> callbacks
			= new CopyOnWriteArrayList<>();
	private CurrencyPair fromCurrency;
	private CurrencyPair toCurrency;
	private RateCache manager;
	private Double rate;

	public ExchangeRateSubscription(RateCache manager, CurrencyPair fromCurrency, CurrencyPair toCurrency) {
		this.manager = manager;
		this.fromCurrency = fromCurrency;
		this.toCurrency = toCurrency;
	}

	public CurrencyPair getFromCurrency() {
		return fromCurrency;
	}

	public CurrencyPair getToCurrency() {
		return toCurrency;
	}

	public AtomicBoolean getLoaded() {
		return loaded;
	}

	public Double getRate() {
		return rate;
	}

	/**
	 * Example: a rate of 1.25 gives an inverse of 0.8.
	 */
	public Double getInverseRate() {
		return 1.0 / rate;
	}

	public List<RateCache.RateCallback> getCallbacks() {
		return callbacks;
	}

	@Override
	protected void handleMessage(MessageProxy decoded) {
		// Drops the reply when RateCache no longer reports a rate entry for the from pair's
		// symbol.
		if (!manager.hasRate(fromCurrency.getSymbol())) {
			AppLog.debug("Ignoring Exchange Rates message as the command has been removed from AvailableCurrenciesDataManager.");
			return;
		}

		rate = MessageFields.RATE.extract(decoded.getFieldMap());
		synchronized (loaded) {
			loaded.set(true);
			manager.notifySuccess(this);
			// Cleared after RateCache has notified them, so none is held or called twice.
			callbacks.clear();
		}
	}

	@Override
	protected void showMessage(String errorMessage) {
		synchronized (loaded) {
			loaded.set(true);

			manager.notifyError(this, errorMessage);
			callbacks.clear();
		}
	}

	void addCallback(RateCache.RateCallback callback) {
		callbacks.add(callback);
	}
}
