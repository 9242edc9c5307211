package mktdata;

import messages.Message2;

/**
 * A market data update; it may hold the updates of many server ids.
 */
public class MarketDataMessage extends Message2 {

    public MarketDataMessage(Message2 message) {
        super(message);
    }
}
