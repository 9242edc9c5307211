/*
 * Exercises QuotesPageManager's watchlist export and parsing, its two import steps, and
 * QuotesPageTracker's choice of page for a new contract. Pages are built as
 * QuotePagePersistentItem from a name and contract ids and compared by their quote keys. classify
 * sorts incoming pages into updates of existing names and additions. merge joins the local pages
 * with chosen updates and additions under APPEND or OVERWRITE. The warnings list grows by one when
 * a page is cut at QuotePage.maxRows and by one when a page is skipped at
 * QuotesPageTracker.MAX_PAGES.
 */
package atws.shared.activity.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;

import app.prompt.ContractSpec;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.localization.AppResources;
import atws.shared.persistent.QuotePagePersistentItem;
import data.quote.Quote;

@RunWith(RobolectricTestRunner.class)
public class QuotesPageManagerTest {

    /**
     * Runs before each test but skips the start when a ClientManager already exists, so the app is
     * started once per run.
     */
    @Before
    public void startApp() {
        // the app's start: the launcher makes the client, the startup screen the platform
        if (ClientManager.getInstance() != null) {
            return;
        }
        // The launcher's first setup gives the intent it would start next; that intent is handed
        // to StartupActivity after the launcher is built a second time.
        Intent startup = Shadows.shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class, startup).setup();
    }

    private static QuotePagePersistentItem page(String name, String... conids) {
        QuotePage p = new QuotePage(name, false, false);
        for (String c : conids) {
            p.addRow(new Quote(new ContractSpec(c)));
        }
        return new QuotePagePersistentItem(p);
    }

    private static List<String> keys(QuotePagePersistentItem p) {
        List<String> out = new ArrayList<String>();
        for (Quote q : p.getInstruments()) {
            out.add(q.getKey());
        }
        return out;
    }

    @Test
    public void exportedWatchlistsReadBack() throws Exception {
        // The "Empty" page has no rows and does not come back: only "Tech" is read back, with its
        // two ids in order.
        Vector<QuotePagePersistentItem> pages = new Vector<QuotePagePersistentItem>(Arrays.asList(page("Tech", "265598", "272093"), page("Empty")));
        Vector<QuotePagePersistentItem> back = QuotesPageManager.parseWatchlists(WatchlistXml.toXml(pages));
        assertEquals(1, back.size());
        assertEquals("Tech", back.get(0).getSymbol());
        assertEquals(Arrays.asList("265598", "272093"), keys(back.get(0)));

        // Pages are split by ";" and ids by ","; the leading character is not part of the name:
        // "xUS,8314,9599" gives page US with two ids, and "yEU" gives a hidden page.
        Vector<QuotePagePersistentItem> predefined = QuotesPageManager.parseWatchlistString("xUS,8314,9599;yEU");
        assertEquals(2, predefined.size());
        assertEquals("US", predefined.get(0).getSymbol());
        assertEquals(Arrays.asList("8314", "9599"), keys(predefined.get(0)));
        assertTrue(predefined.get(1).isHidden());
    }

    @Test
    public void importClassifiesAndMergesPages() {
        List<QuotePagePersistentItem> local = Arrays.asList(page("A", "1", "2"), page("B", "3"));
        List<QuotePagePersistentItem> remote = Arrays.asList(page("A", "1", "2"), page("B", "3", "4"), page("C", "5"));

        List<ImportItem> update = new ArrayList<ImportItem>();
        List<ImportItem> add = new ArrayList<ImportItem>();
        // Local A equals remote A and comes out locked; B differs (remote adds 4) and is unlocked;
        // C has no local page, so it goes to add with a null count.
        QuotesPageManager.classify(AppResources.StringIds.APPEND, local, remote, update, add);
        assertEquals(2, update.size());
        assertTrue(update.get(0).isLocked());
        assertFalse(update.get(1).isLocked());
        assertEquals(1, add.size());
        assertEquals("C", add.get(0).getWatchlist().getSymbol());
        assertNull(add.get(0).getCount());

        update.clear();
        add.clear();
        // OVERWRITE locks and unlocks the same pages as APPEND.
        QuotesPageManager.classify(AppResources.StringIds.OVERWRITE, local, remote, update, add);
        assertTrue(update.get(0).isLocked());
        assertFalse(update.get(1).isLocked());

        List<String> warnings = new ArrayList<String>();
        // Under APPEND, B's update 4,3 adds only 4 after the local 3; the A among the additions
        // adds no fourth page and leaves A as 1,2; C is added last.
        Vector<QuotePagePersistentItem> merged = QuotesPageManager.merge(local,
                new Vector<QuotePagePersistentItem>(Arrays.asList(page("B", "4", "3"))),
                new Vector<QuotePagePersistentItem>(Arrays.asList(page("C", "5"), page("A", "9"))),
                AppResources.StringIds.APPEND, warnings);
        assertEquals(3, merged.size());
        assertEquals("A", merged.get(0).getSymbol());
        assertEquals(Arrays.asList("1", "2"), keys(merged.get(0)));
        assertEquals(Arrays.asList("3", "4"), keys(merged.get(1)));
        assertEquals("C", merged.get(2).getSymbol());
        assertTrue(warnings.isEmpty());

        // Under OVERWRITE, B takes the update's rows in the update's order, 4 then 3.
        merged = QuotesPageManager.merge(local,
                new Vector<QuotePagePersistentItem>(Arrays.asList(page("B", "4", "3"))),
                new Vector<QuotePagePersistentItem>(), AppResources.StringIds.OVERWRITE, warnings);
        assertEquals(Arrays.asList("4", "3"), keys(merged.get(1)));
    }

    @Test
    public void importPastTheRowLimitIsTruncatedAndReported() {
        // One page of max + 20 ids, numbered from 1000.
        int max = QuotePage.maxRows;
        String[] many = new String[max + 20];
        for (int i = 0; i < many.length; i++) {
            many[i] = (1000 + i) + "";
        }
        List<ImportItem> update = new ArrayList<ImportItem>();
        List<ImportItem> add = new ArrayList<ImportItem>();
        // For a page over the limit, classify reports the limit and how many rows are past it: 20.
        QuotesPageManager.classify(AppResources.StringIds.APPEND, new ArrayList<QuotePagePersistentItem>(), Arrays.asList(page("Big", many)), update, add);
        assertEquals(Integer.valueOf(max), add.get(0).getLimit());
        assertEquals(Integer.valueOf(20), add.get(0).getCount());

        List<String> warnings = new ArrayList<String>();
        // merge keeps the first max rows and adds one warning.
        Vector<QuotePagePersistentItem> merged = QuotesPageManager.merge(new ArrayList<QuotePagePersistentItem>(),
                new Vector<QuotePagePersistentItem>(), new Vector<QuotePagePersistentItem>(Arrays.asList(page("Big", many))),
                AppResources.StringIds.APPEND, warnings);
        assertEquals(max, merged.get(0).getInstruments().size());
        assertEquals(1, warnings.size());

        // past the page limit an imported page is skipped and reported
        List<QuotePagePersistentItem> full = new ArrayList<QuotePagePersistentItem>();
        // The local pages already fill MAX_PAGES, so "New" is not added and a second warning
        // follows.
        for (int i = 0; i < QuotesPageTracker.MAX_PAGES; i++) {
            full.add(page("P" + i, "1"));
        }
        merged = QuotesPageManager.merge(full, new Vector<QuotePagePersistentItem>(),
                new Vector<QuotePagePersistentItem>(Arrays.asList(page("New", "2"))), AppResources.StringIds.APPEND, warnings);
        assertEquals(QuotesPageTracker.MAX_PAGES, merged.size());
        assertEquals(2, warnings.size());
    }

    @Test
    public void contractGoesToAPageWithRoom() {
        QuotesPageTracker tracker = new QuotesPageTracker();
        tracker.addNamedPage("Full");
        QuotePage full = tracker.setCurrentPage(tracker.findPageIndexByName("Full"));
        // Fills "Full" to maxRows with ids from 1000 up.
        for (int i = 0; i < QuotePage.maxRows; i++) {
            QuotesPageTracker.addQuoteToPage(full, new Quote(new ContractSpec(Integer.toString(1000 + i))));
        }
        // a contract already on the full page still fits there; a new one needs another page
        assertEquals(tracker.getCurrentIndex(), tracker.findQuoteIndex(new Quote(new ContractSpec("1000"))));
        // -1 means no page can take the new contract.
        assertEquals(-1, tracker.findQuoteIndex(new Quote(new ContractSpec("5"))));
        tracker.addNamedPage("Next");
        // Once "Next" exists it is the page with room for the new contract.
        assertEquals(tracker.findPageIndexByName("Next"), tracker.findQuoteIndex(new Quote(new ContractSpec("5"))));
    }
}
