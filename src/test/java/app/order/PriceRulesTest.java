/*
 * Tests PriceRules, which parses the server's order-rules JSON into an order preset, a time in
 * force, size values, flags and a set of invalid field ids, and which can be built into a request
 * and applied to a parent order. Unreadable values fall back to defaults and are recorded without
 * failing the parse.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.PriceRule;

@RunWith(RobolectricTestRunner.class)
public class PriceRulesTest {

    @Test
    public void orderPresetsParsedFromRulesPayload() {
        // The "DV" object keys the order type ("LMT" gives a limit order) with its prices, "SLOD"
        // nests a stop-loss order, "D" holds time in force and sizes, "FG" lists flags and "PN"
        // the product name.
        String payload = "{\"DV\":{\"LMT\":{\"LP\":\"12.5\",\"SP\":\"invalid\",\"SLOD\":{\"STP\":{\"SP\":\"11\"}}}},"
                + "\"D\":{\"TIF\":\"GTC\",\"SIZE\":\"100\",\"CASH_SIZE\":\"empty\",\"DSZ\":\"x\"},\"FG\":[\"BLK\",\"CLS\"],\"PN\":\"Stock\"}";
        PriceRules rules = PriceRules.parse(payload, PriceRule.createDefault());
        OrderPreset preset = rules.getPreset();
        assertEquals(OrderType2.LIMIT, preset.getOrderType());
        assertEquals(12.5, preset.getLimitPrice(), 0);
        // The unparseable "SP" leaves the stop price at PriceRule.MAX_PRICE and adds its field id
        // to the invalid set.
        assertEquals(PriceRule.MAX_PRICE, preset.getStopPrice());
        assertEquals(OrderType2.STOP, preset.getStopLoss().getOrderType());
        assertEquals(11d, preset.getStopLoss().getStopPrice(), 0);
        assertTrue(rules.getInvalidFields().contains(5));
        assertEquals(TimeInForce.GTC, rules.getBaseRule());
        assertEquals(100d, rules.getSizeValue(), 0);
        // The cash size "empty" reads as Double.MAX_VALUE, while the unreadable "x" for DSZ yields
        // null.
        assertEquals(Double.MAX_VALUE, rules.getCashSizeValue(), 0);
        assertNull(rules.getDszValue());
        assertTrue(rules.getBlockFlag() && rules.isCloseFlag());
        assertEquals("Stock", rules.getProductName());
        // Empty text gives no PriceRules at all.
        assertNull(PriceRules.parse("", null));

        // an invalid type and an invalid time in force mark their fields
        PriceRules invalid = PriceRules.parse("{\"DV\":{\"invalid\":{}},\"D\":{\"TIF\":\"invalid\"}}", null);
        assertEquals(OrderType2.NONE, invalid.getPreset().getOrderType());
        assertTrue(invalid.getInvalidFields().containsAll(java.util.Arrays.asList(16, 8, 14, 15)));
        assertEquals(TimeInForce.BLANK, invalid.getBaseRule());
        // a chosen price turns it into a limit order for the day
        PriceRules.applyPrice(invalid, 3.5);
        assertEquals(OrderType2.LIMIT, invalid.getPreset().getOrderType());
        assertEquals(3.5, invalid.getPreset().getLimitPrice(), 0);
        assertEquals(TimeInForce.DAY, invalid.getBaseRule());
    }

    @Test
    public void payloadWithoutSectionsIsParsed() {
        PriceRules noSpecial = new PriceRules("{\"DV\":{\"LMT\":{\"LP\":\"1\"}},\"PN\":\"Stock\"}", null);
        assertEquals(OrderType2.LIMIT, noSpecial.getPreset().getOrderType());
        assertEquals("Stock", noSpecial.getProductName());
        PriceRules noTypes = new PriceRules("{\"D\":{\"TIF\":\"GTC\"}}", null);
        // With no "DV" section there is no preset, yet the "D" section is still read.
        assertNull(noTypes.getPreset());
        assertEquals(TimeInForce.GTC, noTypes.getBaseRule());
    }

    @Test
    public void attachRequestIsReadBackAsBracket() throws Exception {
        // ATTACH_STOP_LOSS with "LMT" at 12.5, "GTC", size 100 and "STP" at 11.0 describe a limit
        // parent carrying a stop-loss child.
        JSONObject request = PriceRules.buildRequest(OrderChangeType.ATTACH_STOP_LOSS, false, 100, null, null, "LMT",
                12.5, null, null, null, null, "GTC", null, null, "STP", 11.0, null);
        // The request from buildRequest is fed back through the constructor, so its JSON has to
        // use the same keys the parser reads.
        PriceRules back = new PriceRules(request.toString(), null);
        assertEquals(OrderType2.LIMIT, back.getPreset().getOrderType());
        assertEquals(12.5, back.getPreset().getLimitPrice(), 0);
        assertEquals(OrderType2.STOP, back.getPreset().getStopLoss().getOrderType());
        assertEquals(11d, back.getPreset().getStopLoss().getStopPrice(), 0);
        assertEquals(TimeInForce.GTC, back.getBaseRule());
        assertEquals(100d, back.getSizeValue(), 0);

        // the attached order's bracket goes to the parent; without one a default is used
        PriceRules parent = new PriceRules("{\"DV\":{\"LMT\":{\"LP\":\"1\"}},\"D\":{}}", null);
        PriceRules.applyAttach(OrderChangeType.ATTACH_STOP_LOSS, parent, back);
        assertEquals(OrderType2.STOP, parent.getPreset().getStopLoss().getOrderType());
        PriceRules.applyAttach(OrderChangeType.ATTACH_PROFIT_TAKER, parent, back);
        assertEquals(OrderType2.LIMIT, parent.getPreset().getProfitTaker().getOrderType());
    }
}
