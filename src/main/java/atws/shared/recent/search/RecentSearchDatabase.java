/*
 * Configures the recent database for symbol searches: its constants name the table, the symbol and
 * date columns and their indexes, and it creates RecentSearchItem entries. With these limits, a
 * trim leaves at most 100 rows, and a prefix lookup returns the 10 newest matches.
 */
package atws.shared.recent.search;

import android.content.Context;

import atws.shared.recent.RecentDatabase;
import atws.shared.recent.RecentEntry;

/**
 * Database of recent symbol searches.
 */
public class RecentSearchDatabase extends RecentDatabase {
    private static final String RECENT_SEARCH_TABLE = "recentSearch";
    /**
     * Name of the database file, distinct from the table name returned below.
     */
    private static final String RECENT_SEARCH_DATABASE_NAME = "atwsRecentSearch";
    private static final String SYMBOL_INDEX_NAME = "symbolIndex";
    private static final String DATE_INDEX_NAME = "dateIndex";
    public static final String SYMBOL_COLUMN = "symbol";
    public static final String DATE_COLUMN = "date";
    /**
     * The upper bound on stored searches holds only after trimToLimit runs.
     */
    private static final int MAX_ENTRIES = 100;
    private static final int QUERY_LIMIT = 10;

    @Override
    protected RecentEntry createEntry(String key, long date) {
        return newEntry(key, date);
    }

    public RecentSearchDatabase(Context context) {
        // Version 1; raising it makes the base onUpgrade drop and recreate the table.
        super(context, RECENT_SEARCH_DATABASE_NAME, 1);
    }

    /**
     * Factory called by createEntry, which subclasses can override to return their own item type.
     */
    protected RecentSearchItem newEntry(String conid, long date) {
        return new RecentSearchItem(conid, date);
    }

    @Override
    protected String getTableName() {
        return RECENT_SEARCH_TABLE;
    }

    @Override
    protected String getKeyIndexName() {
        return SYMBOL_INDEX_NAME;
    }

    @Override
    protected String getDateIndexName() {
        return DATE_INDEX_NAME;
    }

    @Override
    protected String getKeyColumn() {
        return SYMBOL_COLUMN;
    }

    @Override
    protected String getDateColumn() {
        return DATE_COLUMN;
    }

    @Override
    protected int getMaxEntries() {
        return MAX_ENTRIES;
    }

    @Override
    protected int getQueryLimit() {
        return QUERY_LIMIT;
    }
}
