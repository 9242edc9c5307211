/*
 * Validates IB Key inputs and returns shared IbKeyValidationResult constants: user name, password,
 * two-factor code, PIN, activation code, challenge text and positive numbers. Length minimums are
 * read from integer resources at construction. The ParamBuilder methods are thin entry points that
 * route each value to its matching check.
 */
package atws.ibkey2;

import android.content.res.Resources;

import atws.ibkey.IbKeyValidationResult;
import atws.shared.ResourceIds;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.ParamBuilder;

import java.util.regex.Pattern;

public class IbKeyPinValidator implements ParamBuilder {

    /**
     * Read once from resources in the constructor and fixed for the life of the instance.
     */
    private final int userNameMinLength;
    private final int passwordMinLength;
    private final int twoFactorMinLength;
    private final int pinMinLength;
    private final int activationCodeMinLength;
    private final int challengeMinLength;
    /**
     * Both patterns are compiled on the first checkPin call and reused after that.
     */
    private Pattern digitPattern;
    private Pattern repeatPattern;

    /**
     * The ParamBuilder method names do not match the values they check: setValue checks a user
     * name, setTag a password, setName a challenge, setLabel an activation code, setType a PIN and
     * setSource a two-factor code.
     */
    @Override
    public Labeled setInt(int value) {
        return classifyInt(value);
    }

    @Override
    public Labeled setDouble(double value) {
        return classifyDouble(value);
    }

    @Override
    public Labeled setValue(String username) {
        return checkUserName(username);
    }

    @Override
    public Labeled setTag(String password) {
        return checkPassword(password);
    }

    @Override
    public Labeled setName(String challenge) {
        return checkChallenge(challenge);
    }

    @Override
    public Labeled setLabel(String activationCode) {
        return checkActivationCode(activationCode);
    }

    @Override
    public Labeled setType(String pin) {
        return checkPin(pin);
    }

    @Override
    public Labeled setSource(String twoFactor) {
        return checkTwoFactor(twoFactor);
    }

    public IbKeyPinValidator(Resources res) {
        userNameMinLength = res.getInteger(ResourceIds.ibkey_userName_minLength);
        passwordMinLength = res.getInteger(ResourceIds.ibkey_password_minLength);
        twoFactorMinLength = res.getInteger(ResourceIds.ibkey_twoFactor_minLength);
        pinMinLength = res.getInteger(ResourceIds.ibkey_pin_minLength);
        activationCodeMinLength = res.getInteger(ResourceIds.ibkey_activationCode_minLength);
        challengeMinLength = res.getInteger(ResourceIds.ibkey_challenge_minLength);
    }

    /**
     * Checks userName for min length of ibkey_userName_minLength
     */
    public IbKeyValidationResult checkUserName(String userName) {
        // The error returned is always ERROR_MIN_LENGTH_1, whatever minimum the resource sets; a
        // null name throws.
        return userName.length() >= userNameMinLength ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_MIN_LENGTH_1;
    }

    /**
     * Checks password for min length of ibkey_password_minLength
     */
    public IbKeyValidationResult checkPassword(String password) {
        // A short password always gives the fixed six-character message, whatever
        // passwordMinLength is.
        return password.length() >= passwordMinLength ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_MIN_LENGTH_6;
    }

    /**
     * Checks two-factor code for min length of ibkey_twoFactor_minLength
     */
    public IbKeyValidationResult checkTwoFactor(String twoFactor) {
        return twoFactor.length() >= twoFactorMinLength ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_MIN_LENGTH_1;
    }

    /**
     * Validates specified pin code with the following rules:
     * <ul>
     * <li/> no less than ibkey_pin_minLength
     * <li/> at least one character must be a digit
     * <li/> no sequence of 4 identical space or non-whitespace
     * characters (like aaaa or 1111 or four spaces)
     * </ul>
     */
    public IbKeyValidationResult checkPin(String pin) {
        // The rules run in order and the first failure is returned. With a minimum of 4: "12"
        // gives ERROR_MIN_LENGTH_4, "abcd" gives ERROR_REQUIRE_NUMBER, "a1111" gives
        // ERROR_CONSECUTIVE and "a1b2" gives VALID.
        if (pin.length() < pinMinLength) {
            return IbKeyValidationResult.ERROR_MIN_LENGTH_4;
        }
        if (digitPattern == null) {
            // matches() must cover the whole string, so ".*" on each side allows the digit
            // anywhere; because "." does not match line terminators, a PIN containing one fails
            // this check.
            digitPattern = Pattern.compile(".*\\d.*");
        }
        if (!digitPattern.matcher(pin).matches()) {
            return IbKeyValidationResult.ERROR_REQUIRE_NUMBER;
        }
        if (repeatPattern == null) {
            // The group matches a space or any non-whitespace character, and \1\1\1 needs three
            // more copies of it; four tabs are not caught because a tab is neither.
            repeatPattern = Pattern.compile(".*([ \\S])\\1\\1\\1.*");
        }
        if (repeatPattern.matcher(pin).matches()) {
            return IbKeyValidationResult.ERROR_CONSECUTIVE;
        }
        return IbKeyValidationResult.VALID;
    }

    /**
     * Checks activation code for min length of ibkey_activationCode_minLength
     */
    public IbKeyValidationResult checkActivationCode(String activationCode) {
        // Only this check accepts null, which it treats as too short.
        return activationCode != null && activationCode.length() >= activationCodeMinLength ? IbKeyValidationResult.VALID :
                IbKeyValidationResult.ERROR_MIN_LENGTH_4;
    }

    /**
     * Checks challenge text for min length of ibkey_challenge_minLength
     */
    public IbKeyValidationResult checkChallenge(String challenge) {
        return challenge.length() >= challengeMinLength ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_MIN_LENGTH_4;
    }

    /** Classify integer */
    public IbKeyValidationResult classifyInt(int i) {
        // Zero and negative values are rejected.
        return i > 0 ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_GREATER_THAN_ZERO;
    }

    /** Classify floating point number */
    public IbKeyValidationResult classifyDouble(double d) {
        // NaN fails the comparison and is rejected; positive infinity passes.
        return d > 0 ? IbKeyValidationResult.VALID : IbKeyValidationResult.ERROR_GREATER_THAN_ZERO;
    }
}
