package holdings;

import handlers.MessageListener;

/**
 * The listener that takes the portfolio messages: the dispatcher keeps the one registered and hands
 * it every message of its kind.
 */
public interface PortfolioProcessor extends MessageListener {
}
