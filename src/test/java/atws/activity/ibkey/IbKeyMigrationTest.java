package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import AlvoVik.StandaloneKeyApp;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.ibkey2.IbKeyPlatform;
import standin.State;

/**
 * The user's key is in the standalone key app on this device: the login's challenge goes to it, and as the key isn't in
 * this app the landing screen offers moving it here. The user migrates it under its PIN and logs in again: the key, now
 * in this app, answers the login's challenge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyMigrationTest extends KeyServiceBase {

    @Test
    public void keyMigratedFromTheLandingAnswersTheLogin() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        IbKeyPlatform platform = new IbKeyPlatform(RuntimeEnvironment.getApplication());
        String ocraKey = "5f1e2d3c4b5a69788796a5b4c3d2e1f0a1b2c3d4";
        StandaloneKeyApp.leaveKeys(platform, "2468", keys.addDevice(user.name, platform.getUserName(), ocraKey, "2468", 4), ocraKey, 4);

        Activity landing = run.login(user.name, user.password);
        assertTrue(String.valueOf(landing), landing instanceof IbKeyLandingActivity);
        landing.findViewById(R.id.migratePanel).performClick();
        Activity migrate = run.waitForScreen(IbKeyMigrateActivity.class, 10);
        migrate.findViewById(R.id.migrateButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, migrate, "2468");
        run.waitFor(() -> migrate.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(migrate).toString(), IbKeyActivationTest.texts(migrate).contains("Migration successful"));
        migrate.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == landing, 20);

        landing.onBackPressed(); // back on the login screen, the user logs in again
        Activity portfolio = loginAnsweredByKey(run, landing, user.name, user.password, "2468");
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
