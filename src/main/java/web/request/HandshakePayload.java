/*
 * Builds handshake JSON with T "HS", the version as V and a message id as RI. P holds MID,
 * whatever the subclass adds, tab items as TI and STN. buildPayload logs and returns null on
 * JSONException.
 */
package web.request;

import app.core.AppLog;

import messages.Message2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handshake request payload */
public abstract class HandshakePayload {

	private final String version;
	private final String messageId;
	/**
	 * Taken once per instance, so repeated buildPayload calls send the same RI.
	 */
	private final String requestId = Message2.nextMessageId();

	public HandshakePayload(String version, String messageId) {
		this.version = version;
		this.messageId = messageId;
	}

	public String buildPayload(String stn) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("T", "HS");
			if (version != null)
				ret.put("V", version);
			if (!AppLog.isBlank(requestId))
				ret.put("RI", requestId);

			JSONObject p = new JSONObject();
			if (messageId != null)
				p.put("MID", messageId);

			// Runs before TI and STN are set, so a non-null tab list or stn replaces any such key
			// the subclass wrote.
			writeExtras(p);

			JSONArray temp = getTabItems();
			if (temp != null) 
				p.put("TI", temp);

			if (AppLog.isNotBlank(stn)) {
				// stn must be JSON object text; anything else throws JSONException and the whole
				// payload becomes null.
				p.put("STN", new JSONObject(stn));
			}

			ret.put("P", p);

		} catch (JSONException e) {
			AppLog.logError("Error creating handshake payload: " + e.getMessage(), e);
			return null;
		}
		return ret.toString();
	}

	protected JSONArray getTabItems() {
		return null;
	}

	// lets subclasses add their own entries to the "P" object
	protected abstract void writeExtras(JSONObject p) throws JSONException;
}
