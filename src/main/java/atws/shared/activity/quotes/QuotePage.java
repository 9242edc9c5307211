/*
 * Holds one quotes page: its kind, name, quote rows, subscription flag and status, column layout,
 * saved view state, and quote id and query. Rows live in a ChangeTrackingList, and every row
 * change clears upToDate. The changed flag and the list's dirty state together make up
 * hasPendingRows until clearRowsState resets both. Pages come from the full constructor, its
 * watchlist shortcuts, createScanner, or a persisted item.
 */
package atws.shared.activity.quotes;

import java.util.concurrent.atomic.AtomicBoolean;

import android.os.Parcelable;

import app.core.AppLog;
import app.core.ChangeTrackingList;

import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.RowMatcher;

import com.connection.util.BaseUtils;
import com.connection.util.StatusMessage;

import data.quote.Quote;

public class QuotePage {
    private final PageType type;
    private String name;
    /**
     * Taken from the isScanner argument, from isReadOnly of a persisted item, or from
     * updtOnUserNav in createScanner.
     */
    private final boolean hasMore;
    private final ChangeTrackingList<Quote> rows;
    private boolean subscribed;
    private ColumnLayout sortSpec;
    private StatusMessage subscription = null;
    /**
     * Set only by the persisted-item constructor; cleared by every row change and by
     * setSubscribedFlag(true).
     */
    private boolean upToDate;

    /**
     * Row count from which canAddRow only accepts rows already on the page.
     */
    public static int maxRows = 250;

    private String quoteId;
    private String query;

    private Parcelable state = null;

    /**
     * Set by setSubscribedFlag and markChanged, and cleared only by clearRowsState.
     */
    private final AtomicBoolean changed = new AtomicBoolean();
    private String label;

    public QuotePage(PageType type, String name, boolean subscribed, boolean reordered, String quoteId, String query, boolean isScanner) {
        this.type = type;
        this.name = name;
        this.rows = new ChangeTrackingList<Quote>(true);
        this.subscribed = subscribed;
        // A reordered page gets a fresh WATCHLIST layout named after the page. Otherwise the
        // stored WATCHLIST layout for that name is used.
        this.sortSpec = reordered ? LayoutType.findByTypeId("WATCHLIST").createLayout(name) : BaseLayoutManager.getInstance().getLayout("WATCHLIST", name);
        this.quoteId = quoteId;
        this.query = query;
        this.hasMore = isScanner;
    }

    public QuotePage(QuotePagePersistentItem readFrom) {
        PageType pageType = readFrom.getKind();
        // A missing kind falls back to WATCHLIST.
        type = pageType == null ? PageType.WATCHLIST : pageType;
        this.name = readFrom.getSymbol();
        this.rows = readFrom.getInstruments();
        this.upToDate = readFrom.isHidden();
        this.quoteId = readFrom.getConid();
        this.query = readFrom.getField();
        this.hasMore = readFrom.isReadOnly();
        this.label = readFrom.getParams();
        // Runs after upToDate is read, so a pinned item ends with upToDate false. Every restored
        // page also starts marked changed.
        setSubscribedFlag(readFrom.isPinned());
        String scanner = readFrom.getScanner();
        // The layout is looked up by the scanner field, or by the page name when that field is
        // empty.
        if (AppLog.isNullOrEmpty(scanner))
            scanner = name;
        this.sortSpec = BaseLayoutManager.getInstance().getLayout("WATCHLIST", scanner);
    }

    public PageType getType() {
        return type;
    }

    public boolean isWatchlist() {
        return PageType.WATCHLIST == getType();
    }

    public boolean isScanner() {
        return PageType.SCANNER == getType();
    }

    public String getName() {
        return name;
    }

