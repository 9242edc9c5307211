/*
 * Keeps the future spread screen's model listener and last search results. Binding an activity
 * gives the model a new FutureSpreadCallbacks for it, and unbinding clears the listener.
 */
package atws.activity.futurespread;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.futurespread.FuturesSpreadBaseActivity;

import data.quote.Quote;

import java.util.List;

public class FutureSpreadSubscription extends FuturesSpreadBaseActivity<Activity> {

    /**
     * The quotes last passed to showSearchQuoteDialog; onPrepareDialog reads them for dialog 127.
     */
    private List<Quote> searchResults;

    @Override
    protected void onUnbindActivity(Activity a) {
        // On detach the model drops the listener of the leaving activity.
        refreshSubscription((FutureSpreadActivity) a);
    }

    @Override
    protected void onBindActivity(Activity a) {
        attachListener((FutureSpreadActivity) a);
    }

    public List<Quote> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<Quote> searchResults) {
        this.searchResults = searchResults;
    }

    public FutureSpreadSubscription(BaseSubscription.SubscriptionKey p_key, String conid, String exch, String title, String name, boolean createTargetActivity) {
        super(p_key, conid, exch, title, name, createTargetActivity);
    }

    protected void attachListener(FutureSpreadActivity view) {
        getModel().setListener(new FutureSpreadCallbacks(view));
    }

    /**
     * Clears the model's listener; the view argument is not used.
     */
    protected void refreshSubscription(FutureSpreadActivity view) {
        getModel().clearListener();
    }

}
