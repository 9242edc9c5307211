package app.fix;

/**
 * Receives parsed messages and plain text from MessageHandler.
 */
public interface MessageListener {
	void onFixMessage(FixMessage message);

	void onText(String text);
}
