/*
 * A table row whose source is a Quote and whose live quote is the ContractRecord for that quote's
 * contract. The subscribe methods find or create the record, copy the quantity into it, register
 * the request source on it or on its underlying record, and then set it as the row's quote; the
 * unsubscribe methods remove the source from the same record. A visibility flag set to false makes
 * the display record and subtitle come from the underlying record. Connection info is built once
 * from a valid quote and cached, and a row with no source is the fake placeholder.
 */
package atws.shared.activity.quotes;

import atws.shared.connection.TextFormatter;
import atws.shared.row.ToggleState;
import atws.shared.ui.table.ContractRow;
import atws.shared.ui.table.SortableRow;
import atws.shared.ui.table.sorting.SortingModel;
import app.core.AppLog;
import app.control.BaseItem;
import app.control.Control;
import app.control.ContractRecord;
import app.control.RequestSource;
import app.prompt.ContractSpec;
import data.quote.Quote;
import app.table.OrderRow;
import ar.valsarex.ConnectionInfo;

public class QuotesTableRow extends OrderRow implements TextFormatter, ContractRow, SortingModel.RankedRow, SortableRow {

    /**
     * Three states: null and true both count as visible, and only false hides the row.
     */
    private Boolean visible;
    /**
     * Notified only by attachRecord, when it is asked to fire.
     */
    private QuotesListener listener;
    /**
     * Once set it is returned as is; nothing in this class clears it.
     */
    private ConnectionInfo cachedRecord;

