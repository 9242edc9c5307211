/*
 * Checks which IbKeyValidationResult the PIN validator returns for weak or short PINs, challenges
 * and passwords, using the application's resources under Robolectric.
 */
package atws.ibkey2;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.ibkey.IbKeyValidationResult;

@RunWith(RobolectricTestRunner.class)
public class IbKeyPinValidatorTest {

    private final IbKeyPinValidator m_validator = new IbKeyPinValidator(RuntimeEnvironment.getApplication().getResources());

    @Test
    public void pinRulesApplyInOrder() {
        assertSame(IbKeyValidationResult.ERROR_REQUIRE_NUMBER, m_validator.checkPin("abcd"));
        // "1111" has digits and four characters, so only its repeated digits can be what is
        // rejected here.
        assertSame(IbKeyValidationResult.ERROR_CONSECUTIVE, m_validator.checkPin("1111"));
        // "1a" contains a digit, so the result comes from its length of two being under four.
        assertSame(IbKeyValidationResult.ERROR_MIN_LENGTH_4, m_validator.checkPin("1a"));
        // the challenge and the password of the key's screens have their least lengths
        assertSame(IbKeyValidationResult.ERROR_MIN_LENGTH_4, m_validator.checkChallenge("123"));
        assertSame(IbKeyValidationResult.ERROR_MIN_LENGTH_6, m_validator.checkPassword("short"));
    }
}
