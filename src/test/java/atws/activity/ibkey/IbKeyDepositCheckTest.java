package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.debitcard.IbKeyCardActivity;
import atws.activity.ibkey.depositcheck.IbKeyCheckActivity;
import atws.app.R;
import atws.app.ShadowDialogs;
import com.ib.TwsMiSnapActivity;

/** With the key enabled, the user opens the menu's banking, photographs a check's two sides, deposits it under the PIN and sees it accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyDepositCheckTest extends KeyServiceBase {

    /** Presses the side's button; the camera screen that the app opens gives back its picture (the camera's part). */
    private void photograph(Activity deposit, int button) {
        deposit.findViewById(button).performClick();
        Activity camera = run.waitForScreen(TwsMiSnapActivity.class, 10);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        camera.setResult(Activity.RESULT_OK, new Intent().putExtra("com.lanlazo.misnap.ResultCode", "SuccessStillCamera")
                .putExtra("com.lanlazo.misnap.PICTURE", picture.toByteArray()));
        camera.finish();
        run.waitFor(() -> run.current() == deposit, 10);
    }

    @Test
    public void depositedCheckIsAccepted() throws Exception {
        // the key enabled for the user, who logs in with it; the menu's banking offers the deposit of a check to the accounts
        // that the key's report named
        loginWithKey(run, keys, run.server.getState().user("k-brown"), "2468");
        run.openFromMenu(8, IbKeyCardActivity.class).findViewById(R.id.depositCheckButton).performClick();
        Activity deposit = run.waitForScreen(IbKeyCheckActivity.class, 10);
        photograph(deposit, R.id.checkFrontButton);
        photograph(deposit, R.id.checkBackButton);
        ((TextInputLayout) deposit.findViewById(R.id.amountHolder)).getEditText().setText("350.25");
        deposit.findViewById(R.id.actionButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, deposit, "2468");
        run.waitFor(() -> deposit.findViewById(R.id.doneButton), 30);
        List<String> shown = IbKeyActivationTest.texts(deposit);
        assertTrue(shown.toString(), shown.containsAll(List.of("U2468024", "350.25 USD", String.valueOf(keys.checks.get(0).id))));
    }
}
