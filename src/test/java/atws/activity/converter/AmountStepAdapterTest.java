/*
 * Builds an AmountStepAdapter with 10 and 105.0 and checks its rows: 105 on top, then 100 down to
 * 10 in steps of ten. An on-grid value maps to its row; an off-grid one in range gets a new row
 * inserted in order; values out of range or not numeric give -1.
 */
package atws.activity.converter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmountStepAdapterTest {

    @Test
    public void amountsStepDownFromTheTopAndAnOffGridValueGetsItsOwnRow() {
        AmountStepAdapter adapter = new AmountStepAdapter(RuntimeEnvironment.getApplication(), 10, 105.0, null);
        // 105 lies off the grid of tens and sits above 100, so the count is 1 plus the ten rows
        // 100 to 10, 11 in all.
        assertEquals(11, adapter.getCount());
        assertEquals(105.0, (Double) adapter.getItem(0), 0);
        assertEquals(100.0, (Double) adapter.getItem(1), 0);
        assertEquals(10.0, (Double) adapter.getItem(10), 0);

        // 90 is already a row (105, 100, 90), so its index is returned and the count stays 11.
        assertEquals(2, adapter.getItemPosition("90"));
        assertEquals(11, adapter.getCount());

        // 73 falls between 80 and 70, so it is inserted at index 4 and the count grows to 12.
        assertEquals(4, adapter.getItemPosition("73"));
        assertEquals(12, adapter.getCount());
        assertEquals(80.0, (Double) adapter.getItem(3), 0);
        assertEquals(73.0, (Double) adapter.getItem(4), 0);
        assertEquals(70.0, (Double) adapter.getItem(5), 0);

        assertEquals(0, adapter.getItemPosition("105"));
        // 200 is above the top row of 105 and "abc" does not parse, so both give -1.
        assertEquals(-1, adapter.getItemPosition("200"));
        assertEquals(-1, adapter.getItemPosition("abc"));
    }
}
