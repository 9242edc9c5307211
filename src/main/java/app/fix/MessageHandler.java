package app.fix;

import handlers.Checkable;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Passes each message to the listener; listener must be set before messages arrive, or a
 * NullPointerException follows.
 */
public class MessageHandler extends handlers.MessageHandler implements Checkable {
	private static final int[] fieldIds = {MessageFields.MESSAGE_TAG.getTag()};
	private MessageListener listener;

	@Override
	protected void handleMessage(MessageProxy message) {
		listener.onFixMessage(new FixMessage(message, fieldIds));
	}

	@Override
	protected void showMessage(String text) {
		listener.onText(text);
	}
}
