/*
 * Configures the recent database for visited items keyed by conidex, creating RecentVisitedItem
 * entries. The trim maximum and the query limit are both 12, so after trimming, getAll returns
 * every stored row, newest first.
 */
package atws.shared.recent.visited;

import android.content.Context;

import atws.shared.recent.RecentDatabase;
import atws.shared.recent.RecentEntry;

import java.util.ArrayList;

/**
 * RecentVisitedItem database class.
 */
public class RecentVisitedDatabase extends RecentDatabase {
    private static final String RECENT_VISITED_TABLE = "recentVisited";
    private static final String RECENT_VISITED_DATABASE_NAME = "atwsRecentVisited";
    private static final String CONIDEX_INDEX_NAME = "conidexIndex";
    private static final String DATE_INDEX_NAME = "dateIndex";
    public static final String CONIDEX_COLUMN = "conidex";
    public static final String DATE_COLUMN = "date";
    /**
     * Equal to the query limit below; a smaller query limit would make getAll return only part of
     * the kept rows.
     */
    private static final int MAX_ENTRIES = 12;
    private static final int QUERY_LIMIT = 12;

    @Override
    protected RecentEntry createEntry(String key, long date) {
        return newEntry(key, date);
    }

    public RecentVisitedDatabase(Context context) {
        // Version 1; raising it makes the base onUpgrade drop and recreate the table.
        super(context, RECENT_VISITED_DATABASE_NAME, 1);
    }

    protected RecentVisitedItem newEntry(String key, long date) {
        return new RecentVisitedItem(key, date);
    }

    public ArrayList<RecentVisitedItem> getAll() {
        // An empty prefix becomes the pattern %, which matches every row because keys are NOT
        // NULL; the result is capped at the 12-row query limit.
        return findByPrefix("");
    }

    @Override
    protected String getTableName() {
        return RECENT_VISITED_TABLE;
    }

    @Override
    protected String getKeyIndexName() {
        return CONIDEX_INDEX_NAME;
    }

    @Override
    protected String getDateIndexName() {
        return DATE_INDEX_NAME;
    }

    @Override
    protected String getKeyColumn() {
        return CONIDEX_COLUMN;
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
