package text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTemplatesTest {

    @Test
    public void templatesAreFilledWithArgumentsAndNamedTexts() {
        assertEquals("1 of 5", TextTemplates.format("{0} of {1}", 1, 5));
        assertEquals("IBM at SMART", TextTemplates.format("%s at %s", "IBM", "SMART"));
        assertEquals("SMART IBM 100%", TextTemplates.format("%2$s %1$s 100%%", "IBM", "SMART"));
        assertEquals("{2} stays", TextTemplates.format("{2} stays", "a"));

        assertEquals("Delayed", TextTemplates.get(TextTemplates.DELAYED_TEXT));
        assertEquals("Data: Delayed.", TextTemplates.expand("Data: ${" + TextTemplates.DELAYED_TEXT + "}."));
        assertEquals("${NO_SUCH_KEY_42} and ${open", TextTemplates.expand("${NO_SUCH_KEY_42} and ${open"));
        assertEquals("NO_SUCH_KEY_42", TextTemplates.get("NO_SUCH_KEY_42"));
        assertEquals("a b", TextTemplates.combine("a", "b"));
        assertEquals("b", TextTemplates.combine("", "b"));
    }
}
