package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class OrderRulesResponseTest {

    private static final String S = "\u0001";

    /** The parts that the order jobs' stand-in doesn't send: a tick table of several steps, a TIF's own options. */
    @Test
    public void tickTableAndTimeInForceOptions() {
        final OrderRulesResponse[] got = new OrderRulesResponse[1];
        new QuoteLoadCallback(new DataListener() {
            @Override public void onSuccess(OrderRulesResponse response) { got[0] = response; }
            @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        }).onMessage(new MessageProxy("35=c" + S + "6379=LIMIT/o;MARKET" + S + "6561=DAY;GTC/o,a,LIMIT" + S
                + "6414=0" + S + "6614=0.01" + S + "6414=1" + S + "6614=0.05" + S + "6414=10" + S + "6614=0.1" + S));
        OrderRulesResponse rules = got[0];
        // the increment of the last threshold not above the price
        assertEquals("0.01", rules.priceIncrementFor(0.5));
        assertEquals("0.05", rules.priceIncrementFor(5));
        assertEquals("0.1", rules.priceIncrementFor(10));
        ExchangeDescriptor gtc = rules.getOrderTypes().get(1);
        assertTrue(gtc.supportsOpenOrders() && gtc.supportsAuction());
        assertFalse(rules.getOrderTypes().get(0).supportsOpenOrders());
        assertEquals(OrderType2.LIMIT, gtc.getOrderTypes().get(0));
    }

    @Test
    public void quantityRules() {
        OrderRulesResponse rules = OrderRulesResponse.createDefault();
        rules.setRequiredMultiple(100);
        assertTrue(rules.isNotMultipleOf(250));
        assertFalse(rules.isNotMultipleOf(300));
        assertFalse(rules.isNotMultipleOf(2.5));
        // fractional quantities need a scale, and must fit it
        assertTrue(rules.hasInvalidPrecision(1.25));
        rules.setPriceScale(2);
        assertFalse(rules.hasInvalidPrecision(1.25));
        assertTrue(rules.hasInvalidPrecision(1.255));
        assertFalse(rules.hasInvalidPrecision(3));
        assertEquals("0.01", rules.formatMinTick());
        // the size shown in lots
        rules.setSizePrecision(100);
        assertEquals(5d, OrderRulesResponse.adjustForSize(500d, rules), 0);
        assertEquals("1", rules.priceIncrementFor(7));
        assertEquals("3", OrderRulesResponse.formatNumber(3.0));
        assertEquals("12345.5", OrderRulesResponse.formatNumber(12345.5));
    }
}
