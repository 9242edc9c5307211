/*
 * Handles JSON for one tab, identified by a token and a title, by passing parsed JSON and text
 * messages straight to its MessageSink. isTabName tells whether a string equals one of the TabType
 * labels.
 */
package web.request;

import app.core.AppLog;

import handlers.Checkable;
import handlers.JsonHandler;
import handlers.StatusListener;

import messages.MessageProxy;

import org.json.JSONObject;

public class TabRequest extends JsonHandler implements Checkable, StatusListener {

	public String getTitle() {
		return title;
	}

	public String getToken() {
		return token;
	}

	private String title, token;

	private MessageSink sink;

	public TabRequest(MessageSink sink, String token, String title) {
		this.sink = sink;
		this.title = title;
		this.token = token;
	}

	@Override
	protected void handleJson(JSONObject json, MessageProxy proxy) {
		// sink is used without a check, so it must be non-null.
		sink.onJson(json, proxy);
	}

	@Override
	protected void showMessage(String text) {
		sink.onText(text);
	}

	/**
	 * Labels are what is compared, so the HOMEPAGE constant is found through "HOME" and
	 * OPTION_EXERCISE through "EXERCISE".
	 */
	public static boolean isTabName(String name) {
		for (TabType type : TabType.values())
			if (AppLog.equalsValue(name, type.getLabel()))
				return true;
		return false;
	}

	public enum TabType {
		BOT("BOT"), SWIFT("SWIFT"), OPTION_EXERCISE("EXERCISE"), COLUMN("COLUMN"), COMBO(
				"COMBO"), PERF("PERF"), MFUNDS("MFUNDS"), PRESETS(
				"PRESETS"), VIDEO("VIDEO"), CALENDAR("CALENDAR"), WATCHLIST(
				"WATCHLIST"), FUNDUMENTALS("FUNDUMENTALS"), HOMEPAGE("HOME");

		private String label;

		public String getLabel() {
			return label;
		}

		TabType(String label) {
			this.label = label;
		}

	} // type

}
