/*
 * Waits for the increment reply for one currency on behalf of CurrencyIncrementManager and stores
 * the extracted value. Under the loaded lock it marks itself loaded, lets the manager run the
 * queued callbacks and remove it, and then clears its callbacks. Errors take the same locked path
 * through onFailed.
 */
package app.currency.cache;

import app.core.AppLog;
import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CurrencyIncrementSubscription extends MessageHandler {

	private final AtomicBoolean loaded = new AtomicBoolean(false);
	private final List<CurrencyIncrementManager.CurrencyIncrementCallback> callbacks
			= new CopyOnWriteArrayList<>();
	private String currency;
	private CurrencyIncrementManager manager;
	private Integer increment;

	public CurrencyIncrementSubscription(CurrencyIncrementManager manager, String currency) {
		this.manager = manager;
		this.currency = currency;
	}

	public AtomicBoolean getLoaded() {
		return loaded;
	}

	public Integer getIncrement() {
		return increment;
	}

	public List<CurrencyIncrementManager.CurrencyIncrementCallback> getCallbacks() {
		return callbacks;
	}

	public String getCurrency() {
		return currency;
	}

	@Override
	protected void handleMessage(MessageProxy decoded) {
		// A reply that arrives after the manager was cleared or finished with this currency is
		// dropped.
		if (!manager.isSubscribed(currency)) {
			AppLog.debug("Ignoring CurrencyIncrement message as the command has been removed from CurrencyIncrementDataManager.");
			return;
		}

		// Stored before the lock, so the callbacks the manager runs read it through getIncrement.
		increment = MessageFields.INCREMENT.extract(decoded.getFieldMap());
		synchronized (loaded) {
			loaded.set(true);
			manager.onLoaded(this);
			callbacks.clear();
		}
	}

	@Override
	protected void showMessage(String errorMessage) {
		synchronized (loaded) {
			loaded.set(true);

			manager.onFailed(this, errorMessage);
			callbacks.clear();
		}
	}

	void addCallback(CurrencyIncrementManager.CurrencyIncrementCallback callback) {
		callbacks.add(callback);
	}
}
