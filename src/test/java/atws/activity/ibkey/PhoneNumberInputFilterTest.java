/*
 * Checks that PhoneNumberInputFilter keeps digits and well-placed separators, both for characters
 * typed one by one and for text set in one go.
 */
package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberInputFilterTest {

    /**
     * Appending one character at a time runs the filter once per keystroke. In "++12" the second
     * plus is dropped, and in "-12" the leading dash is dropped.
     */
    private static String type(String keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new PhoneNumberInputFilter()});
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void typedPhoneNumberKeepsOnlyWellPlacedCharacters() {
        assertEquals("+1(212)555-0100", type("+1(212)555-0100"));
        assertEquals("+12", type("++12"));
        assertEquals("1-2", type("1--2"));
        assertEquals("12", type("-12"));
        assertEquals("1/2", type("1/a2"));
    }

    @Test
    public void pastedTextDropsTheRejectedCharactersOnly() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new PhoneNumberInputFilter()});
        // setText passes the whole string through the filter at once. The space, the x and the
        // second dash are dropped, which leaves "+123-4".
        field.setText("+1 2x3--4");
        assertEquals("+123-4", field.getText().toString());
    }
}
