package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import AlvoVik.StandaloneKeyApp;
import atws.activity.login.AuthActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/** A user with a second factor logs in: the server asks for the key's response to its challenge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyLoginTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = startWithKeyStore();
    }

    /** The host's part: the device's key store, empty here (the app falls back to its own encoding of the session key). */
    static AppRun startWithKeyStore() throws Exception {
        Security.addProvider(new Provider("AndroidKeyStore", "1", "device key store") {
            {
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }
        });
        return new AppRun();
    }

    /** An empty key store that keeps nothing. */
    public static class DeviceKeyStore extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return null; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        public boolean engineContainsAlias(String alias) { return false; }
        public int engineSize() { return 0; }
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** Types the answer to the challenge on the second-factor screen and presses Submit. */
    static void answer(Activity auth, String response) {
        ((EditText) auth.findViewById(R.id.edit_auth_code)).setText(response);
        auth.findViewById(R.id.button_submit).performClick();
    }

    /** The challenge that the second-factor screen shows. */
    static String challenge(AppRun run, Activity auth) {
        TextView challenge = auth.findViewById(R.id.text_challenge);
        return run.waitFor(() -> challenge.getText().toString().replaceAll("\\D", ""), 10);
    }

    @Test
    public void theKeysResponseToTheChallengeCompletesTheLogin() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        Activity auth = run.login(user.name, user.password);
        assertTrue(String.valueOf(auth), auth instanceof AuthActivity);
        answer(auth, StandaloneKeyApp.respond(user.keySecret, 1, challenge(run, auth), user.keyPin));
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 30);
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
