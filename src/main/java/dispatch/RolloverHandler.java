package dispatch;

import message.RolloverMessage;

/**
 * Takes the futures rolls and the roll prompts that the server sends.
 */
public interface RolloverHandler {

    void onRollover(RolloverMessage message);

    /**
     * A roll prompt was queued in the PromptDispatcher: shows it.
     */
    void showPrompt();

    default void processRollReply(RolloverMessage message) {
        onRollover(message);
    }

    default void processPrompt() {
        showPrompt();
    }
}
