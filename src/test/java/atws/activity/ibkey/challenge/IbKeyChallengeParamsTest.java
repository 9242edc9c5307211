/*
 * Checks that IbKeyChallengeParams reports a primary challenge when built with a challenge string,
 * and reports none when built with null.
 */
package atws.activity.ibkey.challenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IbKeyChallengeParamsTest {

    @Test
    public void paramsHaveThePrimaryChallengeTheyWereGiven() {
        assertTrue(new IbKeyChallengeParams("1234 5678").hasPrimaryChallenge());
        assertFalse(new IbKeyChallengeParams(null).hasPrimaryChallenge());
    }
}
