package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import app.core.ObjectList;
import messages.MessageProxy;
import messages.fields.MessageFields;

/** The live orders' updates as the server may send them (LiveOrdersJobTest gets whole rows): a partial row, a bare id. */
@RunWith(RobolectricTestRunner.class)
public class LiveOrdersSubscriptionTest {

    private static final String S = "\u0001";

    @Test
    public void aPartialUpdateKeepsTheStoredFieldsAndABareIdRemovesTheOrder() {
        LiveOrdersSubscription orders = new LiveOrdersSubscription("U1");
        orders.subscribe(new Account("U1", null), null, true, null, -1L, null, new StatusListener() {
            @Override public void onStatus(ObjectList keys, boolean done) { }
            @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        }, "r1");
        LightOrdersCommand handler = new LightOrdersCommand(orders, "U1");
        handler.onMessage(new MessageProxy("35=l" + S + "6206=7" + S
                + "6373=11" + S + "6540=AAPL" + S + "6376=Submitted" + S + "6103=265598@SMART" + S
                + "6373=12" + S + "6540=IBM" + S + "6376=PreSubmitted" + S + "6103=8314@SMART" + S));

        handler.onMessage(new MessageProxy("35=l" + S + "6373=11" + S + "6376=Filled" + S));
        ContractSummary first = (ContractSummary) orders.getOrderById(11L);
        assertEquals("Filled", MessageFields.ORDER_STATUS.read(first.getMessage()));
        assertEquals("AAPL", MessageFields.SYMBOL.read(first.getMessage()));

        handler.onMessage(new MessageProxy("35=l" + S + "6373=12" + S));
        assertNull(orders.getOrderById(12L));
        assertEquals(1, orders.getOrderMap().size());
    }

    @Test
    public void aFirstSingleUpdateWithoutSnapshotIsKept() {
        LiveOrdersSubscription orders = new LiveOrdersSubscription("U1");
        orders.subscribe(new Account("U1", null), null, true, null, -1L, null, new StatusListener() {
            @Override public void onStatus(ObjectList keys, boolean done) { }
            @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        }, "r1");
        LightOrdersCommand handler = new LightOrdersCommand(orders, "U1");
        handler.onMessage(new MessageProxy("35=l" + S
                + "6373=11" + S + "6540=AAPL" + S + "6376=Submitted" + S + "6103=265598@SMART" + S));

        ContractSummary first = (ContractSummary) orders.getOrderById(11L);
        assertNotNull(first);
        assertEquals("AAPL", MessageFields.SYMBOL.read(first.getMessage()));
    }
}
