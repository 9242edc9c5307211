/*
 * Quote list fragment for search results. It reuses or creates a QuotesPageRestorer, restores it
 * from the arguments, and hides the tabs on every resume. Row notifications are suppressed unless
 * getDispatcherOrNull() is true, and a row click reaches the base only when that call is false or
 * the row is not selectable.
 */
package atws.activity.quotes;

import android.support.v7.widget.RecyclerView;

import app.control.Control;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesTableRow;

public class QuotesSearchFragment extends BaseQuotesFragment<QuotesPageRestorer> {

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Tabs are hidden after the base resume, each time the fragment resumes.
        hideTabs();
    }

    @Override
    protected QuotesSubscription createQuotesSubscription() {
        // The restore runs for both a located and a new subscription, so the arguments are always
        // applied.
        QuotesPageRestorer qs = locateSubscription();
        if (null == qs) {
            qs = new QuotesPageRestorer(createSubscriptionKey());
        }
        qs.restoreState(getArguments());
        return qs;
    }

    /**
     * Factory method for creating QuoteAdapter.
     */
    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean subscribed) {
        return new QuotesAdapter(this, page, subscribed, m_tableRowListener, quotesSubscription()) {
            @Override
            public void notifyRowsChanged() {
                if (Control.getInstance().stopAuth().getDispatcherOrNull()) {
                    super.notifyRowsChanged();
                }
            }
        };
    }

    @Override
    protected void onListItemClick(int position, RecyclerView.Adapter recyclerView) {
        QuotesTableRow row = ((QuotesAdapter) recyclerView).getSortedRow(position);
        if (!Control.getInstance().stopAuth().getDispatcherOrNull() || !row.isSelectable())
            super.onListItemClick(position, recyclerView);
    }

}
