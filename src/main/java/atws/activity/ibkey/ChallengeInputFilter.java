package atws.activity.ibkey;

import android.text.LoginFilter;

/**
 * Accepts the characters of a user name: letters, digits, '.', '_' and '-'.
 */
public class ChallengeInputFilter extends LoginFilter.UsernameFilterGeneric {
    public ChallengeInputFilter() {
        super(false);
    }

    @Override
    public boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-';
    }
}
