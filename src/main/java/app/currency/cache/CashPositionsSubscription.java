/*
 * Receives cash position messages for CashPositionsManager and turns each into a map of balances
 * keyed by currency name. The map and a snapshot flag go to the manager, which merges them into
 * its shared position map and notifies the registered callbacks. Error replies go to each
 * callback's onError, and then the callback list is emptied.
 */
package app.currency.cache;

import app.core.AppLog;
import app.core.ObjectList;
import handlers.Checkable;
import handlers.MessageHandler;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CashPositionsSubscription extends MessageHandler implements Checkable {

	private CashPositionsManager manager;
	private List<CashPositionsManager.CashPositionsCallback> callbacks = new CopyOnWriteArrayList<>();

	public CashPositionsSubscription(CashPositionsManager cashPositionsDataManager) {
		this.manager = cashPositionsDataManager;
	}

	public List<CashPositionsManager.CashPositionsCallback> getCallbacks() {
		return callbacks;
	}

	@Override
	protected void handleMessage(MessageProxy decoded) {
		// Messages that arrive after the manager has dropped its subscription are ignored.
		if (!manager.isSubscribed()) {
			AppLog.debug("Ignoring Cash Positions message as the command has been removed from AvailableCurrenciesDataManager.");
			return;
		}

		String isSnapShotStr = decoded.getFieldMap().getString(MessageFields.SNAPSHOT.getTag());
		// Any non-empty SNAPSHOT value marks a full snapshot; an absent or empty value means an
		// incremental update.
		boolean isSnapShot = AppLog.isNotEmpty(isSnapShotStr);

		Map<String, CashBalance> incoming = new HashMap<>();
		Iterable<ObjectList> positionTags = (Iterable<ObjectList>) MessageParser.parseGrouped(AvailableCurrenciesManager.currencyFieldIds, decoded.getDecoded(), false);
		for (ObjectList tags : positionTags) {
			CashBalance position = CashBalance.fromMessages(tags);
			if (position != null) {
				// Keyed by name, so a second group for the same currency in one message replaces
				// the first.
				incoming.put(position.getName(), position);
			}
		}

		manager.notifyCallbacks(incoming, isSnapShot, this);
	}

	@Override
	protected void showMessage(String errorMessage) {
		manager.notifyError(errorMessage, callbacks);
		// Cleared after notifying, so later messages do not reach callbacks that already got the
		// error.
		callbacks.clear();
	}

	void addCallback(CashPositionsManager.CashPositionsCallback callback) {
		callbacks.add(callback);
	}
}
