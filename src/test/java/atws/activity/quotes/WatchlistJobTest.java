package atws.activity.quotes;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;
import app.control.RequestSource;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import fields.FieldIds;
import fields.FieldSet;

/** Market data from the server stand-in: a subscribed record gets the prices of the contract it names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class WatchlistJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** A record subscribed for the contract gets the stand-in's data for it; unsubscribed, the stand-in drops it. */
    @Test
    public void subscribedRecordGetsPricesAndUnsubscribes() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        RequestSource source = new RequestSource() {
            @Override
            public FieldSet getRequest() {
                return new FieldSet(FieldIds.LAST_PRICE, FieldIds.BID, FieldIds.ASK);
            }
        };
        Control.getInstance().requestMarketData("265598@SMART", source, MktDataAvailability.REALTIME);
        ContractRecord record = Control.getInstance().findContract("265598@SMART");
        run.waitFor(() -> "190.25".equals(record.getFieldValue(FieldIds.LAST_PRICE)), 15);
        assertEquals("STK", record.getSecType());
        assertEquals("190.20", record.getFieldValue(FieldIds.BID));
        assertEquals("190.30", record.getFieldValue(FieldIds.ASK));
        java.util.List<?> subscribed = (java.util.List<?>) run.server.getSessions().get(0).getValue("md.subscribed");
        assertEquals(java.util.Collections.singletonList(record.getServerId()), subscribed);
        record.removeList(source); // as the quotes screen unsubscribes its rows
        Control.getInstance().updateSubscriptions(java.util.Collections.singletonList(record));
        run.waitFor(() -> subscribed.isEmpty(), 15);
    }
}
