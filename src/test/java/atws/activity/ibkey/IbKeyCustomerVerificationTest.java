package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.custverify.IbKeyCustomerVerificationActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.push.PushMessageHandler;

/** With the key activated, customer service reads a code out to the user, whose key confirms it under the PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyCustomerVerificationTest extends KeyServiceBase {

    /** The push of customer service's code for the user id; the user taps it, confirms the code and types the PIN. */
    static Activity verify(AppRun run, Activity from, String userId, String code, String pin) throws Exception {
        PushMessageHandler.dispatch("Verification", code, new JSONObject().put("custVerify.custVerifyCode", code)
                .put("custVerify.user_id", userId).put("custVerify.timestampForHash", String.valueOf(System.currentTimeMillis())));
        Activity verify = IbKeyDebitCardTest.tap(run, from, IbKeyCustomerVerificationActivity.class);
        assertTrue(IbKeyActivationTest.texts(verify).toString(), IbKeyActivationTest.texts(verify).contains("Tap to verify code " + code));
        verify.findViewById(R.id.alert_positive_button).performClick();
        IbKeyDirectDebitTest.enterPin(run, verify, pin);
        run.waitFor(() -> verify.findViewById(R.id.alert_positive_button), 30);
        return verify;
    }

    @Test
    public void codeIsConfirmedUnderThePin() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.activated(run, keys, "2468");
        int counter = keys.devices.values().iterator().next().counter;
        Activity verify = verify(run, challenge, AppRun.USER, "731904", "2468");
        // the screen's title and the alert of the confirmed code
        assertEquals("[Verification received, Verification received, Done]", IbKeyActivationTest.texts(verify).toString());
        assertTrue(keys.devices.values().iterator().next().counter > counter);
    }
}
