/*
 * Checks that each PriceRule from fromSettings parses typed text and formats values back the same
 * way, for decimal places, eighths, and thirty-seconds with a half-tick digit.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices typed in order entry are read and shown by the contract's price rule from the server. */
@RunWith(RobolectricTestRunner.class)
public class PriceRuleTest {

    @Test
    public void decimalFractionAndTickRules() {
        // With "4", formatting pads to four places, so 1.23 prints as "1.2300", and text that
        // isn't a number parses to null.
        PriceRule decimals = PriceRule.fromSettings(1, "4");
        assertEquals(1.2345, decimals.parsePrice("1.2345").getValue(), 1e-9);
        assertEquals("1.2300", decimals.toFormattedPrice(1.23).toString());
        assertNull(decimals.parsePrice("abc"));

        PriceRule eighths = PriceRule.fromSettings(2, "8");
        assertEquals(12.625, eighths.parsePrice("12 5/8").getValue(), 1e-9);
        assertEquals(-12.625, eighths.parsePrice("-12 5/8").getValue(), 1e-9);
        assertEquals("12 5/8", eighths.toFormattedPrice(12.625).toString());

        // "101'165" is 101 plus 16.5 thirty-seconds: 16.5 / 32 = 0.515625, giving 101.515625.
        PriceRule ticks = PriceRule.fromSettings(4, "2,32");
        assertEquals(101.515625, ticks.parsePrice("101'165").getValue(), 1e-9);
        assertEquals("101'165", ticks.toFormattedPrice(101.515625).toString());
    }
}
