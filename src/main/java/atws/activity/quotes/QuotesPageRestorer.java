/*
 * Makes a QuotesSubscription whose page tracker never loads pages and cannot store, so pages come
 * only from a saved Bundle. restoreState resets the tracker and then fills its current page with
 * the saved name and the quote of each saved contract.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

/**
 * Quotes subscription whose page is restored from the activity bundle instead of persistent settings.
 */
public class QuotesPageRestorer extends QuotesSubscription {

    public QuotesPageRestorer(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected QuotesPageTracker createModel() {
        // Loading and storage are switched off so persistent settings cannot overwrite the
        // bundle-restored page.
        return new QuotesPageTracker() {
            @Override protected void loadPages() {
                // do not load pages
            }

            @Override public boolean canStore() {
                return false;
            }
        };
    }

    /**
     * Restores quotes saved into activity bundle.
     */
    public void restoreState(Bundle savedInstanceState) {
        QuotesPageTracker pageTracker = getSubscriptionRequest();
        // Reset before reading so a null bundle leaves an empty current page rather than stale
        // rows.
        pageTracker.reset();
        QuotePage page = pageTracker.getCurrentPage();
        if (savedInstanceState != null) {
            page.setName(savedInstanceState.getString("atws.quotes.pageName"));
            Parcelable[] contracts = savedInstanceState.getParcelableArray("atws.quotes.contracts");
            // Each parcelable must be a ContractSelectedParcelable; rows are added in the saved
            // order.
            for (Parcelable parcelable : contracts) {
                ContractSelectedParcelable c = (ContractSelectedParcelable) parcelable;
                page.addRow(c.getQuote());
            }
        }
    }
}
