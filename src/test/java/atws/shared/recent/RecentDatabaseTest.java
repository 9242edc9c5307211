/*
 * Tests the two recent-item databases: searches are found by key prefix, newest first and without
 * duplicate keys, and visited contracts are trimmed to the newest twelve.
 */
package atws.shared.recent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.shared.recent.search.RecentSearchDatabase;
import atws.shared.recent.search.RecentSearchItem;
import atws.shared.recent.visited.RecentVisitedDatabase;
import atws.shared.recent.visited.RecentVisitedItem;

@RunWith(RobolectricTestRunner.class)
public class RecentDatabaseTest {

    /**
     * Maps entries to their keys, so that order and duplicates can be compared as plain lists.
     */
    private static List<String> keys(List<? extends RecentEntry> entries) {
        List<String> res = new ArrayList<>();
        for (RecentEntry e : entries) {
            res.add(e.getKey());
        }
        return res;
    }

    @Test
    public void searchesAreFoundByPrefixNewestFirstWithoutDuplicates() {
        RecentSearchDatabase db = new RecentSearchDatabase(RuntimeEnvironment.getApplication());
        db.upsert(new RecentSearchItem("IBM", 1000));
        db.upsert(new RecentSearchItem("IBZZ", 2000));
        db.upsert(new RecentSearchItem("AAPL", 3000));
        // IBM is upserted again with time 4000, which replaces its 1000 instead of adding a second
        // row.
        db.upsert(new RecentSearchItem("IBM", 4000));
        // Prefix "IB": IBM at 4000 comes before IBZZ at 2000, and IBM appears once.
        assertEquals(List.of("IBM", "IBZZ"), keys(db.findByPrefix("IB")));
        // An empty prefix matches every key, newest first: IBM 4000, AAPL 3000, IBZZ 2000.
        assertEquals(List.of("IBM", "AAPL", "IBZZ"), keys(db.findByPrefix("")));
        // A prefix that matches nothing gives an empty list.
        assertEquals(0, db.findByPrefix("X").size());
        db.close();
    }

    @Test
    public void visitedContractsAreTrimmedToTheNewest() {
        RecentVisitedDatabase db = new RecentVisitedDatabase(RuntimeEnvironment.getApplication());
        // Fifteen items with times 1000 to 15000, trimmed after each upsert.
        for (int i = 1; i <= 15; i++) {
            db.upsert(new RecentVisitedItem(String.valueOf(i), i * 1000L));
            db.trimToLimit();
        }
        List<String> all = keys(db.getAll());
        // Twelve remain, "15" newest first and "4" last, so "1" to "3" were dropped.
        assertEquals(12, all.size());
        assertEquals("15", all.get(0));
        assertEquals("4", all.get(11));
        db.close();
    }
}
