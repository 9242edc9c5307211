package web.request;

import messages.MessageProxy;

import org.json.JSONObject;

/**
 * Receiver that a TabRequest forwards its text and JSON messages to.
 */
public interface MessageSink {

	/** called to handle plain text */
	void onText(String text);

	/** called to handle parsed JSON */
	void onJson(JSONObject json, MessageProxy proxy);
}
