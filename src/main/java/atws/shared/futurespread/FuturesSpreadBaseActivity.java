/*
 * Ties a FutureSpreadSubscription to the activity's subscription lifecycle. The model is built in
 * the constructor from exchange, symbol, type, currency and the forced-exchange flag. It is
 * subscribed in onSubscribed and released in onUnsubscribe. The list items, the title and the
 * symbol or exchange updates are all read from or sent to that model.
 */
package atws.shared.futurespread;

import android.app.Activity;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

public abstract class FuturesSpreadBaseActivity<T extends Activity> extends ActivityStateBinder<T> {

    private final FutureSpreadSubscription model;
    
    protected FutureSpreadSubscription getModel() {
        return model;
    }

    /**
     * Static factory that passes the activity itself to the model along with the instrument
     * parameters.
     */
    protected static FutureSpreadSubscription createModel(FuturesSpreadBaseActivity activity, String exchange, String symbol, String type, String currency, boolean isExchangeForced) {
        return new FutureSpreadSubscription(activity, exchange, symbol, type, currency, isExchangeForced);
    }

    public FuturesSpreadBaseActivity(BaseSubscription.SubscriptionKey subscriptionKey, String exchange, String symbol, String type, String currency, boolean isExchangeForced) {
        super(subscriptionKey);
        // Built right after the superclass is set up, so the model exists before any lifecycle
        // callback can use it.
        model = createModel(this, exchange, symbol, type, currency, isExchangeForced);
    }

    @Override
    protected void onSubscribed() {
        model.subscribe();
    }
    
    @Override
    protected void onUnsubscribe() {
        model.release();
    }

    public List<FutureSpread> getItems() {
        // Returns the model's spread list as it stands; no copy is made here.
        return model.getSpreads();
    }
    
    public void setSymbolAndRefresh(String exchange, boolean isExchangeForced) {
        // Passes the exchange and forced flag to the model's notifyError.
        model.notifyError(exchange, isExchangeForced);
        
    }

    public void setSymbol(String symbol) {
        model.changeExchange(symbol);     
    }

    public String getTitle() {
        // The title is the model's current exchange.
        return model.getExchange();
    }
}
