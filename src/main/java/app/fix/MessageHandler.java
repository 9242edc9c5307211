package app.fix;

import handlers.Checkable;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Passes each message to the listener given to the constructor.
 */
public class MessageHandler extends handlers.MessageHandler implements Checkable {
	private static final int[] fieldIds = {MessageFields.MESSAGE_TAG.getTag()};
	private final MessageListener listener;

	public MessageHandler(MessageListener listener) {
		this.listener = listener;
	}

	@Override
	protected void handleMessage(MessageProxy message) {
		listener.onFixMessage(new FixMessage(message, fieldIds));
	}

	@Override
	protected void showMessage(String text) {
		listener.onText(text);
	}
}
