/*
 * Defines how a text view's content is shown. MASK variants keep the first and last character
 * around stars, HIDE variants replace everything with three stars, and NORMAL shows the text with
 * null turned into empty. Variants with click-related names transform text exactly like their base
 * mode. fromAttributes picks a mode by position from a styled XML attribute.
 */
package atws.shared.ui.component;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.localization.AppResources.FormattedTextAttrs;

import java.util.Arrays;

public enum PrivacyMode {
    MASK {
        public CharSequence transform(CharSequence text) {
            return maskText(text);
        }
    },
    HIDE {
        public CharSequence transform(CharSequence text) {
            return maskChars;
        }
    },
    NORMAL {
        public CharSequence transform(CharSequence text) {
            return AppLog.emptyIfNull(text).toString();
        }
    },
    MASK_NONE_CLICK {
        public CharSequence transform(CharSequence text) {
            return maskText(text);
        }
    },
    HIDE_PASSTHROW_CLICK {
        public CharSequence transform(CharSequence text) {
            return maskChars;
        }
    },
    MASK_PASSTHROW_CLICK {
        public CharSequence transform(CharSequence text) {
            return maskText(text);
        }
    };

    /**
     * Three stars, used by the HIDE variants and as the middle of long masked texts.
     */
    private static final String maskChars = stars(3);

    public abstract CharSequence transform(CharSequence text);

    public static PrivacyMode fromAttributes(TextView view, AttributeSet attrs) {
        PrivacyMode result = null;
        if (attrs != null) {
            TypedArray styledAttrs = view.getContext().obtainStyledAttributes(attrs, FormattedTextAttrs.PrivacyModeTextView);
            try {
                // Integer.MAX_VALUE marks an absent attribute and gives null. Otherwise the value
                // indexes values(), so the declaration order of the constants must match the
                // attribute's values.
                int index = styledAttrs.getInt(FormattedTextAttrs.PrivacyModeTextView_privacyMode, Integer.MAX_VALUE);
                if (index != Integer.MAX_VALUE) {
                    result = values()[index];
                }
            } finally {
                // Recycled in finally, so the TypedArray is released even if indexing values()
                // throws.
                styledAttrs.recycle();
            }
        }
        return result;
    }

    private static CharSequence maskText(CharSequence originaltext) {
        // Null and empty text are returned unchanged.
        if (TextUtils.isEmpty(originaltext)) {
            return originaltext;
        }

        String text = originaltext.toString();

        // Non-empty masked output is always five characters: "ABCDEF" gives "A***F", "AB" gives
        // "A***B" and "A" gives "A****". The masked length therefore does not depend on the
        // original length.
        if (text.length() >= 5) {
            return text.charAt(0) + maskChars + text.charAt(text.length() - 1);
        } else {
            boolean multiChar = text.length() > 1;
            return originaltext.charAt(0) + stars(5 - (multiChar ? 2 : 1)) + (multiChar ? text.charAt(text.length() - 1) : "");
        }
    }

    private static String stars(int size) {
        char[] seq = new char[size];
        Arrays.fill(seq, '*');
        return new String(seq);
    }
}
