package app.currency.cache;

import android.util.Pair;
import app.control.Control;
import app.core.AppLog;
import atws.shared.util.ValueCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
* Currency rates cache and request/response handler.
*/
public class RateCache {

    /**
     * Age after which a cached rate counts as expired and a new subscription is made, 5 minutes =
     * 300000 ms.
     */
    public static final long expiryMillis = TimeUnit.MINUTES.toMillis(5);
    public static final RateCache INSTANCE = new RateCache();

    /** Map of pending rate requests, keyed by the from currency symbol. */
    private Map<String, ExchangeRateSubscription> requests = new ConcurrentHashMap<>();
    /** Map of all cached rates, keyed by conid. */
    private Map<String, Pair<Double, Long>> rates = new ConcurrentHashMap<>();

    private RateCache() {}

    public abstract static class RateCallback implements ValueCallback<Double> {

        public abstract void onComplete();

    }

    /**
     * Calls back at once with onComplete when both cached rates are fresh; a null toCurrency is
     * only checked on the from side. Else one pending subscription per from symbol is shared by
     * all callers.
     */
    public void requestRate(CurrencyPair fromCurrency, CurrencyPair toCurrency, RateCallback callback) {
        if (!isExpired(fromCurrency.getConid()) && (toCurrency == null || !isExpired(toCurrency.getConid()))) {
            if (callback != null) callback.onComplete(); // Do not re-subscribe if rates not expired
        } else {
            // Request exchange rate from the server
            ExchangeRateSubscription request = requests.get(fromCurrency.getSymbol());
            if (request == null) {
                request = createRequest(fromCurrency, toCurrency);
            }
            // The loaded flag is the lock, so a response landing between the check and addCallback
            // cannot slip past and leave this callback waiting forever.
            synchronized (request.getLoaded()) {
                // Request response is asynchronous, this is why synchronization is needed
                if (!request.getLoaded().get()) { // Pending request
                    if (callback != null) request.addCallback(callback); // Notify once loaded
                    return; // Will be notified in the future
                }
            }
            // Use cached exchange rate
            if (callback != null) callback.onValue(request.getRate()); // Notify the rate
        }
    }

    /**
     * Registers the request before subscribing, so a fast response finds it in the map and later
     * callers join it.
     */
    private ExchangeRateSubscription createRequest(CurrencyPair fromCurrency, CurrencyPair toCurrency) {
        ExchangeRateSubscription request = new ExchangeRateSubscription(this, fromCurrency, toCurrency);
        requests.put(fromCurrency.getSymbol(), request);
        Control.getInstance().sendRequest(ExchangeRateRequest.create(fromCurrency.getBaseCurrencyName(),
                fromCurrency.getQuoteCurrencyName()), request);
        return request;
    }

    public boolean hasRate(String symbol) {
        return requests.containsKey(symbol);
    }

    /**
     * Caches both directions before notifying, so callbacks that read the cache see the new rates;
     * the pending entry is dropped last.
     */
    public void notifySuccess(ExchangeRateSubscription request) {
        // Store the rate in cache
        Double rate = request.getRate();
        storeRate(request.getFromCurrency().getConid(), rate);
        if (request.getToCurrency() != null && rate != null) {
            // Store the inverse rate as well
            Double inverse = request.getInverseRate();
            storeRate(request.getToCurrency().getConid(), inverse);
        }
        for (RateCallback callback : request.getCallbacks()) {
            // Notify the rate
            callback.onValue(request.getRate());
        }
        // Remove pending request
        requests.remove(request.getFromCurrency().getSymbol());
    }

    /**
     * Keeps the rounded rate with the current time, which isExpired measures against; a null rate
     * leaves any older entry in place.
     */
    private void storeRate(String conid, Double rate) {
        // Store the rate if not null
        if (rate != null) rates.put(conid, new Pair<>(roundRate(rate), System.currentTimeMillis()));
    }

    private double roundRate(double rate) {
        // Rounds to 4 decimals, e.g. 1.234567 becomes 1.2346.
        return Math.round(rate * 10000d) / 10000d; //round to 4 decimal places
    }

    /**
     * Callbacks get the error, and dropping the request lets the next requestRate subscribe again.
     */
    public void notifyError(ExchangeRateSubscription request, String error) {
        for (RateCallback callback : request.getCallbacks()) {
            callback.onError(error);// Notify error
        }
        // Remove pending request
        requests.remove(request.getFromCurrency().getSymbol());
        AppLog.logAlert("Exchange Rates error response received, error: " + error);
    }

    /**
     * Drops only the pending requests; cached rates stay.
     */
    public void clear() {
        requests.clear();
    }

    private boolean isExpired(String conid) {
        return rates.get(conid) == null || (rates.get(conid).second + expiryMillis < System.currentTimeMillis());
    }

    /**
     * Returns 0 when there is no balance or no cached rate, and the inverse when the balance is in
     * the pair's quote currency, e.g. a rate of 4 gives 0.25.
     */
    public double convertRate(CurrencyPair pair, CashBalance balance) {
        if (balance == null || rates.get(pair.getConid()) == null) return 0; // No balance or no cached rate
        double rate = rates.get(pair.getConid()).first;
        if (AppLog.matches(pair.getQuoteCurrencyName(), balance.getName())) return 1 / rate; //calculate inverse rate
        return rate;
    }
}
