package atws.activity.quotes.edit;

import app.table.RowBase;

import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.persistent.QuotePagePersistentItem;

/**
 * A watchlist in the list of watchlists being edited; a checked one is deleted on save.
 */
public class WatchlistEditRow extends RowBase implements ScannerRow {

    private final QuotePagePersistentItem m_watchlist;

    public WatchlistEditRow(QuotePagePersistentItem watchlist, boolean checked) {
        m_watchlist = watchlist;
        setSelected(checked);
    }

    public QuotePagePersistentItem getWatchlist() {
        return m_watchlist;
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isCheckable() {
        return true;
    }

    /**
     * @return the watchlist's name, or an empty label when the row wraps no watchlist
     */
    @Override
    public String getLabel3() {
        return m_watchlist != null ? m_watchlist.getSymbol() : "";
    }
}
