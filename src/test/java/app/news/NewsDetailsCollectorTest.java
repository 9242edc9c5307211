package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.FileDecoder;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailsCollectorTest {

    private static final String S = "\u0001";

    @Test
    public void newsDetailsArriveInPartsAndAreDeliveredWhenFinal() {
        final NewsDetailsCollector.NewsDetailsProxy[] got = new NewsDetailsCollector.NewsDetailsProxy[1];
        NewsDetailsCollector collector = new NewsDetailsCollector(new NewsDetailsCollector.NewsDetailsCallback() {
            @Override public void onError(String error) { throw new AssertionError(error); }
            @Override public void onDetails(NewsDetailsCollector.NewsDetailsProxy details) { got[0] = details; }
        });
        NewsDetailsAction handler = new NewsDetailsAction.AllFieldsNewsDetailsRequest(collector);
        String part1 = new String(FileDecoder.encode("Hello ".getBytes()));
        String part2 = new String(FileDecoder.encode("world".getBytes()));

        // first part, not final yet
        handler.onMessage(new MessageProxy("35=N" + S + "6338=N1" + S + "6334=0" + S + "6335=" + part1 + S
                + "6337=Big news" + S + "6344=265598/AAPL@NASDAQ/Apple|8314/IBM@NEWS" + S));
        assertNull(got[0]);
        assertFalse(collector.isPdf());

        handler.onMessage(new MessageProxy("35=N" + S + "6334=6" + S + "6335=" + part2 + S + "6341=BRF" + S));
        NewsDetailsCollector.NewsDetailsProxy details = got[0];
        assertTrue(collector.isPdf());
        assertTrue(details.isPdfContent());
        assertEquals("N1", details.getNewsId());
        assertEquals("Big news", details.getHeadline());
        assertEquals("BRF", details.getProvider());
        assertEquals("Hello world", details.getContentText());
        assertEquals(2, details.getTickers().size());
        assertEquals("AAPL", details.getTickers().get(0).getUnderlying());
        assertEquals("Apple", details.getTickers().get(0).getCompanyName());
        assertTrue(details.getTickers().get(1).isNews());
    }
}
