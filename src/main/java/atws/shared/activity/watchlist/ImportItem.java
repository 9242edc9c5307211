package atws.shared.activity.watchlist;

import atws.shared.persistent.QuotePagePersistentItem;

/**
 * A watchlist offered for import. A locked one would change nothing and stays as it is. The rows
 * from start to end are the ones beyond the page limit that the import drops.
 */
public class ImportItem extends CheckList.CheckItem<QuotePagePersistentItem> {

    private Integer m_start;
    private Integer m_end;

    public ImportItem(QuotePagePersistentItem watchlist, boolean checked, boolean locked) {
        super(watchlist, checked, locked);
    }

    public QuotePagePersistentItem getWatchlist() {
        return getValue();
    }

    public boolean isLocked() {
        return isReadOnly();
    }

    /**
     * A locked watchlist is already in step with the import.
     */
    public boolean isSynced() {
        return isReadOnly();
    }

    public void setStart(int start) {
        m_start = start;
    }

    public void setEnd(int end) {
        m_end = end;
    }

    /**
     * @return the number of rows that are dropped, or null when all fit
     */
    public Integer getCount() {
        return m_start != null && m_end != null ? m_end - m_start : null;
    }

    /**
     * @return the number of rows that are kept
     */
    public Integer getLimit() {
        return m_start;
    }
}
