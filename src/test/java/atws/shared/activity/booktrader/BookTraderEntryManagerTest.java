package atws.shared.activity.booktrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prompt.SecType;

@RunWith(RobolectricTestRunner.class)
public class BookTraderEntryManagerTest {

    @Test
    public void bookTraderKeepsTheOrderValuesOfEachSecurityType() {
        // no rules for the contract and nothing saved: no entry to edit yet, and nothing is saved
        BookTraderEntryManager first = new BookTraderEntryManager(null, null, SecType.STOCK, "265598@SMART", null, 'B');
        assertNull(first.getEntry());
        BookTraderEntry.saveAll(first.getEntries());
        assertTrue(BookTraderEntry.loadAll().isEmpty());

        ArrayList<BookTraderEntry> saved = new ArrayList<BookTraderEntry>();
        saved.add(new BookTraderEntry(SecType.FUTURE.getCode() + ";5.0;1.0;2.0;STP;0.5;true;true"));
        saved.add(new BookTraderEntry(SecType.STOCK.getCode() + ";100.0;1.0;1.0;LMT;0.0;false;true"));
        BookTraderEntry.saveAll(saved);

        BookTraderEntryManager stock = new BookTraderEntryManager(null, null, SecType.STOCK, "265598@SMART", null, 'B');
        BookTraderEntry entry = stock.getEntry();
        assertEquals(SecType.STOCK.getCode(), entry.getKey());
        assertEquals(100.0, entry.getBasePrice(), 0);
        assertEquals("LMT", entry.getExchange());
        stock.updateSpinnerValue(0, false);
        assertEquals(SecType.FUTURE.getCode(), stock.getEntry().getKey());
        assertEquals(0.5, stock.getEntry().getOffset(), 0);
        stock.updateSpinnerValue(7, false);
        assertEquals(SecType.FUTURE.getCode(), stock.getEntry().getKey());
    }
}
