package app.cloud.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.prompt.ContractSpec;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.activity.watchlist.WatchlistXml;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import data.quote.Quote;
import standin.CloudHandlers;

/**
 * The cloud storage that the app keeps the user's watchlists in, over the logged-in session: each request is
 * signed by the server ("N"), the watchlists go up compressed and come back as they were; a file never saved
 * is not found. (Not opened as the login opens it: Control.onLoginCompleted gives CloudStorage.create the user's encoded
 * name, which S3StorageManager logs through StringUtils.encryptString; an encoded name is all letters, so it goes
 * through the hidden key of StringUtils.encodeLetters. Here the storage is made with no user folder.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class CloudStorageTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void watchlistsSavedComeBackAndAFileNeverSavedIsNotFound() throws Exception {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.openFromMenu(0, QuotesActivity.class); // the user's watchlists, as the quotes screen makes them
        List<QuotePagePersistentItem> pages = run.waitFor(() -> UserPersistentStorage.getStore().getQuotePages().isEmpty() ? null
                : UserPersistentStorage.getStore().getQuotePages(), 20);
        pages.get(0).getInstruments().add(new Quote(new ContractSpec(run.server.getState().contract("265598").conidEx())));
        CloudStorage cloud = CloudStorage.create(null, "S3", CloudHandlers.ACCESS_KEY, CloudHandlers.start(run.server.getState()));
        String[] result = new String[1];
        cloud.writeBytes("phone.wlist", WatchlistXml.toXml(new Vector<>(pages)), new CloudStorage.DeleteTask() {
            protected void abort() { result[0] = "saved"; }
            protected void onProgress(int progress) { }
            protected void onError(String message) { result[0] = message; }
        });
        run.waitFor(() -> result[0], 20);
        assertEquals("saved", result[0]);

        assertEquals(names(pages), names(QuotesPageManager.fromBytes(download(cloud, "phone.wlist"))));
        assertNull(download(cloud, "tablet.wlist"));
    }

    /** The file's bytes, or null when the storage has none. */
    private byte[] download(CloudStorage cloud, String file) {
        Object[] result = new Object[1];
        cloud.download(file, new CloudStorage.StorageOperation() {
            protected void onComplete() { result[0] = "not found"; }
            protected void onChunk(byte[] chunk) { result[0] = chunk; }
            protected void onProgress(int progress) { }
            protected void onError(String message) { result[0] = message; }
        });
        run.waitFor(() -> result[0], 20);
        assertTrue(String.valueOf(result[0]), result[0] instanceof byte[] || "not found".equals(result[0]));
        return result[0] instanceof byte[] ? (byte[]) result[0] : null;
    }

    private static List<String> names(List<QuotePagePersistentItem> pages) {
        List<String> names = new ArrayList<>();
        for (QuotePagePersistentItem page : pages) {
            names.add(page.getSymbol() + " " + page.getConids());
        }
        return names;
    }
}
