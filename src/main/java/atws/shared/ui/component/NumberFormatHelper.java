/*
 * Formats numbers for display with an optional java.text Format, falling back to toString, and can
 * wrap the result in a String.format pattern. formatColored also adds a foreground color span
 * across the whole text. In both public methods a null number yields an empty string.
 * fromAttributes builds a helper from a FormattedTextView's formatter attribute.
 */
package atws.shared.ui.component;

import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import app.core.AppLog;
import app.core.NumberFormats;
import atws.shared.localization.AppResources;

import java.text.Format;
import java.text.NumberFormat;

public class NumberFormatHelper {
    private Format format;

    public NumberFormatHelper(Format format) {
        this.format = format;
    }

    public CharSequence formatText(Number number, String defaultValue) {
        CharSequence formatted;
        if (number != null) {
            formatted = formatNumber(number, defaultValue);
        } else {
            formatted = "";
        }
        return formatted;
    }

    public CharSequence formatColored(Number number, String defaultValue, int color) {
        CharSequence formatted;
        if (number != null) {
            String text = formatNumber(number, defaultValue);
            final SpannableString string = new SpannableString(text);
            // INCLUSIVE_EXCLUSIVE makes text inserted later at the start take the color, while
            // text appended at the end does not.
            string.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            formatted = string;
        } else {
            formatted = "";
        }

        return formatted;
    }

    private String formatNumber(Number number, String defaultValue) {
        String formatted;
        if (format != null) {
            formatted = format.format(number);
        } else {
            formatted = number.toString();
        }

        // defaultValue is a pattern, not a fallback: with no Format set, "%s USD" turns 12.5 into
        // "12.5 USD", and a pattern with no placeholder replaces the number entirely.
        if (AppLog.isNotEmpty((CharSequence) defaultValue)) {
            formatted = String.format(defaultValue, formatted);
        }

        return formatted;
    }

    public static NumberFormatHelper fromAttributes(FormattedTextView target, AttributeSet attrs) {
        NumberFormat format = null;
        if (attrs != null) {
            TypedArray array = target.getContext().obtainStyledAttributes(attrs, AppResources.FormattedTextAttrs.FormattedTextView);
            String formatter;
            try {
                // Only "simple" and "cash" select a format; any other or missing value leaves it
                // null, so numbers print through toString.
                formatter = array.getString(AppResources.FormattedTextAttrs.FormattedTextView_formatter);
                if (AppLog.isNotEmpty((CharSequence) formatter)) {
                    switch (formatter) {
                        case "simple":
                            format = NumberFormats.integerFormat;
                            break;
                        case "cash":
                            format = NumberFormats.priceFormat;
                            break;
                    }
                }
            } finally {
                // The TypedArray is recycled even if reading the attribute throws.
                array.recycle();
            }
        }
        return new NumberFormatHelper(format);
    }
}
