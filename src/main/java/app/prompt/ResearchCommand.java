/*
 * Routes incoming messages to a ResearchCallback. A regular message is wrapped in a MessageReply
 * and passed to onResult. A text dispatch and a shown message both go to onFailure.
 */
package app.prompt;

import handlers.MessageHandler;
import prompt.ResearchCallback;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Sends replies and texts from incoming messages to the ResearchCallback it was given.
 */
public class ResearchCommand extends MessageHandler {
	private final ResearchCallback processor;

	public ResearchCommand(ResearchCallback chartLineLoop) {
		this.processor = chartLineLoop;
	}


	@Override
	protected void handleMessage(final MessageProxy messageProxy) {
		final MessageReply message = new MessageReply(messageProxy);
		processor.onResult(message);
	}


	@Override
	protected void dispatchText(final String reqId, final MessageProxy messageProxy) {
		GroupedFieldMap fieldMap = messageProxy.getFieldMap();
		// The request id is not used; only the reply text is forwarded.
		final String message = MessageFields.REPLY_TEXT.getText(fieldMap);
		
		processor.onFailure(message);
	}


	@Override protected void showMessage(String s) {
		processor.onFailure(s);
	}

	@Override
	public String toString() {
		return "ResearchCommand[" + hashCode() + ", m_processor=" + this.processor + "]";
	}
}
