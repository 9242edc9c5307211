/*
 * A text view whose every text assignment passes through the privacy-mode formatting of its parent
 * class, with number setters that format values through a NumberFormatHelper built from the view's
 * XML attributes in each constructor.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormattedTextView extends PrivacyModeTextView {
    /**
     * Created in each constructor from the attributes, or from null when none are given, so it is
     * set before any number setter can run.
     */
    NumberFormatHelper m_formattedTextViewLogic;

    public FormattedTextView(Context context) {
        super(context);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, null);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, attrs);
    }

    public FormattedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_formattedTextViewLogic = NumberFormatHelper.fromAttributes(this, attrs);
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType type) {
        // Overriding the two-argument setText routes plain text assignments through
        // getPrivacyModeFormattedText as well as the number setters.
        super.setText(getPrivacyModeFormattedText(charSequence), type);
    }

    public void setNumber(Number number) {
        setWrappedNumber(number, null);
    }

    public void setWrappedNumber(Number number, String wrapper) {
        super.setText(getPrivacyModeFormattedText(m_formattedTextViewLogic.formatText(number, wrapper)));
    }

    /**
     * While privacy mode is active the colored formatting is skipped and the plain formatted text
     * is shown; otherwise formatColored receives blackoutColor along with the number and wrapper.
     */
    public void setNumberWithColor(Number number, String wrapper, int blackoutColor) {
        CharSequence result =
                isPrivacyModeActive() ? m_formattedTextViewLogic.formatText(number, wrapper) :
                                        m_formattedTextViewLogic.formatColored(number, wrapper, blackoutColor);
        super.setText(result);
    }
}
