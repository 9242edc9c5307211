/*
 * Tests that UserPersistentStorage keeps separate state for each user name. It checks alice's
 * new-user flag, her order-entry mode and a watchlist page saved off the calling thread. It then
 * checks that bob sees none of it, and that a later init for alice builds a new instance holding
 * the saved values.
 */
package atws.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prompt.ContractSpec;
import atws.shared.activity.quotes.PageType;
import app.core.ChangeTrackingList;
import data.quote.Quote;

@RunWith(RobolectricTestRunner.class)
public class UserPersistentStorageTest {

    @Test
    public void watchlistsAreSavedPerUserAndReadAtNextLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // init picks the user whose storage getInstance returns until the next init.
        UserPersistentStorage.init("alice", context);
        UserPersistentStorage alice = UserPersistentStorage.getInstance();
        // A first init for a name reports a new user with simplified order entry on; both are
        // turned off next, so the re-read below can show that they were stored.
        assertTrue(alice.isNewUser());
        assertTrue(alice.isSimplifiedOrderEntryMode());
        alice.clearNewUser();
        alice.setSimplifiedOrderEntryMode(false);

        // The page is built with an empty symbol; when read back, the page's symbol is the title
        // set here.
        QuotePagePersistentItem item = new QuotePagePersistentItem("");
        item.setTitle("Tech");
        item.setPinned(true);
        item.setHidden(false);
        item.setReadOnly(false);
        item.setType(PageType.WATCHLIST);
        // Two quotes, with conids 8314 and 265598, form the page's instruments.
        ChangeTrackingList<Quote> quotes = new ChangeTrackingList<>();
        quotes.add(new Quote(new ContractSpec(8314, "IBM")));
        quotes.add(new Quote(new ContractSpec(265598, "AAPL")));
        item.setInstruments(quotes);
        item.clearChanges();
        CountDownLatch saved = new CountDownLatch(1);
        // The save completes asynchronously; its callback counts the latch down, and the test
        // waits up to 10 seconds for it.
        alice.saveQuotePages(List.of(item), saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        // another user sees none of it
        UserPersistentStorage.init("bob", context);
        // Bob's storage has no pages and he is a new user, so nothing was shared across names.
        assertEquals(0, UserPersistentStorage.getInstance().getQuotePages().size());
        assertTrue(UserPersistentStorage.getInstance().isNewUser());

        UserPersistentStorage.init("alice", context);
        UserPersistentStorage again = UserPersistentStorage.getInstance();
        // A new instance for alice, so the values checked below were read back from storage.
        assertNotSame(alice, again);
        assertFalse(again.isNewUser());
        assertFalse(again.isSimplifiedOrderEntryMode());
        List<QuotePagePersistentItem> pages = again.getQuotePages();
        // The saved page comes back as the only page, with its title.
        assertEquals(1, pages.size());
        assertEquals("Tech", pages.get(0).getSymbol());
    }
}
