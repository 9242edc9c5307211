package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import AlvoVik.StandaloneKeyApp;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.ibkey2.IbKeyPlatform;
import atws.shared.connection.Providers;
import standin.KeyService;

/** The user moves the key of the standalone key app into this app under its PIN; the key then answers challenges here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyMigrationTest {

    @Rule
    public final AppRun run = new AppRun();
    private KeyService keys;

    @Before
    public void setUp() throws Exception {
        keys = IbKeyActivationTest.startKeyService(run);
    }

    @After
    public void tearDown() throws Exception {
        keys.close();
    }

    /** The standalone key app left its key under the PIN; the user migrates it from the key's screen. */
    static Activity migrate(AppRun run, KeyService keys, IbKeyChallengeActivity challenge, String pin) throws Exception {
        IbKeyPlatform platform = new IbKeyPlatform(RuntimeEnvironment.getApplication());
        String ocraKey = "5f1e2d3c4b5a69788796a5b4c3d2e1f0a1b2c3d4";
        String serial = keys.addDevice(AppRun.USER, platform.getUserName(), ocraKey, pin, 4);
        StandaloneKeyApp.leaveKeys(platform, pin, serial, ocraKey, 4);

        Providers.getNavigation().startIbKeyMigration(challenge, false);
        Activity migrate = run.waitForScreen(IbKeyMigrateActivity.class, 10);
        migrate.findViewById(R.id.migrateButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, migrate, pin);
        run.waitFor(() -> migrate.findViewById(R.id.alert_positive_button), 30);
        return migrate;
    }

    @Test
    public void migratedKeyAnswersChallenges() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.challengeScreen(run);
        Activity migrate = migrate(run, keys, challenge, "2468");
        assertTrue(IbKeyActivationTest.texts(migrate).toString(), IbKeyActivationTest.texts(migrate).contains("Migration successful"));
        migrate.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == challenge, 20);

        assertTrue(keys.verify(AppRun.USER, "482913", IbKeyActivationTest.respond(run, challenge, "482913", "2468")));
    }
}
