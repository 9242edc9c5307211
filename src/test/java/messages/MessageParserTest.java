package messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ObjectList;

/** Incoming message text is split into its fields and repeating groups. */
@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    private static String fix(String... fields) {
        return String.join("\u0001", fields) + "\u0001";
    }

    @Test
    public void fieldIsFoundAfterATagEndingInTheSameDigits() {
        MessageProxy message = new MessageProxy(fix("6535=x", "35=JP", "6206=7"));
        assertEquals("JP", message.getField(35));
        assertEquals("7", message.getField(6206));
        assertNull(message.getField(91));
    }

    @Test
    public void groupsAndColumnsOfRepeatingTags() {
        String rows = fix("1=a", "2=x", "1=b", "1=c", "2=y");
        GroupedFieldMap columns = MessageParser.parseGroups(rows);
        assertEquals(Arrays.asList("a", "b", "c"), columns.getStrings(1));
        assertEquals(Arrays.asList("x", null, "y"), columns.getStrings(2));

        ObjectList groups = MessageParser.parseFiltered(new int[]{1}, fix("9=head", "1=a", "2=x", "2=z", "1=b", "2=y"));
        assertEquals(2, groups.size());
        GroupedFieldMap first = (GroupedFieldMap) groups.get(0);
        assertEquals("a", first.getString(1));
        assertEquals(Arrays.asList("x", "z"), first.getStrings(2));
        assertEquals("y", ((GroupedFieldMap) groups.get(1)).getString(2));
        assertNull(first.getString(9));
    }
}
