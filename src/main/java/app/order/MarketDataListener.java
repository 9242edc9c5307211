/*
 * Callback contract for a market data subscription's start, data snapshots, errors and stop.
 */
package app.order;

import java.util.Hashtable;

public interface MarketDataListener {
    void onStart();
    void onData(Hashtable data, Long lastValue, Long lastTimestamp);
    void onError(String errorMessage);
    void onStop();
}
