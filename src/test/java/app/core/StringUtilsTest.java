package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test(timeout = 10000)
    public void replacementHoldingTheMaskIsReplacedOnce() {
        assertEquals("a--b--c", StringUtils.replace2("a-b-c", "-", "--"));
        // a shorter replacement is still searched again, so runs of spaces collapse to one
        assertEquals("a b", StringUtils.replace2("a    b", "  ", " "));
    }

    @Test(timeout = 10000)
    public void escapeCutShortLeavesTheTextAsItCame() {
        assertEquals("price \u00e9", StringUtils.decodeEscapedChars("price \u001B00e9"));
        assertEquals("price \u001B00e", StringUtils.decodeEscapedChars("price \u001B00e"));
    }
}
