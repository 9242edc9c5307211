package atws.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.shared.R;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void pricesAreColouredBySign() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        int negative = UiUtils.resolveThemeColor(context, R.attr.negative);
        int positive = UiUtils.resolveThemeColor(context, R.attr.positive);
        int plain = UiUtils.resolveThemeColor(context, R.attr.primary_text);
        assertNotEquals(negative, positive);
        assertNotEquals(plain, positive);
        assertEquals(negative, UiUtils.getPriceColor("-1.25", context));
        assertEquals(negative, UiUtils.getPriceColor("(3.50)", context));
        assertEquals(positive, UiUtils.getPriceColor("+2.1%", context));
        assertEquals(positive, UiUtils.getPriceColor("1,234.5", context));
        assertEquals(plain, UiUtils.getPriceColor("0.00", context));
        assertEquals(plain, UiUtils.getPriceColor("N/A", context));
        assertEquals(plain, UiUtils.getPriceColor("", context));
        assertEquals(UiUtils.resolveThemeColor(context, R.attr.frozen_fg), UiUtils.getPriceColorForUpdate("RZ", "-1", context));
        assertEquals(negative, UiUtils.getPriceColorForUpdate("R", "-1", context));
    }

    @Test
    public void numbersAndQuoteStatesAreReadFromTheirText() {
        assertEquals(1234.5, UiUtils.parseDoubleOrZero(" 1,234.50 "), 0);
        assertEquals(0, UiUtils.parseDoubleOrZero("abc"), 0);
        assertEquals(0, UiUtils.parseDoubleOrZero(null), 0);
        assertTrue(UiUtils.isNegative(" (2)"));

        assertEquals(0, UiUtils.getQuoteStatusCode(null, null, true));
        assertEquals(0, UiUtils.getQuoteStatusCode(null, "R", true));
        assertEquals(1, UiUtils.getQuoteStatusCode(null, "D", true));
        assertEquals(6, UiUtils.getQuoteStatusCode(null, "S", true));
        assertEquals(7, UiUtils.getQuoteStatusCode(null, "N", true));
        assertEquals(8, UiUtils.getQuoteStatusCode(null, "RZ", true));
        assertEquals("\u25C61.5", UiUtils.markWithDiamond(1, "1.5"));
        assertEquals("1.5", UiUtils.markWithDiamond(0, "1.5"));
        assertEquals("Delayed", UiUtils.getMarketDataLabel(1, false));
        assertEquals("F", UiUtils.getMarketDataLabel(6, true));
        assertEquals("Snapshot", UiUtils.getMarketDataLabel(8, false));
        assertEquals("", UiUtils.getMarketDataLabel(0, false));

        assertEquals(UiUtils.BalanceSide.DEBIT, UiUtils.getBalanceSide('B', 2.0));
        assertEquals(UiUtils.BalanceSide.CREDIT, UiUtils.getBalanceSide('S', 2.0));
        assertEquals(UiUtils.BalanceSide.CREDIT, UiUtils.getBalanceSide('B', -2.0));
        assertEquals(UiUtils.BalanceSide.NONE, UiUtils.getBalanceSide('B', null));
    }
}
