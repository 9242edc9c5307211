/*
 * Builds the column requests for a quotes page and passes contract-record updates to the page's
 * adapter on its UI thread. It holds two request sources. The class itself requests the default
 * columns, the visible row indices and an extra column when allowed. The one returned by
 * getSourceProvider requests the compact columns plus the adapter's base columns. Both read the
 * shared pageView, which can be swapped or cleared through setPageView; when it is null they fall
 * back to selectedIds. refreshSelectedIds is the only method that fills selectedIds.
 */
package atws.activity.quotes;

import fields.FieldIds;
import fields.FieldSet;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import data.quote.Quote;

import atws.shared.activity.quotes.QuotesTableRow;

import app.control.ContractRecord;
import app.control.Control;
import app.control.RequestSource;

/**
 * Manages field set for the quote page.
 */
final class QuotePageColumns implements RequestSource {

    /**
     * Starting set for every getRequest call on this class; getRequest builds a new FieldSet from
     * it and adds fields to that new set.
     */
    private static final FieldSet defaultColumns = new FieldSet(
            FieldIds.SYMBOL,
            FieldIds.CONTRACT_ID,
            FieldIds.LAST_PRICE,
            FieldIds.CHANGE,
            FieldIds.CHANGE_PERCENT,
            FieldIds.BID,
            FieldIds.ASK,
            FieldIds.DESCRIPTION,
            FieldIds.HIGH,
            FieldIds.LOW,
            FieldIds.MARKET_DATA_STATE,
            FieldIds.VOLUME,
            FieldIds.CLOSE,
            FieldIds.EXCHANGE
    );

    /**
     * Smaller starting set used only by the sourceProvider request.
     */
    private static final FieldSet compactColumns = new FieldSet(
            FieldIds.SYMBOL,
            FieldIds.CONTRACT_ID,
            FieldIds.ASK,
            FieldIds.LAST_PRICE,
            FieldIds.CHANGE,
            FieldIds.CHANGE_PERCENT,
            FieldIds.MARKET_DATA_STATE
    );

    /**
     * May be null; each method reads it once into a local, so its null check and later uses all
     * see the same adapter even if setPageView runs meanwhile.
     */
    private QuotesAdapter pageView;
    private RequestSource sourceProvider;
    /**
     * Last visible row indices captured by refreshSelectedIds; it is used only while pageView is
     * null.
     */
    private final List<Integer> selectedIds = new ArrayList<Integer>();

    public QuotePageColumns(QuotesAdapter quotePage) {
        this.pageView = quotePage;
        // Second request source: compact columns plus the adapter's base columns. Its record
        // handler updates less than the outer onRecordChanged does.
        sourceProvider = new RequestSource() {
            @Override
            public FieldSet getRequest() {
                FieldSet res = new FieldSet(compactColumns);

                final QuotesAdapter adapter = pageView;
                res.addFields(adapter == null
                        ? selectedIds
                        : adapter.getBaseColumns());
                return res;
            }

            @Override
            public void onRecordChanged(final ContractRecord record) {
                final QuotesAdapter adapter = pageView;
                if (adapter != null) {
                    adapter.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first row whose quote has a contract key matching the
                            // record's, compared with AppLog.isSameText, gets the record, passed
                            // with false. Rows with no source are skipped, and no change notice is
                            // sent.
                            for (QuotesTableRow row : adapter.getRows()) {
                                final Quote rowData = row.getSource();
                                if (rowData != null && AppLog.isSameText(record.getContractKey(), rowData.getContractKey())) {
                                    row.attachRecord(record, false);
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    public void setPageView(QuotesAdapter view) {
        this.pageView = view;
    }

    QuotesAdapter getPageView() {
        return pageView;
    }

    public RequestSource getSourceProvider() {
        return sourceProvider;
    }

    /**
     * Call this while an adapter is attached, so that requests made after pageView is cleared
     * still carry the last visible ids; with no adapter the stored ids stay unchanged.
     */
    public void refreshSelectedIds() {
        final QuotesAdapter adapter = pageView;
        if (adapter != null) {
            // Replaces the stored ids with the current ones.
            selectedIds.clear();
            selectedIds.addAll(adapter.getVisibleRowIndices());
        }
    }

    /**
     * Does nothing when there is no adapter or no row matches the record. Otherwise, on the UI
     * thread, it attaches the record with true and notifies the row change. It then removes the
     * row if the record has an account link, else adds the row's quote, and finally notifies the
     * data.
     */
    @Override
    public void onRecordChanged(final ContractRecord record) {
        final QuotesAdapter adapter = pageView;
        if (adapter != null) {
            adapter.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuotesTableRow row = adapter.findRowByContract(record);
                    if (row != null) {
                        row.attachRecord(record, true);
                        adapter.notifyRowChanged(row);
                        if (record.hasAccountLink()) {
                            adapter.removeRow(row);
                        } else {
                            adapter.addQuote(row.getQuoteRow());
                        }
                        adapter.notifyDataIfActive();
                    }
                }
            });
        }
    }

    @Override
    public FieldSet getRequest() {
        final FieldSet result = new FieldSet(defaultColumns);
        final QuotesAdapter adapter = pageView;
        // With no adapter, the ids cached by refreshSelectedIds stand in for the visible row
        // indices.
        result.addFields(adapter == null ? selectedIds : adapter.getVisibleRowIndices());

        // Extra column is requested only when enabled
        if (Control.getInstance().stopAuth().isAllowed()) {
            result.addField(FieldIds.SHORTABLE);
        }

        return result;
    }
}