    public ChangeTrackingList<Quote> getRows() {
        return rows;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public StatusMessage getSubscription() {
        return subscription;
    }

    public Parcelable getState() {
        return state;
    }

    public ColumnLayout getSortSpec() {
        return sortSpec;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public String getQuery() {
        return query;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String getLabel() {
        return label;
    }

    public void clearRowsState() {
        rows.clearDirty();
        changed.set(false);
    }

    public boolean hasPendingRows() {
        return changed.get() || rows.isDirty();
    }

    public boolean isChanged() {
        return changed.get();
    }

    public void setName(String cudName) {
        name = cudName;
    }

    public void setSubscribedFlag(boolean subscribed) {
        this.subscribed = subscribed;
        if (subscribed) {
            invalidateCache();
        }
        changed.set(true);
    }

    public void setSubscription(StatusMessage subscription) {
        this.subscription = subscription;
    }

    public void setState(Parcelable state) {
        this.state = state;
    }

    public void setSortSpec(ColumnLayout sortSpec) {
        this.sortSpec = sortSpec;
    }

    public void markChanged() {
        changed.set(true);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static QuotePage createScanner(String quoteId, String name, boolean updtOnUserNav, String query, String label) {

        // The scanner is created unsubscribed and reordered, so it always starts with a fresh
        // layout.
        QuotePage page = new QuotePage(
                PageType.SCANNER,
                name,
                false/*subscribed*/,
                true/*reordered*/,
                quoteId,
                query,
                (updtOnUserNav));
        page.setLabel(label);
        return page;

    }

    public QuotePage(String watchlist, boolean subscribed) {
        this(watchlist, subscribed, true/*reordered*/);
    }

    public QuotePage(String watchlist, boolean subscribed, boolean reordered) {
        this(watchlist, subscribed, reordered, null/*quoteId*/, null/*query*/, false);
    }

    public QuotePage(String name, boolean subscribed, boolean reordered, String quoteId, String query, boolean isScanner) {
        this(PageType.WATCHLIST, name, subscribed, reordered, quoteId, query, isScanner);
    }

    public void addRowAt(Quote quote, int index) {
        // Valid indexes run from 0 to size inclusive. Example: with 3 rows, index 3 appends
        // normally, while index 5 or -1 also appends but logs an alert.
        if (index <= rows.size() && index >= 0) {
            rows.add(index, quote);
        } else {
            rows.add(quote);
            String msg = String.format(
                    "QuotePage: error during added row's index=%s calculation, list size=%s",
                    index,
                    rows.size());
            AppLog.logAlert(msg);
        }
        invalidateCache();
    }

    public void addRow(Quote quote) {
        rows.add(quote);
        invalidateCache();
    }

    public void removeAllRows() {
        rows.clear();
        invalidateCache();
    }

    public boolean removeRow(final Quote quote) {
        // Rows match on contract spec only, and only the first match is removed.
        int index = indexOfRowMatching(new RowMatcher<Quote>() {

            @Override
            public boolean matches(Quote obj) {
                return AppLog.areEqual(obj.getContractSpec(), quote.getContractSpec());
            }
        });
        if (index != -1) {
            rows.remove(index);
            invalidateCache();
            return true;
        }
        return false;
    }

    /**
     * Returns the first index the matcher accepts, or -1 when none does.
     */
    public int indexOfRowMatching(RowMatcher<Quote> matcher) {
        for (int i = 0; i < rows.size(); i++) {
            if (matcher.matches(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public boolean canAddRow(Quote row) {
        // Below maxRows any row is accepted. At or above it, only a row whose contract spec and
        // key both equal an existing row passes. Example: with 250 rows, a new contract returns
        // false.
        if (rows.size() >= maxRows) {
            for (Quote rw : rows) {
                if (AppLog.areEqual(row.getContractSpec(), rw.getContractSpec())
                        && AppLog.areEqual(row.getKey(), rw.getKey())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private void invalidateCache() {
        upToDate = false;
    }

    public String[] getRowTitles() {
        ChangeTrackingList<Quote> q = getRows();
        // One title per row, in row order.
        String[] rt = new String[q.size()];
        int index = 0;
        for (Quote qqq : q) {
            rt[index++] = qqq.getRowTitle();
        }
        return rt;
    }

    @Override
    public String toString() {
        final Object type = getType();
        // A blank quote id prints as NONE.
        return String.format("QuotePage [ %s name=%s, id=%s]",
                (type == null ? "" : type),
                name, BaseUtils.isNotBlank(quoteId) ? quoteId : "NONE");
    }

    /**
     * Only the quote id and query are refreshed; the name, rows and flags stay as they are.
     */
    public void copyFrom(QuotePagePersistentItem item) {
        this.quoteId = item.getConid();
        this.query = item.getField();
    }
}
