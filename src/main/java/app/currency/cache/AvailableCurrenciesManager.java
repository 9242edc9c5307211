package app.currency.cache;

import atws.shared.util.ResultCallback;
import app.control.Control;
import app.core.AppLog;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache for currency data.
 */
public class AvailableCurrenciesManager {

	/**
	 * The singleton access
	 */
	public static final AvailableCurrenciesManager INSTANCE = new AvailableCurrenciesManager();

	/**
	 * Currency pairs come back as a list of all kinds of fields, so we need some way to group
	 * them into <CurrencyPair> objects.
	 * <p>
	 * The symbol field is used to separate between different pairs.
	 */
	public static final int[] currencyFieldIds = {MessageFields.SYMBOL.tag()};

	/**
	 * Access cache by key.
	 */
	private Map<String, List<CurrencyPair>> currencyPairsByKey = new ConcurrentHashMap<>();

	/**
	 * Currency requests by key.
	 */
	private Map<String, AvailableCurrenciesSubscription> pendingRequests = new ConcurrentHashMap<>();

	public Map<String, List<CurrencyPair>> getCurrencyPairsByKey() {
		return currencyPairsByKey;
	}

	/**
	 * Keep the base currency separately from all the rates, since it needs to be globally
	 * available.
	 */
	private String baseCurrency;

	private AvailableCurrenciesManager() {
	}

	public boolean hasBaseCurrency() {
		return AppLog.isNotEmpty(baseCurrency);
	}

	public String getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	public void requestBaseCurrency(final AvailableCurrenciesCallback callback) {
		requestByKey("BASE_CURRENCY", callback);
	}

	public void requestByKey(String key, final AvailableCurrenciesCallback callback) {
		List<CurrencyPair> available;
		// BASE_CURRENCY is an alias: the cache is keyed by the resolved base code, so nothing is
		// cached until the base is known.
		if (AppLog.isEqual("BASE_CURRENCY", key)) {
			String base = baseCurrency;
			if (AppLog.isNotEmpty(base)) {
				available = currencyPairsByKey.get(base);
			} else {
				available = null;
			}
		} else {
			available = currencyPairsByKey.get(key);
		}

		if (available != null) {// data is available, notify do so
			if (callback != null) {
				callback.onResult(available);
			}
		} else {// we have to wait for data to come in
			AvailableCurrenciesSubscription pending = pendingRequests.get(key);
			if (pending == null) {
				// The request is sent inside createPending before any callback is registered; the
				// lock and the loaded flag cover a response that comes back first.
				pending = createPending(key, null);
			}

			// The lock is on the same object the handler flips, so a callback is either queued
			// before notification or sees loaded as true.
			synchronized (pending.getLoaded()) {

				if (!pending.getLoaded().get()) {
					if (callback != null) {
						pending.addCallback(callback);
					}
					return;
				}
			}

			if (callback != null) {
				callback.onResult(pending.getCurrencyPairs());
			}
		}
	}

	/**
	 * Request all the currency pairs associated with the specified currencies.
	 * <p>
	 * Some currencies may already be loaded.
	 * To prevent unnecessary requests, any currencies that are already loaded are removed from
	 * the currencyList.
	 * <p>
	 * The remaining currencies are requested and after the results are known, both the loaded
	 * and the new currencies, are merged into one list and returned to callback.
	 */
	public void requestCurrencyList(ArrayList<String> currencyList, final AvailableCurrenciesCallback callback) {

		List<CurrencyPair> availableCurrencies = new ArrayList<>();

		// remove any loaded currencies from the list, and add already loaded pairs
		// to available currencies.

		for (int i = currencyList.size() - 1; i >= 0; i--) {
			String currencyKey = currencyList.get(i);
			if (currencyPairsByKey.containsKey(currencyKey)) {
				// this query is loaded, nothing else to do here.
				availableCurrencies.addAll(currencyPairsByKey.get(currencyKey));
				// This changes the caller's list in place.
				currencyList.remove(i);
			}
		}

		// All the queries have been removed from the list, all the pairs loaded, fire callback and do nothing else.

		if (currencyList.isEmpty()) {
			if (callback != null) {
				callback.onResult(availableCurrencies);
			}
			return;
		}

		// Create a key for the currencies that haven't been loaded.

		String key = AppLog.join(currencyList, ",");

		AvailableCurrenciesSubscription pending = pendingRequests.get(key);
		if (pending == null) {// haven't asked for this data already, create request and try to get data.
			pending = createPending(key, availableCurrencies);
		}

		synchronized (pending.getLoaded()) {

			if (!pending.getLoaded().get()) {
				if (callback != null) {
					pending.addCallback(callback);// register for data
				}
				return;
			}
		}

		if (callback != null) {
			callback.onResult(pending.getCurrencyPairs());
		}
	}

	private AvailableCurrenciesSubscription createPending(String key, List<CurrencyPair> initialPairs) {
		AvailableCurrenciesSubscription pending = new AvailableCurrenciesSubscription(this, key, initialPairs);
		pendingRequests.put(key, pending);

		// fire off request to server
		AvailableCurrencyRequest r = AvailableCurrencyRequest.create(key);
		Control.getInstance().sendRequest(r, pending);
		return pending;
	}

	public boolean isPending(AvailableCurrenciesSubscription available) {
		return pendingRequests.containsKey(available.getKey());
	}

	/**
	 * Called when a pending request has been loaded
	 */
	public void onLoaded(AvailableCurrenciesSubscription request) {
		if (AppLog.isEqual(request.getKey(), "BASE_CURRENCY")) {
			// The base is taken only when the reply holds exactly one currency code.
			if (request.getCurrencyCodes().size() == 1) {
				baseCurrency = request.getCurrencyCodes().get(0);
			}
		}

		for (String currencyCode : request.getCurrencyCodes()) {
			List<CurrencyPair> filtered = new ArrayList<>();
			for (CurrencyPair pair : request.getCurrencyPairs()) {
				// Caches a separate filtered list for each code. For example, the pair EUR.USD is
				// stored under both EUR and USD.
				if (pair.involves(currencyCode)) {
					filtered.add(pair);
				}
			}
			getCurrencyPairsByKey().put(currencyCode, filtered);
		}
		for (AvailableCurrenciesCallback callback : request.getPendingCallbacks()) {
			callback.onResult(request.getCurrencyPairs());
		}

		// Removal happens last, so a duplicate request made during notification reuses this
		// subscription and does not send again.
		pendingRequests.remove(request.getKey());
	}

	public void onFailed(AvailableCurrenciesSubscription request, String errorMessage) {
		for (AvailableCurrenciesCallback callback : request.getPendingCallbacks()) {
			callback.onError(errorMessage);
		}
		// Clearing stops the subscription's own handler from notifying these callbacks a second
		// time.
		request.getPendingCallbacks().clear();
		pendingRequests.remove(request.getKey());

		AppLog.logAlert("Available Currencies error response received, error: " + errorMessage);
	}

	public void reset() {
		// Drops in-flight requests so that their late replies are ignored; cached pairs are kept.
		pendingRequests.clear();
		baseCurrency = null;
	}

	public static abstract class AvailableCurrenciesCallback implements ResultCallback<List<CurrencyPair>> {
	}
}
