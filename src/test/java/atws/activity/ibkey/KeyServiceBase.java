package atws.activity.ibkey;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import standin.KeyService;
import standin.State;

/** A test of the key flows: the app's run with its key store, and the key service's stand-in that the app's setting points at. */
public abstract class KeyServiceBase {

    @Rule
    public final AppRun run = new AppRun();
    protected KeyService keys;

    @Before
    public void setUp() throws Exception {
        keys = IbKeyActivationTest.startKeyService(run);
    }

    /**
     * The user enables the key on this device from the key's screen under the PIN, goes back to the login screen and logs in;
     * the key answers the login's challenge under the PIN. Returns the screen after the login.
     */
    static Activity loginWithKey(AppRun run, KeyService keys, State.User user, String pin) {
        IbKeyChallengeActivity key = IbKeyActivationTest.challengeScreen(run);
        IbKeyActivationTest.enableUser(run, keys, key, user.name, user.password, pin).findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == key, 10);
        key.onBackPressed();
        return loginAnsweredByKey(run, key, user.name, user.password, pin);
    }

    /** From the screen, back on the login screen the user logs in; the key answers the login's challenge under the PIN. */
    static Activity loginAnsweredByKey(AppRun run, Activity from, String user, String password, String pin) {
        LoginActivity login = run.waitForScreen(LoginActivity.class, 10);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        IbKeyChallengeActivity challenge = run.waitFor(() -> run.current() != from && run.current() instanceof IbKeyChallengeActivity
                ? (IbKeyChallengeActivity) run.current() : null, 40);
        IbKeyActivationTest.type(challenge, R.id.pinInputLayout, pin);
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        return run.waitForScreen(PortfolioActivity.class, 30);
    }
}
