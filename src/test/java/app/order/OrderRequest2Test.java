package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

@RunWith(RobolectricTestRunner.class)
public class OrderRequest2Test {

    /** The order as the order ticket builds it (OrderEntryDataHolder.buildOrderRequest). */
    private static ContractDetails order(Double qty, Double cashQty) {
        ContractDetails request = new ContractDetails("U123", "265598", Character.valueOf('B'), qty, null, "LMT",
                12.5, null, null, null, null, "GTC", null, null, 77L, null, null, "L1", null,
                Boolean.FALSE, null, null, null, null, false);
        request.setValid(Boolean.TRUE);
        if (cashQty != null) {
            request.setCoupon(cashQty);
        }
        return request;
    }

    @Test
    public void placedOrderCarriesTicketFieldsAndReplyReachesListener() {
        Message2 request = OrderRequest2.fromContract(order(100d, null));
        Message2 sent = request;
        assertEquals("U123", sent.getFieldValue(MessageFields.ACCOUNT.getTag()));
        assertEquals("265598", sent.getFieldValue(MessageFields.CONID.getTag()));
        assertEquals("B", sent.getFieldValue(MessageFields.SIDE.getTag()));
        assertEquals(100d, Double.parseDouble(sent.getFieldValue(MessageFields.SIZE.getTag())), 0);
        assertEquals("LMT", sent.getFieldValue(MessageFields.ORDER_TYPE.getTag()));
        assertEquals(12.5, Double.parseDouble(sent.getFieldValue(MessageFields.LIMIT_PRICE.getTag())), 0);
        assertEquals("GTC", sent.getFieldValue(MessageFields.TIF.getTag()));
        assertEquals("77", sent.getFieldValue(MessageFields.ORDER_ID.getTag()));
        assertNull(sent.getFieldValue(MessageFields.CASH_QUANTITY_VALUE.getTag()));

        // cash quantity: no size, the amount goes as the cash value
        Message2 cash = OrderRequest2.fromContract(order(null, 250d));
        assertNull(cash.getFieldValue(MessageFields.SIZE.getTag()));
        assertEquals(250d, Double.parseDouble(cash.getFieldValue(MessageFields.CASH_QUANTITY_VALUE.getTag())), 0);

        final Object[] got = new Object[1];
        OrderListener listener = new OrderListener() {
            @Override public void onStart() { }
            @Override public void onRequest(OrderRequest2 order) { got[0] = order; }
            @Override public void onOrderInfo(OrderInfo order) { got[0] = order; }
            @Override public void onError(String errorMessage) { got[0] = errorMessage; }
        };
        String S = "\u0001";
        new OrderMessageHandler(listener).onMessage(new MessageProxy("35=d" + S + "6373=77" + S + "6493=B" + S + "6001=U123" + S));
        assertEquals(Long.valueOf(77), ((OrderRequest2) got[0]).getOrderId());
        new OrderMessageHandler(listener).onMessage(new MessageProxy("35=d" + S + "6236=warning" + S + "6142=1" + S + "6548=T1" + S + "6608=V1" + S + "6617=Check" + S));
        assertEquals(java.util.Arrays.asList("Check"), ((OrderInfo) got[0]).getWarnings());
    }
}
