package market;

import handlers.MessageListener;

/**
 * The listener that takes the market data (quotes and scanners) messages: the dispatcher keeps the one registered and hands
 * it every message of its kind.
 */
public interface MarketDataProcessor extends MessageListener {
}
