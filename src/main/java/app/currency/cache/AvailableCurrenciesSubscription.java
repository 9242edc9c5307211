/*
 * Handles the server reply to one available-currencies request that AvailableCurrenciesManager
 * made for a single key. On a reply it parses the listed currency codes and currency pairs from
 * the decoded message and appends any pairs the manager already had cached. It then marks itself
 * loaded and hands itself to the manager, which fills its per-currency cache and runs the waiting
 * callbacks. An error reply also marks it loaded and lets the manager pass the error to the
 * callbacks.
 */
package app.currency.cache;

import app.core.AppLog;
import app.core.ObjectList;
import handlers.MessageHandler;
import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class AvailableCurrenciesSubscription extends MessageHandler {

	/**
	 * Serves as the loaded flag and also as the lock the manager synchronizes on when it decides
	 * whether to queue a callback or answer at once.
	 */
	private final AtomicBoolean loaded = new AtomicBoolean(false);
	/**
	 * Pairs that were already cached when the request was made, merged into the result; may be
	 * null.
	 */
	private final List<CurrencyPair> initialPairs;
	private String key;
	private AvailableCurrenciesManager manager;
	private List<CurrencyPair> currencyPairs;
	private List<String> currencyCodes;
	/**
	 * Copy-on-write, so the manager can iterate the callbacks while another thread adds one.
	 */
	private List<AvailableCurrenciesManager.AvailableCurrenciesCallback> pendingCallbacks
			= new CopyOnWriteArrayList<>();

	public AvailableCurrenciesSubscription(AvailableCurrenciesManager manager, String key, List<CurrencyPair> initialPairs) {
		this.manager = manager;
		this.key = key;
		this.initialPairs = initialPairs;
	}

	public String getKey() {
		return key;
	}

	public List<String> getCurrencyCodes() {
		return currencyCodes;
	}

	public AtomicBoolean getLoaded() {
		return loaded;
	}

	public List<CurrencyPair> getCurrencyPairs() {
		return currencyPairs;
	}

	public List<AvailableCurrenciesManager.AvailableCurrenciesCallback> getPendingCallbacks() {
		return pendingCallbacks;
	}

	@Override
	protected void handleMessage(MessageProxy decoded) {
		// Once the manager no longer lists this key as pending (after reset or a finished load),
		// the reply is dropped and no callback runs.
		if (!manager.isPending(this)) {
			AppLog.debug("Ignoring Available Currencies message as the command has been removed from AvailableCurrenciesDataManager.");
			return;
		}

		// group individual tags into currencies

		Iterable<ObjectList> currencyTags;

		// parse the available currencies
		currencyCodes = new ArrayList<>();

		// Starts a new group at each CURRENCY tag; the first token of each group is taken as one
		// currency code.
		currencyTags = (Iterable<ObjectList>) MessageParser.parseGrouped(new int[]{MessageFields.CURRENCY.tag()}, decoded.getDecoded(), false);
		for (ObjectList tags : currencyTags) {
			FixToken token = (FixToken) tags.get(0);
			currencyCodes.add(token.getValue());
		}

		// parse the available currency pairs
		currencyPairs = new ArrayList<>();

		// Second pass groups by SYMBOL; groups that CurrencyPair.fromMessages rejects with null
		// are skipped.
		currencyTags = (Iterable<ObjectList>) MessageParser.parseGrouped(AvailableCurrenciesManager.currencyFieldIds, decoded.getDecoded(), false);
		for (ObjectList tags : currencyTags) {
			CurrencyPair currencyPair = CurrencyPair.fromMessages(tags);
			if (currencyPair != null) {
				currencyPairs.add(currencyPair);
			}
		}

		// Example: if GBP was cached when the request for "EUR,USD" was made, the result holds the
		// new pairs followed by GBP's cached pairs.
		if (initialPairs != null) {
			currencyPairs.addAll(initialPairs);
		}

		// Set before the manager is told, so a concurrent request for this key that sees the flag
		// answers from getCurrencyPairs.
		loaded.set(true);
		manager.onLoaded(this);
		// Cleared after the manager has run every callback, so none is held or called again.
		pendingCallbacks.clear();
	}

	@Override
	protected void showMessage(String errorMessage) {
		// Marked loaded even on error; the manager then calls onError and drops the key from
		// pending.
		loaded.set(true);
		manager.onFailed(this, errorMessage);
	}

	void addCallback(AvailableCurrenciesManager.AvailableCurrenciesCallback callback) {
		pendingCallbacks.add(callback);
	}
}