    public static void logError(String msg) {
        AppLog.logWithFlag("MB2207:" + msg, true);
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * The cast relies on the row's quote being the ContractRecord that subscribeInternal stores
     * through setQuote.
     */
    public ContractRecord getRecord() {
        return (ContractRecord) getQuote();
    }

    /**
     * Hidden rows show their underlying record; a missing record stays null.
     */
    public ContractRecord getDisplayRecord() {
        ContractRecord record = getRecord();
        if (!AppLog.orDefaultBoolean(getVisible(), true)) {
            record = record == null ? null : record.getUnderlyingRecord();
        }
        return record;
    }

    public QuotesTableRow(final Quote quote) {
        super(quote);
    }

    @Override
    public Quote getSource() {
        return (Quote) super.getSource();
    }

    public Quote getQuoteRow() {
        return getSource();
    }

    /**
     * The placeholder row at the end of the table has no quote.
     */
    public boolean isFake() {
        return getSource() == null;
    }

    /**
     * The active row is the expanded one, which is shown highlighted.
     */
    public boolean isActive() {
        return isHighlighted();
    }

    public boolean isExpanded() {
        return isHighlighted();
    }

    public boolean canExpand() {
        return isExpandable();
    }

    /**
     * FakeQuotesTableRow always reports itself selected, so the placeholder row is never
     * selectable.
     */
    public boolean isSelectable() {
        return !isSelected();
    }

    public String getRecordKey() {
        ContractRecord record = getRecord();
        return record != null ? record.getRecordKey() : null;
    }

    /**
     * A row marked not visible is hidden; a null visibility counts as visible.
     */
    public boolean isHidden() {
        return !AppLog.orDefaultBoolean(getVisible(), true);
    }

    /**
     * Gives the hash code and contract, with "null" for the placeholder row.
     */
    public String describe() {
        Quote quote = getSource();
        return String.format("%s, conid=%s", hashCode(), quote != null ? quote.getContract() : "null", "");
    }

    @Override
    public String getSpecString() {
        ContractSpec contract = getContract();
        return contract != null ? contract.getSpecString() : null;
    }

    public ContractSpec getContract() {
        Quote q = getSource();
        return q != null ? q.getContract() : null;
    }

    /**
     * Built only once the quote is valid. Until then null is returned and the check is repeated on
     * the next call. The session id is null when no record is attached.
     */
    @Override
    public ConnectionInfo getConnectionInfo() {
        if (cachedRecord != null) {
            return cachedRecord;
        }
        Quote quote = getSource();
        if (quote != null && quote.isValid()) {
            ContractRecord contractRecord = getRecord();
            cachedRecord = new ConnectionInfo(contractRecord != null ? contractRecord.getSessionId() : null,
                quote.getExchange());
        }
        return cachedRecord;
    }

    /**
     * Follows visibility, so a hidden row offers its underlying record.
     */
    @Override
    public BaseItem getPrimaryQuote() {
        return getDisplayRecord();
    }

    @Override
    public Object getSessionInfo() {
        return getConnectionInfo();
    }

    @Override
    public Object getContractKey() {
        return getContract();
    }

    /**
     * Behaves the same as subscribeDefault; FakeQuotesTableRow overrides only the latter, to skip
     * subscription.
     */
    public void subscribe(RequestSource requestSource, boolean runLevel2) {
        subscribeInternal(requestSource, runLevel2, false);
    }

    /**
     * Removes the source from the underlying record that subscribeMirror registered on.
     */
    public void unsubscribeMirror(RequestSource requestSource, boolean runLevel2) {
        applyToRecord(requestSource, runLevel2, true);
    }

    public void subscribeMirror(RequestSource requestSource, boolean runLevel2) {
        subscribeInternal(requestSource, runLevel2, true);
    }

    public void subscribeDefault(RequestSource requestSource, boolean runLevel2) {
        subscribeInternal(requestSource, runLevel2, false);
    }

    /**
     * Needs a non-null source. In mirror mode the source is added to the underlying record, but
     * the main record is still stored as the row's quote, so applyToRecord with mirrored true
     * later reaches the same underlying record.
     */
    private void subscribeInternal(RequestSource requestSource, boolean runLevel2, boolean isMirror) {
        Quote quote = getSource();
        ContractSpec contract = quote.getContract();
        ContractRecord contractRecord = Control.instance().findOrCreateRecord(contract);
        contractRecord.setQuantity(quote.getQuantity());
        if (isMirror) {
            contractRecord.getUnderlyingRecord().addList(requestSource, runLevel2);
        } else {
            contractRecord.addList(requestSource, runLevel2);
        }
        setQuote(contractRecord);

        QuotesTableRow.logError(String.format("QTsubscribe:%s; rec=%s", describe(), contractRecord != null ? contractRecord.getDescription() : "null"));
    }

    public void unsubscribe(RequestSource requestSource, boolean runLevel2) {
        applyToRecord(requestSource, runLevel2, false);
    }

    /**
     * Does nothing before a record has been set on the row.
     */
    public void applyToRecord(RequestSource requestSource, boolean runLevel2, boolean mirrored) {
        final ContractRecord contractRecord = getRecord();
        if (contractRecord != null) {
            ContractRecord toRemove = mirrored ? contractRecord.getUnderlyingRecord() : contractRecord;
            toRemove.removeList(requestSource, runLevel2);
        }
    }

    /**
     * Records without a contract are ignored. The record is set on the source quote, and the
     * listener hears of it only when one is set and fireListener is true.
     */
    public void attachRecord(final ContractRecord contractRecord, boolean fireListener) {
        if (contractRecord.getContract() != null) {
            Quote quote = getSource();
            quote.setRecord(contractRecord);
            if (listener != null && fireListener) {
                listener.onRowSelected(this);
            }
        }
    }

    public void setListener(QuotesListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * A row without a record gets Integer.MAX_VALUE, the largest possible sort value.
     */
    @Override
    public int getSortValue() {
        ContractRecord contractRecord = getRecord();
        return contractRecord == null ? Integer.MAX_VALUE : contractRecord.getDataCount();
    }

    @Override
    public String toString() {
        Quote quote = getSource();
        return "QuotesTableRow [visible=" + visible + "; quote" + (quote != null ? quote.getContract() : "null") + "record:" + getRecord() + "]";
    }

    /**
     * The placeholder row ranks -1, and setRank ignores it.
     */
    @Override
    public int getRank() {
        Quote quote = getSource();
        return quote == null ? -1 : quote.getRank();
    }

    @Override
    public void setRank(int rank) {
        Quote quote = getSource();
        if (quote != null) {
            quote.setRank(rank);
        }
    }

    /**
     * Like getCurrency and getSymbolLabel, this assumes a non-null source.
     */
    @Override
    public String getExchange() {
        return getSource().getExchange();
    }

    @Override
    public String getCurrency() {
        return getSource().getCurrency();
    }

    /**
     * Expired rows append their symbol label, so text "A" with symbol "B" gives "A B"; an empty
     * label adds nothing.
     */
    @Override
    public String getDisplayText() {
        StringBuilder sb = new StringBuilder(AppLog.nullToEmpty(formatText(false)));
        if (isExpired()) {
            String smartSymbol = getSymbolLabel();
            if (!AppLog.isEmpty(smartSymbol)) {
                sb.append(" ");
                sb.append(AppLog.isEmpty(smartSymbol) ? "" : smartSymbol);
            }
        }
        return sb.toString();
    }

    /**
     * Null item gives null; otherwise the item's override value for that field id.
     */
    private static String formatValue(int format, BaseItem item) {
        return item != null ? item.getOverrideValue(format) : null;
    }

    @Override
    public String formatTitle(int fieldId, ToggleState state) {
        return formatValue(fieldId, getQuote());
    }

    /**
     * The title is read from the row's quote, while the subtitle is read from the display record,
     * which is the underlying one when the row is hidden.
     */
    @Override
    public String formatSubtitle(int fieldId, ToggleState state) {
        return formatValue(fieldId, getDisplayRecord());
    }

    public String getSymbolLabel() {
        return getSource().getSymbol();
    }
}
