/*
 * Asks a CapabilityMap about an empty name first, then expects IND, one of the listed names, to be
 * denied and STK not.
 */
package chart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CapabilityMapTest {

    @Test(timeout = 10000)
    public void deniedNamesHoldAfterAFirstAskWithoutAName() {
        CapabilityMap map = new CapabilityMap("#D|CASH,IND");
        assertFalse(map.isDenied(""));
        assertTrue(map.isDenied("IND"));
        assertFalse(map.isDenied("STK"));
    }
}
