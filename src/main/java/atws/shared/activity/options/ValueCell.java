/*
 * Wraps one TextView inside a given view and manages its text, colours and style so that empty
 * values show a placeholder and keep a transparent background. setText skips updates that would
 * not change the text, and setTextColor skips a colour that is already set. Because
 * setBackgroundColor looks at the current text, the text should be set before the background, as
 * setTextAndColor and setColors arrange.
 */
package atws.shared.activity.options;

import android.view.View;
import android.widget.TextView;

import app.color.Color2;
import app.core.AppLog;

import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.UiUtils;

public class ValueCell {

    private View view;
    // Text shown in place of an empty value
    private String placeholder = null;
    protected final TextView textView;
    private final int defaultColor;
    
    public ValueCell(View view, int viewId, PrivacyMode privacyMode) {
        this(view, viewId, privacyMode, true);
    }
    
    /**
     * The original text colour is captured before any change so that setTextColor(0) can restore
     * it, and with initContent the view starts with the placeholder. A PrivacyModeTextView also
     * receives the privacy mode.
     */
    public ValueCell(View view, int viewId, PrivacyMode privacyMode, boolean initContent) {
        this.view = view;
        textView = UiUtils.findTextViewById(view, viewId);
        if (textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).initPrivacyDisplayMode(privacyMode);
        }
        defaultColor = textView.getCurrentTextColor();
        if (initContent) {
            textView.setText(placeholderText());
        }
    }
    
    public TextView getTextView() {
        return textView;
    }
    
    public View getView() {
        return view;
    }
    
    /**
     * Returns a single space while placeholder is null.
     */
    private String placeholderText() {
        return placeholder == null ? " " : placeholder;
    }
    
    /**
     * Empty input becomes the placeholder. The view is updated and laid out again only when the
     * text really differs, and blank text also clears the background.
     */
    public void setText(CharSequence text) {
        if (AppLog.isEmpty(text)) {
            text = placeholderText();
        }
        if (!AppLog.sameText(text, textView.getText().toString())) {
            textView.setText(text);
            view.requestLayout();
        }
        if (isBlank(text)) {
            textView.setBackgroundColor(Color2.TRANSPARENT);
        }
    }
    
    public void setTextColor(int textColor) {
        // Compares against the default colour of the current colour list; a zero colour restores
        // defaultColor, for example setTextColor(0) brings back the layout's colour.
        if (textView.getTextColors().getDefaultColor() != textColor) {
            textView.setTextColor(AppLog.isZero(textColor) ? defaultColor : textColor);
        }
    }

    private boolean isBlank(CharSequence text) {
        return AppLog.isEmpty(text) || " ".equals(text);
    }

    public void setTextAndColor(CharSequence text, int textColor) {
        setText(text);
        setTextColor(textColor);
    }
    
    /**
     * A blank cell stays transparent whatever colour is passed, so call this after the text is
     * set.
     */
    public void setBackgroundColor(int color) {
        boolean isBlank = isBlank(textView.getText().toString());
        textView.setBackgroundColor(isBlank ? Color2.TRANSPARENT : color);
    }

    public void setColors(int textColor, int backgroundColor) {
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);
    }
    
    public void setTextStyle(int style) {
        textView.setTypeface(null, style);
    }
}
