package closing;

import handlers.MessageListener;

/**
 * A listener for the close-all-positions replies; the dispatcher hands those replies to the one
 * that is registered.
 */
public interface CloseAllPositionsPrompt extends MessageListener {
}
