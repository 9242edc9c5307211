package app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class OrderUpdateForwarderTest {

    private static final String S = "\u0001";

    @Test
    public void tradesReplySplitIntoOneOrderPerExecution() {
        final OrderUpdate[] got = new OrderUpdate[1];
        OrderUpdateForwarder forwarder = new OrderUpdateForwarder(new OrderCallback() {
            @Override public void onOrderUpdate(OrderUpdate update) { got[0] = update; }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        forwarder.onMessage(new MessageProxy("35=j" + S
                + "6159=E1" + S + "6540=AAPL" + S + "6493=B" + S + "6409=150.25" + S + "6088=1.5" + S + "6098=265598@ZERO" + S
                + "6159=E2" + S + "6540=IBM" + S + "6493=S" + S + "6409=120" + S + "6152=NYSE" + S + "6623=1" + S));
        List<Order> trades = got[0].getOrders();
        assertFalse(got[0].isRejected());
        assertEquals(2, trades.size());
        Order first = trades.get(0);
        assertEquals("E1", first.getExecutionId());
        assertEquals("AAPL", first.getSymbol());
        assertEquals(Character.valueOf('B'), first.getSide());
        assertEquals("150.25", first.getPrice());
        assertEquals(1.5, first.getCommission(), 0);
        // the route of conid_ex decides, else the flag
        assertTrue(first.isZeroValue());
        assertEquals("IBM", trades.get(1).getSymbol());
        assertTrue(trades.get(1).isZeroValue());

        // a rejected update restarts the list
        forwarder.onMessage(new MessageProxy("35=j" + S + "6440=1" + S + "6159=E3" + S + "6540=MSFT" + S));
        assertTrue(got[0].isRejected());
        assertEquals(1, got[0].getOrders().size());
    }
}
