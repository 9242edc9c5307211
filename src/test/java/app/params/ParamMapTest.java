package app.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored settings (quote pages, flags) are kept as encoded parameter maps and read back the same. */
@RunWith(RobolectricTestRunner.class)
public class ParamMapTest {

    @Test
    public void encodedMapLoadsBackTheSameValues() {
        ParamMap stored = new ParamMap();
        stored.setString(1, "Tech page");
        stored.setString(2, "a=b");
        stored.setBoolean(3, true);
        stored.setLong(4, 1700000000000L);
        stored.setString(5, null);

        ParamMap loaded = new ParamMap();
        loaded.setString(9, "old");
        loaded.load(stored.encode());
        assertEquals("Tech page", loaded.getString(1));
        assertEquals("a=b", loaded.getString(2));
        assertTrue(loaded.isTrue(3));
        assertEquals(1700000000000L, loaded.getLong(4));
        assertFalse(loaded.hasField(5));
        assertFalse(loaded.hasField(9));

        AltSeparatorParamMap alt = new AltSeparatorParamMap();
        alt.setString(1, "x");
        alt.setString(2, "y");
        AltSeparatorParamMap altLoaded = new AltSeparatorParamMap();
        altLoaded.load(alt.encode());
        assertEquals("y", altLoaded.getString(2));
    }
}
