package app.currency.cache;

import atws.shared.util.ResultCallback;
import app.control.Control;
import app.core.AppLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache for cash position data.
 */
public class CashPositionsManager {

	/**
	 * The singleton access
	 */
	public static final CashPositionsManager INSTANCE = new CashPositionsManager();

	private CashPositionsSubscription subscription;
	private String requestId;
	private final Map<String, CashBalance> cashPositions = new ConcurrentHashMap<>();

	/**
	 * The first call subscribes. Later callers also get the current positions at once if any are
	 * held.
	 */
	public void request(CashPositionsCallback callback) {
		if (subscription == null) {
			subscription = subscribe(true);
		}

		if (callback != null) {
			if (subscription != null) {
				subscription.addCallback(callback);
			}

			if (!cashPositions.isEmpty()) {
				callback.onResult(cashPositions);
			}
		}
	}

	public void clear() {
		cashPositions.clear();
		// Sends a request without a handler before the unsubscribe; its id does not replace
		// requestId, so unsubscribe still drops the subscription's command.
		subscribe(false);
		unsubscribe();
	}

	private void unsubscribe() {
		CashPositionsSubscription cps = subscription;
		if (cps != null) {
			Control.getInstance().sendFixMessageRequest(requestId);
			requestId = null;
			Control.getInstance().removeSubscription(cps);
			subscription = null;
		}
	}

	public boolean isSubscribed() {
		return subscription != null;
	}

	public void notifyCallbacks(Map<String, CashBalance> incoming, boolean isSnapShot, CashPositionsSubscription manager) {
		updatePositions(incoming, isSnapShot);

		for (CashPositionsCallback callback : manager.getCallbacks()) {
			// Callbacks receive the live map, not a copy.
			callback.onResult(cashPositions);
		}
	}

	public void notifyError(String errorMessage, List<CashPositionsCallback> callbacks) {
		for (CashPositionsCallback callback : callbacks) {
			callback.onError(errorMessage);
		}

		AppLog.logAlert("CashPositionsCommand error response received, error: " + errorMessage);
	}

	private void updatePositions(Map<String, CashBalance> incoming, boolean isSnapShot) {
		/* if we received a snapshot, they send us all the balances, simply clear out
		 * whatever we have and replace with what we got. */
		if (isSnapShot) {
			// A snapshot replaces the whole map, so currencies that are absent are dropped.
			cashPositions.clear();

			for (Map.Entry<String, CashBalance> currencyData : incoming.entrySet()) {
				CashBalance currency = currencyData.getValue();
				applyBaseCurrency(currency);
				cashPositions.put(currencyData.getKey(), currency);
			}
			return;
		} /* end of cleared previous data */


		/* this is our current state */
		for (Map.Entry<String, CashBalance> currencyData : cashPositions.entrySet()) {
			String key = currencyData.getKey();
			CashBalance incomingCurrency = incoming.get(key);
			if (incomingCurrency != null) {
				// data has an matching incoming value, copy over the new updated values
				applyBaseCurrency(incomingCurrency);
				CashBalance existing = currencyData.getValue();
				if (existing != null) {
					// Only the balance is copied onto the existing object; its flags are kept.
					existing.copyBalanceFrom(incomingCurrency);
					// remove the processed update
					incoming.remove(key);
				}
			}
		}

		// add any remaining updates
		if (!incoming.isEmpty()) {
			// Currencies not seen before are added as new entries.
			cashPositions.putAll(incoming);
		}
	}

	/**
	 * Stores the position's currency as the base currency when it is flagged as such.
	 *
	 * @param incomingCurrency the incoming position
	 */
	private void applyBaseCurrency(CashBalance incomingCurrency) {
		if (incomingCurrency.isBaseFlag()) {
			AvailableCurrenciesManager.INSTANCE.setBaseCurrency(incomingCurrency.getName());
		}
	}

	private CashPositionsSubscription subscribe(boolean isSnapShot) {
		CashPositionsSubscription pending = null;
		if (isSnapShot) {
			pending = new CashPositionsSubscription(this);
		}

		String id = Control.getInstance().sendRequest(CashPositionsRequest.create(isSnapShot), pending);
		// Only a snapshot request's id is kept; a null id or a handlerless request leaves the
		// previous requestId unchanged.
		if (id != null && isSnapShot) {
			requestId = id;
		}

		return pending;
	}

	public void reset() {
		unsubscribe();
		cashPositions.clear();
	}

	public static abstract class CashPositionsCallback implements ResultCallback<Map<String, CashBalance>> {
	}
}
