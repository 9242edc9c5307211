package bulletins;

/**
 * Receives user messages.
 */
public interface UserMessageListener {

    void onUserMessage(UserMessage message);

}
