package atws.shared.activity.optionchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import fields.FieldIds;

public class DataDeliveryResultTest {

    @Test
    public void strikesReplyGivesOneRowPerStrike() {
        DataDeliveryResult expiry = new DataDeliveryResult("20270115", "AAPL");
        assertFalse(expiry.needsUi());
        expiry.applyStrikes("combo1", "100\u001e105", "105\u001e110", "105");
        assertTrue(expiry.needsUi());
        assertEquals("105", expiry.getAtmStrike());
        List<String> strikes = new ArrayList<String>();
        for (OptionChainData row : expiry.getRows()) {
            strikes.add(row.getStrikeLabel());
        }
        assertEquals(List.of("100", "105", "110"), strikes);

        // a new reply replaces the strikes
        expiry.applyStrikes("combo1", "95", null, "95");
        assertEquals(1, expiry.getRows().size());

        OptionChainData row = expiry.getRows().get(0);
        row.update(true, FieldIds.CHANGE, " -0.25");
        row.update(false, FieldIds.CHANGE, "0.10");
        assertEquals("-", row.getLastSign(true));
        assertEquals("+", row.getLastSign(false));
        row.update(false, FieldIds.CHANGE, " ");
        assertNull(row.getLastSign(false));
    }
}
