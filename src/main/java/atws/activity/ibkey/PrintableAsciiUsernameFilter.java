package atws.activity.ibkey;

import android.text.LoginFilter;

/**
 * Acceptably filters only printable ASCII symbols. Allows alphabetic, numeric characters and symbols with their decimal ASCII value between 32 and 126 (contains alphabetic, numeric, punctuation, symbol and spaces)
 */
public class PrintableAsciiUsernameFilter extends LoginFilter.UsernameFilterGeneric {
    public PrintableAsciiUsernameFilter() {
        super(false);
    }

    @Override
    public boolean isAllowed(char c) {
        // Accepts only the range from space (32) through tilde (126); tabs, newlines and non-ASCII
        // letters are rejected.
        return (' ' <= c && c <= '~');
    }
}
