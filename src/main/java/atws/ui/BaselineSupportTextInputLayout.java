/*
 * Reports the inner EditText's text baseline, offset by that EditText's top inside this layout, so
 * baseline-aligned parents line up with the typed text rather than the label above it, and falls
 * back to the default baseline when there is no EditText.
 */
package atws.ui;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.widget.EditText;

public class BaselineSupportTextInputLayout extends TextInputLayout {
    public BaselineSupportTextInputLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public int getBaseline() {
        final EditText editText = getEditText();
        if (editText != null) {
            return editText.getTop() + editText.getBaseline();
        } else {
            return super.getBaseline();
        }
    }
}
