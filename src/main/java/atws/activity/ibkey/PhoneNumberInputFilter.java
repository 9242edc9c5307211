/*
 * Restricts phone number typing to a small grammar: an optional leading plus, then digits, with
 * single separators ( ) / - allowed only after a digit. filter tests each inserted character
 * against the last accepted character before it and the existing character after the edit.
 * Rejected characters are deleted from a copy of the insertion, and returning null keeps the
 * insertion as typed.
 */
package atws.activity.ibkey;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class PhoneNumberInputFilter implements InputFilter {
    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {

        // Character 0 marks the start or end of the text, which canFollow treats as a boundary.
        char previous = dstart <= 0 ? 0 : dest.charAt(dstart - 1);
        char following = dend < dest.length() ? dest.charAt(dend) : 0;

        SpannableStringBuilder result = null;
        int padding = 0;
        if (source.length() >= 1) {
            for (int i = start; i < end; i++) {
                char current = source.charAt(i);
                // Only an accepted character becomes the new previous, so the next inserted
                // character is checked against the last one that was kept.
                if (canFollow(previous, current) && canFollow(current, following)) {
                    padding++;
                    previous = current;
                }
                else {
                    if (result == null) {
                        result = new SpannableStringBuilder(source, start, end);
                        // On the first rejection, padding is reset to the count of characters kept
                        // so far, which is the rejected character's index in the copy. Example:
                        // inserting "1a2" after a digit keeps '1' (padding 1), then copies "1a2"
                        // and deletes index 1 to give "12", then keeps '2'.
                        padding = i - start;
                    }
                    result.delete(padding, padding + 1);
                }
            }
        }

        return result;
    }

    /**
     * After a digit may come a digit, a separator or the end. After '+' or a separator only a
     * digit or the end may follow. At the start only '+' or a digit is allowed. So two separators
     * in a row, or a leading '(', are rejected.
     */
    private boolean canFollow(final char previous, final char current) {
        if (isDigit(previous)) {
            return isDigit(current) || isSeparator(current) || current == 0;
        }
        if (previous == '+') {
            return isDigit(current) || current == 0;
        }
        if (previous == 0) {
            return current == '+' || isDigit(current);
        }
        if (isSeparator(previous)) {
            return isDigit(current) || current == 0;
        }
        return false;
    }

    // / 47, ( 40, ) 41, + 43, - 45
    private boolean isDigit(final char c) {
        return '0' <= c && c <= '9';
    }

    private boolean isSeparator(final char c) {
        return c == '(' || c == ')' || c == '/' || c == '-';
    }
}
