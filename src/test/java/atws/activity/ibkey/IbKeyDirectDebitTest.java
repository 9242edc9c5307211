package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.debitcard.IbKeyCardActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** With the key enabled, the user opens the menu's banking, lists the accounts' direct debit requests under the PIN and authorizes one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyDirectDebitTest extends KeyServiceBase {

    static void enterPin(AppRun run, Activity screen, String pin) {
        enterPin(run, screen, pin, R.id.disable_btn);
    }

    /** Types the PIN into the screen's PIN fragment and presses its button. */
    static void enterPin(AppRun run, Activity screen, String pin, int button) {
        EditText input = run.waitFor(() -> {
            EditText edit = screen.findViewById(R.id.pin_input);
            return edit != null && edit.isShown() && edit.length() == 0 ? edit : null;
        }, 30);
        input.setText(pin);
        screen.findViewById(button).performClick();
        run.idle();
    }

    @Test
    public void authorizedRequestIsAffirmed() throws Exception {
        // the key enabled for the user, who logs in with it; the menu's banking offers the direct debit requests
        loginWithKey(run, keys, run.server.getState().user("k-brown"), "2468");
        run.openFromMenu(8, IbKeyCardActivity.class).findViewById(R.id.directDebitButton).performClick();
        Activity debit = run.waitForScreen(IbKeyDdActivity.class, 10);
        enterPin(run, debit, "2468");
        RecyclerView list = run.waitFor(() -> {
            RecyclerView view = debit.findViewById(R.id.requestRecyclerView);
            return view != null && view.getChildCount() > 0 ? view : null;
        }, 30);
        assertTrue(IbKeyActivationTest.texts(debit).contains("Bank of U2468024"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains("Bank of U2468024")) {
                list.getChildAt(i).performClick();
            }
        }
        // Authorize shows once the request's update has arrived (a user can't press it before)
        run.waitFor(() -> {
            View authorize = debit.findViewById(R.id.authorizeButton);
            return authorize != null && authorize.isShown() ? authorize : null;
        }, 30).performClick();
        enterPin(run, debit, "2468");
        run.waitFor(() -> debit.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(debit).toString(), IbKeyActivationTest.texts(debit).contains("Request authorized"));
        assertEquals("AFFIRMED", keys.requests.stream().filter(request -> request.account.equals("U2468024")).findFirst().get().status);
    }
}
