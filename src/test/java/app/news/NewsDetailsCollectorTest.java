package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.FileDecoder;
import messages.MessageProxy;

/** An article in parts (NewsJobTest's stand-in sends one): it is delivered, whole, with the final part. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailsCollectorTest {

    private static final String S = "\u0001";

    @Test
    public void anArticleInPartsIsDeliveredWithTheFinalPart() {
        final NewsDetailsCollector.NewsDetailsProxy[] got = new NewsDetailsCollector.NewsDetailsProxy[1];
        NewsDetailsCollector collector = new NewsDetailsCollector(new NewsDetailsCollector.NewsDetailsCallback() {
            @Override public void onError(String error) { throw new AssertionError(error); }
            @Override public void onDetails(NewsDetailsCollector.NewsDetailsProxy details) { got[0] = details; }
        });
        NewsDetailsAction handler = new NewsDetailsAction.AllFieldsNewsDetailsRequest(collector);
        handler.onMessage(new MessageProxy("35=N" + S + "6338=N1" + S + "6334=0" + S + "6335=" + new String(FileDecoder.encode("Hello ".getBytes()))
                + S + "6344=265598/AAPL@NASDAQ/Apple|8314/IBM@NEWS" + S));
        assertNull(got[0]);

        handler.onMessage(new MessageProxy("35=N" + S + "6334=6" + S + "6335=" + new String(FileDecoder.encode("world".getBytes())) + S));
        assertEquals("Hello world", got[0].getContentText());
        assertTrue(got[0].isPdfContent());
        assertEquals("N1", got[0].getNewsId());
        assertEquals(2, got[0].getTickers().size());
    }
}
