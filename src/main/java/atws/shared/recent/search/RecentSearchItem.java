package atws.shared.recent.search;

import atws.shared.recent.RecentEntry;

/**
 * A recent symbol search: the query text and when it was searched.
 */
public class RecentSearchItem extends RecentEntry {
    public RecentSearchItem(String query, long date) {
        super(query, date);
    }

    public String getQuery() {
        return getKey();
    }

    @Override
    protected String getKeyColumn() {
        return RecentSearchDatabase.SYMBOL_COLUMN;
    }

    @Override
    protected String getDateColumn() {
        return RecentSearchDatabase.DATE_COLUMN;
    }
}
