package booktrader;

import handlers.MessageListener;

/**
 * The listener that takes the book trader (market depth) messages: the dispatcher keeps the one registered and hands
 * it every message of its kind.
 */
public interface BookTraderProcessor extends MessageListener {
}
