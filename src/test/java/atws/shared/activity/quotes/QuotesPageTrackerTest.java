package atws.shared.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.prompt.ContractSpec;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.shared.app.WorkerThread;
import data.quote.Quote;

@RunWith(RobolectricTestRunner.class)
public class QuotesPageTrackerTest {

    @Before
    public void startApp() {
        // the app's start: the launcher makes the client, the startup screen the platform
        if (ClientManager.getInstance() != null) {
            return;
        }
        Intent startup = Shadows.shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class, startup).setup();
    }

    // the store writes on the worker thread, which runs its queue in order
    private static void saved() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        WorkerThread.getInstance().submit(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void watchlistPagesAreSavedAndLoadedBack() throws Exception {
        QuotesPageTracker tracker = new QuotesPageTracker();
        int before = tracker.getPageCount();
        assertTrue(before >= 1);
        assertTrue(tracker.addNamedPage("Tech"));
        int tech = tracker.findPageIndexByName("Tech");
        QuotePage page = tracker.setCurrentPage(tech);
        Quote ibm = new Quote(new ContractSpec("8314"));
        QuotesPageTracker.addQuoteToPage(page, ibm);
        QuotesPageTracker.addQuoteToPage(page, new Quote(new ContractSpec("265598")));
        tracker.saveIfChanged();
        saved();

        QuotesPageTracker loaded = new QuotesPageTracker();
        assertEquals(before + 1, loaded.getPageCount());
        assertEquals(tech, loaded.getCurrentIndex());
        QuotePage back = loaded.getCurrentPage();
        assertEquals("Tech", back.getName());
        assertEquals(2, back.getRows().size());
        assertTrue(QuotesPageTracker.pageContainsQuote(back, ibm));

        assertTrue(QuotesPageTracker.removeQuoteFromPage(back, ibm));
        loaded.renameCurrentPage("Tech 2");
        saved();
        QuotesPageTracker again = new QuotesPageTracker();
        assertEquals("Tech 2", again.getCurrentPage().getName());
        assertEquals(1, again.getCurrentPage().getRows().size());
        assertFalse(QuotesPageTracker.pageContainsQuote(again.getCurrentPage(), ibm));
    }

    @Test
    public void contractGoesToAPageWithRoom() {
        QuotesPageTracker tracker = new QuotesPageTracker();
        tracker.addNamedPage("Full");
        QuotePage full = tracker.setCurrentPage(tracker.findPageIndexByName("Full"));
        for (int i = 0; i < QuotePage.maxRows; i++) {
            QuotesPageTracker.addQuoteToPage(full, new Quote(new ContractSpec(Integer.toString(1000 + i))));
        }
        // a contract already on the full page still fits there; a new one needs another page
        assertEquals(tracker.getCurrentIndex(), tracker.findQuoteIndex(new Quote(new ContractSpec("1000"))));
        assertEquals(-1, tracker.findQuoteIndex(new Quote(new ContractSpec("5"))));
        tracker.addNamedPage("Next");
        assertEquals(tracker.findPageIndexByName("Next"), tracker.findQuoteIndex(new Quote(new ContractSpec("5"))));
    }
}
