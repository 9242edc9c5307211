/*
 * Holds the reply text that the constructor reads, through loadFrom, from the message's reply-text
 * field.
 */
package app.prompt;

import messages.MessageProxy;
import messages.fields.MessageFields;

/** Reply text read from a message. */
public class MessageReply {
	private String text;

	public String getText() { return text; }

	
	
	public MessageReply(MessageProxy message) {
		loadFrom(message);
	}

	
	protected void loadFrom(MessageProxy message) {
		this.text = message.getField(MessageFields.REPLY_TEXT.tag());
	}
}
