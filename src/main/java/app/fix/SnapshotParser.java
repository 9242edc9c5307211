/*
 * Keeps the list of ItemAttributes described by response bodies. update splits a body into
 * GS-separated entries and each entry into RS-separated key=value pairs. An entry carrying s
 * starts a fresh snapshot, replacing the list and resetting the failed flag from err. An entry
 * with an id updates the matching item or, once a snapshot has started in the same body, creates
 * it. getActiveItems and getTrackedItem then filter the current list.
 */
package app.fix;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.StringUtils;
import messages.BaseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotParser {
	private CopyOnWriteArrayList<ItemAttributes> items = new CopyOnWriteArrayList<>();
	private boolean failed;

	public boolean isFailed() {
		return failed;
	}

	public List<ItemAttributes> getSubscriptions() {
		return items;
	}

	public void update(String responseBody) {
		// Local to each call: a body without s can only update ids already in the list; new ids
		// are added only after an s entry earlier in the same body.
		boolean snapshot = false;
		boolean debugged = false;
		List<String> entries = StringUtils.splitToList(responseBody, BaseMessage.GS);
		for (String entry : entries) {
			Map<String, String> map = parseFields(entry);
			if (map.containsKey("s")) {
				// Replaced, not cleared, so a list obtained earlier through getSubscriptions keeps
				// its old contents.
				items = new CopyOnWriteArrayList<>();
				snapshot = true;

				String errValue = map.get("err");
				// Failed is true only when err is exactly "1"; a snapshot without err clears it.
				failed = "1".equals(errValue);
			}

			String contractKey = map.get("id");
			if (AppLog.isNotEmpty(contractKey)) {
				ItemAttributes item = findById(items, contractKey);
				if (item == null) {
					if (snapshot) {
						item = new ItemAttributes();
						item.setSymbolKey(contractKey);
						items.add(item);
					} else {
						// updates before the first snapshot are dropped, logged once per call
						if (!debugged) {
							debugged = true;
							AppLog.debug("waiting for snapshot. partition update skipped: " + responseBody);
						}
					}
				}
				if (item != null) {
					item.applyFromMap(map);
				}
			}
		}
	}

	private static ItemAttributes findById(List<ItemAttributes> items, String id) {
		for (ItemAttributes item : items) {
			// Every item added by update has its symbol key set before it enters the list.
			if (item.getSymbolKey().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Also parses Account settings values; for example "cl=x" RS "t=1" gives {cl=x, t=1}, and when
	 * a key repeats the last value wins.
	 */
	public static Map<String, String> parseFields(String entry) {
		Map<String, String> result = new HashMap<>();
		List<String> fields = StringUtils.splitToList(entry, BaseMessage.RS);
		for (String field : fields) {
			List<String> keyAndValue = StringUtils.splitToList(field, "=");
			String key = keyAndValue.get(0);
			String value = keyAndValue.get(1);
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Both checks require the stopAuth state to be enabled; this one also needs the contract's
	 * chart subscriptions to be non-empty.
	 */
	public static boolean isEnabledFor(ContractRecord contract) {
		return Control.getInstance().stopAuth().isEnabled() &&
			SnapshotParser.isEnabled(contract.getChartModel().getSubscriptions());
	}

	public static boolean isEnabled(List<ItemAttributes> attributes) {
		return Control.getInstance().stopAuth().isEnabled() &&
			!AppLog.isEmptyList(attributes);
	}

	/**
	 * Tracked items are never active; others qualify when freePageUrl is non-empty and not "0".
	 */
	public List<ItemAttributes> getActiveItems() {
		List<ItemAttributes> result = new ArrayList<>();
		for (ItemAttributes item : items) {
			if (item.isTracked()) {
				continue;
			}
			String freePageUrl = item.getFreePageUrl();
			if (AppLog.isNotEmpty(freePageUrl) && !AppLog.isEqual(freePageUrl, "0")) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns the first tracked item in list order, or null.
	 */
	public ItemAttributes getTrackedItem() {
		for (ItemAttributes item : items) {
			if (item.isTracked()) {
				return item;
			}
		}
		return null;
	}
}
