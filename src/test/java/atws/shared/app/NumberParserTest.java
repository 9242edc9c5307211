package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.NumberConverter;

@RunWith(RobolectricTestRunner.class)
public class NumberParserTest {

    @Test
    public void appStartInstallsPatternParsing() throws Exception {
        NumberConverter converter = NumberConverter.getInstance();
        assertTrue(converter instanceof NumberParser);
        assertEquals(1234.5, converter.parseDouble("#,##0.##", "1,234.5"), 0);
        assertEquals(12.0, converter.parseDouble("0.##", "12abc"), 0);
        assertEquals("2.50", converter.formatDouble("0.00", 2.5));
        assertEquals("1,235", converter.formatDouble("#,##0", 1234.6));
        try {
            converter.parseDouble("0.##", "abc");
            throw new AssertionError("parsed");
        } catch (ParseException expected) {
        }
    }
}
