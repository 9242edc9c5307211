package atws.activity.ibkey;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import atws.app.AppRun;
import standin.KeyService;

/** A test of the key flows: the app's run with its key store, and the key service's stand-in that the app's setting points at. */
public abstract class KeyServiceBase {

    @Rule
    public final AppRun run = new AppRun();
    protected KeyService keys;

    @Before
    public void setUp() throws Exception {
        IbKeyLoginTest.addKeyStore();
        keys = IbKeyActivationTest.startKeyService(run);
    }

    @After
    public void tearDown() throws Exception {
        keys.close();
    }
}
