package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.push.PushMessageHandler;
import standin.KeyService;

/** With the key enabled and the user logged in with it, a card payment's push asks the user to pre-authorize it; the user does so under the PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyDebitCardTest extends KeyServiceBase {

    /** The push of a payment of the amount in USD with the user's card at the merchant; the user taps its notification. */
    static Activity pushedPayment(AppRun run, KeyService keys, String user, Activity from, String amount, String merchant) throws Exception {
        String card = keys.debitCards.get(user).keySet().iterator().next();
        PushMessageHandler.dispatch("Payment", "Authorize", new JSONObject().put("debitcard.AMOUNT", amount)
                .put("debitcard.CURRENCY", "USD").put("debitcard.MERCHANT_NAME", merchant).put("debitcard.PRN", card)
                .put("debitcard.TIME_SENT", String.valueOf(System.currentTimeMillis())));
        return tap(run, from, IbKeyCardPushPreAuthActivity.class);
    }

    /** The user taps the notification that opens the screen. */
    static <T extends Activity> T tap(AppRun run, Activity from, Class<T> screen) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
            Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            if (tap.getComponent().getClassName().equals(screen.getName())) {
                from.startActivity(tap);
            }
        }
        return run.waitForScreen(screen, 10);
    }

    @Test
    public void pushedPaymentIsPreauthorized() throws Exception {
        // the key enabled for the user, who logs in with it; then a payment's push arrives
        Activity portfolio = loginWithKey(run, keys, run.server.getState().user("k-brown"), "2468");
        Activity preauth = pushedPayment(run, keys, "k-brown", portfolio, "45.00", "Fuel station");
        assertTrue(IbKeyActivationTest.texts(preauth).toString(), IbKeyActivationTest.texts(preauth).contains("Fuel station"));
        preauth.findViewById(R.id.authorizeButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, preauth, "2468", R.id.authorizeButton);
        run.waitFor(() -> preauth.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(preauth).toString(), IbKeyActivationTest.texts(preauth).contains("Payment authorized"));
        assertEquals(25000 - 45.0, keys.cash.get("U2468024"), 0.001);
        preauth.findViewById(R.id.alert_positive_button).performClick();

        // a payment the user doesn't recognize: the user disables the card under the PIN
        Activity unknown = pushedPayment(run, keys, "k-brown", preauth, "900.00", "Car dealer");
        disable(run, unknown, "2468");
        assertTrue(IbKeyActivationTest.texts(unknown).toString(), IbKeyActivationTest.texts(unknown).contains("Your card was disabled."));
        assertEquals(false, keys.debitCards.get("k-brown").values().iterator().next());
    }

    /** The user says on the payment's screen that it isn't theirs, confirms disabling the card and types the PIN. */
    static void disable(AppRun run, Activity payment, String pin) {
        View link = payment.findViewById(R.id.disable_card);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            link.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, link.getPaddingLeft() + 1, link.getPaddingTop() + 1, 0));
        }
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Disable card"), 10).performClick();
        IbKeyDirectDebitTest.enterPin(run, payment, pin);
        run.waitFor(() -> payment.findViewById(R.id.alert_positive_button), 30);
    }
}
