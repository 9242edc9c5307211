/*
 * Tracks in-flight currency increment requests, one per currency, so concurrent callers for the
 * same currency share one server request. A new request creates a subscription, registers it, and
 * sends the request; callers queue callbacks until it is loaded. The subscription then calls
 * onLoaded or onFailed, which run the queued callbacks and remove the entry, so a later request
 * for that currency sends a fresh request.
 */
package app.currency.cache;

import atws.shared.util.ResultCallback;
import app.control.Control;
import app.core.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache for currency increment data.
 */
public class CurrencyIncrementManager {

	/**
	 * The singleton access
	 */
	public static final CurrencyIncrementManager INSTANCE = new CurrencyIncrementManager();

	/**
	 * Holds only subscriptions still waiting for a reply; finished ones are removed.
	 */
	private Map<String, CurrencyIncrementSubscription> subscriptions = new ConcurrentHashMap<>();

	private CurrencyIncrementManager() {
	}

	public void request(String currency, CurrencyIncrementCallback callback) {
		CurrencyIncrementSubscription subscription = subscriptions.get(currency);
		if (subscription == null) {
			subscription = createSubscription(currency);
		}

		// The subscription sets the flag and runs the callbacks under this same lock, so each
		// callback is either queued before they run or answered from the stored result after.
		synchronized (subscription.getLoaded()) {
			if (!subscription.getLoaded().get()) {
				if (callback != null) {
					subscription.addCallback(callback);
				}
				return;
			}
		}

		// Reached when the subscription is already loaded but not yet removed; answers at once
		// with its increment.
		if (callback != null) {
			callback.onResult(subscription.getIncrement());
		}
	}

	private CurrencyIncrementSubscription createSubscription(String currency) {
		CurrencyIncrementSubscription subscription = new CurrencyIncrementSubscription(this, currency);
		subscriptions.put(currency, subscription);

		Control.getInstance().sendRequest(CurrencyIncrementRequest.create(currency), subscription);
		return subscription;
	}

	public boolean isSubscribed(String currency) {
		return subscriptions.containsKey(currency);
	}

	/**
	 * Called when a pending request has been loaded
	 */
	public void onLoaded(CurrencyIncrementSubscription subscription) {
		for (CurrencyIncrementCallback callback : subscription.getCallbacks()) {
			callback.onResult(subscription.getIncrement());
		}

		subscriptions.remove(subscription.getCurrency());
	}

	public void onFailed(CurrencyIncrementSubscription subscription, String errorMessage) {
		for (CurrencyIncrementCallback callback : subscription.getCallbacks()) {
			callback.onError(errorMessage);
		}

		subscriptions.remove(subscription.getCurrency());

		AppLog.logAlert("Currency Increment error response received, error: " + errorMessage);
	}

	/**
	 * With the entries gone, isSubscribed fails for them, so their late replies are ignored.
	 */
	public void clear() {
		subscriptions.clear();
	}

	public static abstract class CurrencyIncrementCallback implements ResultCallback<Integer> {
	}
}
