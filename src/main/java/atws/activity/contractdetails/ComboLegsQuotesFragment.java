/*
 * Quotes screen for a combo's legs: the fragment reads the leg conids and the parent combo's
 * conidEx from its arguments and builds one fixed, unsaved page of leg quotes. Its
 * LegsSubscription subscribes the rows' contract records against the parent contract. It hands row
 * expansion to an ExpandedRowSubscription keyed by the same conidEx. Whether rows can expand, and
 * whether a tap on an expandable row runs the default item action, both follow the
 * comboLegsTrading feature flag.
 */
package atws.activity.contractdetails;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import app.control.Control;
import app.control.ContractRecord;
import app.prompt.ContractSpec;
import ar.valsarex.ConnectionInfo;
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesAdapter;
import atws.activity.quotes.QuotesSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.ui.table.RowExpandController;
import data.quote.Quote;
import text.TextTemplates;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesFragment extends BaseQuotesFragment<QuotesSubscription> {

    private String m_positionContext;
    private String m_parentConidEx;

    private class LegsSubscription extends QuotesSubscription {

        LegsSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        protected QuotesPageTracker createModel() {
            return new QuotesPageTracker() {
                @Override
                public boolean addDefaultPage() {
                    return false;
                }

                @Override
                public boolean canStore() {
                    return false;
                }

                @Override
                protected void loadPages() {
                    // One quote is added per conid, in list order. With no conid list, the empty
                    // page is still added, so the tracker always ends up with a page.
                    QuotePage page = new QuotePage(TextTemplates.getText(TextTemplates.LEGS), false);
                    ArrayList<String> conids = getArguments().getStringArrayList("atws.combo.contractdetails.legs.conids");
                    if (conids != null) {
                        for (String conid: conids) {
                            addQuoteToPage(page, new Quote(new ContractSpec(conid)));
                        }
                    }
                    getPages().add(page);
                }
            };
        }

        @Override
        protected void releaseWatchlist() {
            // Rows that have no contract record yet are skipped, and the collected records go
            // through the same parent-scoped subscribe call as submitRecords.
            List<ContractRecord> list = new ArrayList<ContractRecord>(getQuoteRows().size());
            for (QuotesTableRow row: getQuoteRows()) {
                ContractRecord r = row.getRecord();
                if (r != null) {
                    list.add(r);
                }
            }
            subscribe(list);
        }

        @Override
        protected void submitRecords(List<ContractRecord> recs) {
            subscribe(recs);
        }

        private void subscribe(List<ContractRecord> recs) {
            Control.getInstance().subscribeRecords(recs, new ContractSpec(m_parentConidEx));
        }

        @Override
        protected KeyParamSubscription<QuotesActivity, ContractSpec, ConnectionInfo> createDelegate() {
            return new ExpandedRowSubscription<>(this, m_parentConidEx);
        }
    }

    @Override
    protected QuotesSubscription createQuotesSubscription() {
        // The cast assumes that any subscription found for this fragment is a LegsSubscription.
        // The argument fields are set before it is returned because the subscription reads
        // m_parentConidEx when it subscribes records and when it creates its delegate.
        LegsSubscription subscription = (LegsSubscription) locateSubscription();
        Bundle args = getArguments();
        m_positionContext = args.getString("atws.activity.legs.position");
        m_parentConidEx = args.getString("atws.activity.conidExchange");
        if (subscription == null) {
            subscription = new LegsSubscription(createSubscriptionKey());
        }
        return subscription;
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage quotePage, boolean isEditColumns) {
        return new QuotesAdapter(this, quotePage, isEditColumns, m_tableRowListener, quotesSubscription()) {
            @Override
            protected RowExpandController<QuotesTableRow, ContractSpec, ConnectionInfo> createExpandLogic() {
                // With comboLegsTrading off, rows get the null controller and cannot expand.
                return Control.getInstance().allowedFeatures().comboLegsTrading() ? super.createExpandLogic() : RowExpandController.NULL_CONTROLLER;
            }
        };
    }

    @Override
    protected void onListItemClick(int index, RecyclerView.Adapter adapter2) {
        QuotesAdapter adapter = (QuotesAdapter) adapter2;
        QuotesTableRow row = adapter.getRow(index);
        // When rows can expand, a tap on an expandable row is consumed here and the base item
        // action is skipped; all other taps fall through to super.
        if (Control.getInstance().allowedFeatures().comboLegsTrading() && row.isExpandable()) {
            return;
        }
        super.onListItemClick(index, adapter2);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Tabs are hidden on every resume, once the base fragment has resumed.
        hideTabs();
    }
}
