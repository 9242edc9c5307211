package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import app.core.ObjectList;
import messages.MessageProxy;
import messages.fields.MessageFields;

@RunWith(RobolectricTestRunner.class)
public class LiveOrdersSubscriptionTest {

    private static final String S = "\u0001";

    @Test
    public void liveOrdersSnapshotThenUpdateAndRemoval() {
        final Object[] status = new Object[2];
        LiveOrdersSubscription orders = new LiveOrdersSubscription("U1");
        orders.subscribe(new Account("U1", null), null, true, null, -1L, null, new StatusListener() {
            @Override public void onStatus(ObjectList keys, boolean done) { status[0] = keys; status[1] = done; }
            @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        }, "r1");
        // the reply reaches the subscription through the handler it registers for the account
        LightOrdersCommand handler = new LightOrdersCommand(orders, "U1");

        handler.onMessage(new MessageProxy("35=l" + S + "6206=7" + S
                + "6373=11" + S + "6540=AAPL" + S + "6376=Submitted" + S + "6103=265598@SMART" + S
                + "6373=12" + S + "6540=IBM" + S + "6376=PreSubmitted" + S + "6103=8314@SMART" + S));
        assertEquals(2, ((ObjectList) status[0]).size());
        assertEquals(Boolean.TRUE, status[1]);
        assertEquals(2, orders.getOrderMap().size());

        // an update carries only what changed; the rest is kept from the stored row
        handler.onMessage(new MessageProxy("35=l" + S + "6373=11" + S + "6376=Filled" + S));
        assertEquals(Boolean.FALSE, status[1]);
        assertEquals(2, orders.getOrderMap().size());
        ContractSummary first = (ContractSummary) orders.getOrderById(11L);
        assertEquals("Filled", MessageFields.ORDER_STATUS.read(first.getMessage()));
        assertEquals("AAPL", MessageFields.SYMBOL.read(first.getMessage()));

        // an order id alone removes the order
        handler.onMessage(new MessageProxy("35=l" + S + "6373=12" + S));
        assertNull(orders.getOrderById(12L));
        assertEquals(1, orders.getOrderMap().size());
    }
}
