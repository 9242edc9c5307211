package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivity;
import com.connection.connect.ConnectionParams;
import fields.FieldIds;
import fields.FieldSet;
import messages.Message2;
import messages.fields.MessageFields;

/** The quotes job: the server's market data message reaches the records that the app subscribed, and their sources hear of it. */
@RunWith(RobolectricTestRunner.class)
public class MarketDataTest {

    private final Control control = Control.getInstance();

    @After
    public void tearDown() {
        control.disconnect("test end", false);
    }

    @Test
    public void quoteUpdateReachesSubscribedAndSnapshotRecords() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        control.setListener(null);
        control.connect(new ConnectionParams("test", "localhost", 1, false, false));

        CountDownLatch updated = new CountDownLatch(2);
        control.requestMarketData("265598", new RequestSource() {
            @Override public FieldSet getRequest() { return new FieldSet(FieldIds.MARKET_PRICE); }
            @Override public void onEvent(ContractRecord r) { if ("12.5".equals(r.getMarketPrice())) updated.countDown(); }
        }, MktDataAvailability.PRIMARY);
        control.subscribe("8314", r -> { if ("7.25".equals(r.getMarketPrice())) updated.countDown(); });
        ContractRecord quote = control.findContract("265598");
        ContractRecord snapshot = control.getContractSnapshotHolder().openSession("8314");

        // one market data message ("i") carries the updates of both server ids
        Message2 update = new Message2("i");
        update.addField(MessageFields.SERVER_ID.create(quote.getServerId()));
        update.addField(MessageFields.MARKET_PRICE.create("12.5"));
        update.addField(MessageFields.SERVER_ID.create(snapshot.getServerId()));
        update.addField(MessageFields.MARKET_PRICE.create("7.25"));
        byte[] bytes = update.getPayload().getBytes();
        control.getMessageBuffer().append(bytes, bytes.length);

        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertEquals("12.5", quote.getMarketPrice());
        assertEquals("7.25", snapshot.getMarketPrice());
    }
}
