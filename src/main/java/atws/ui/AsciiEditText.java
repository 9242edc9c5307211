package atws.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

/**
 * EditText which User can type only ASCII Codes (char from 32 to 127).
 */
public class AsciiEditText extends AppCompatEditText {
    public AsciiEditText(final Context context) {
        super(context);
        init();
    }

    public AsciiEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsciiEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setFilters(new InputFilter[]{new AsciiFilter()});
    }

    private static class AsciiFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            // The test is exclusive at both ends, so the allowed range is 0x20 to 0x7f (32 to
            // 127). That leaves out control characters below 0x20 and anything past 7-bit ASCII.
            return c > 0x1f && c < 0x80;
        }
    }
}
