/*
 * Reads a notification group from JSON, copying the GROUP, ENTRIES, BADGE and MORE fields through
 * writeFields. Each element of an array field arrives through applyArrayField and is kept as a
 * NotificationEntry, and getEntries returns their data in arrival order. The badge subclass reads
 * the same fields under the BADGE_NUMBER command.
 */
package app.fyi.model;

import app.fyi.protocol.FyiCommands;
import app.fyi.protocol.FyiKeys;
import app.fyi.message.Message2;
import app.fyi.message.MessageField;
import app.fyi.message.MessageKind;
import app.fyi.lib.model.NotificationData;
import app.fyi.lib.model.NotificationsListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationGroup extends Message2 {

	private static final MessageField<?>[] fieldIds = { FyiKeys.GROUP, FyiKeys.ENTRIES, FyiKeys.BADGE, FyiKeys.MORE };

	/**
	 * Initialized after the super constructor but before writeFields runs, so applyArrayField can
	 * already add to it.
	 */
	private List<NotificationEntry> items = new ArrayList<NotificationEntry>();

	protected NotificationGroup(int version, JSONObject json, FyiCommands.FyiCommand kind) {
		super(kind, version);
		writeFields(json, fieldIds);
	}

	public Integer getBadgeNumber() {
		return getInt(FyiKeys.BADGE);
	}

	@Override
	public MessageKind getKind() {
		return getType();
	}

	public NotificationsListener.LoadMode getActionType() {
		// Example: MORE true gives the MORE load mode; a missing or false MORE gives SUBSCRIPTION.
		return getBoolean(FyiKeys.MORE, false) ? NotificationsListener.LoadMode.MORE : NotificationsListener.LoadMode.SUBSCRIPTION;
	}

	public NotificationGroup(int version, JSONObject json) {
		this(version, json, FyiCommands.FyiCommand.NOTIFICATION);
	}

	@Override
	public void applyArrayField(MessageField.ArrayField field, JSONObject jsonObject) {
		items.add(new NotificationEntry(getVersion(), jsonObject));
	}

	public List<NotificationData> getEntries() {
		// Builds a new list on each call, holding each entry's data in the order the entries were
		// added.
		List<NotificationData> received = new ArrayList<NotificationData>(items.size());
		for (NotificationEntry item : items) {
			received.add(item.getData());
		}
		return received;
	}

	public static class BadgeNotificationGroup extends NotificationGroup {
		public BadgeNotificationGroup(int version, JSONObject json) {
			super(version, json, FyiCommands.FyiCommand.BADGE_NUMBER);
		}
	}
}
