package app.fyi.model;

import org.json.JSONObject;

import app.fyi.lib.model.NotificationData;

/**
 * One entry of a notification group: the notification it carries.
 */
public class NotificationEntry {

	private final int version;
	private final NotificationData data;

	public NotificationEntry(int version, JSONObject json) {
		this.version = version;
		this.data = new NotificationData(json);
	}

	public int getVersion() {
		return version;
	}

	public NotificationData getData() {
		return data;
	}
}
