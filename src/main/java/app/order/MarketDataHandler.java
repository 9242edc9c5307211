/*
 * Callback contract for a market data stream: start, request messages, data snapshots and errors,
 * plus the last timestamp seen.
 */
package app.order;

import java.util.Hashtable;

public interface MarketDataHandler {
    void onStart();
    void onMessage(OrderRequest request);
    void onError(String errorMessage);
    void onData(Hashtable data, Long lastValue, Long lastTimestamp);
    Long getLastTimestamp();
}
