package callbacks;

import handlers.MessageListener;

/**
 * A listener for the close-currency preview and prompt replies; the dispatcher hands those
 * replies to the one that is registered.
 */
public interface CurrencyPreviewPrompt extends MessageListener {
}
