package bulletins;

/**
 * Receives user messages and notices.
 */
public interface UserMessageListener {

    void onUserMessage(UserMessage message);

    default void onMessageReceived(Notice notice) {
    }

}
