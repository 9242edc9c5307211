/*
 * Tests what SharedPersistentStorage and ApplicationSettings keep across a simulated process
 * restart: the read-only access token and its removal mark, the tick colours of a new user, and
 * the SSL status of each server host. Each test calls restart() first and again after changes, so
 * every assertion that follows a restart reads values back from stored preferences rather than
 * from objects in memory.
 */
package atws.shared.persistent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.SessionTokenType;

import atws.shared.app.MiscUrlsChecker;
import atws.shared.connection.Providers;

@RunWith(RobolectricTestRunner.class)
public class SharedPersistentStorageTest {

    /**
     * What a new process does: the storage singletons are built again from the stored preferences
     * (static singletons outlive a Robolectric test, the application does not).
     */
    private static SharedPersistentStorage restart() {
        SharedPersistentStorage.destroyInstance();
        ApplicationSettings.instance = null;
        AppPersistentStorage.init(RuntimeEnvironment.getApplication());
        return SharedPersistentStorage.getInstance();
    }

    @Test
    public void readOnlyTokenIsStoredAndClearedAcrossRestarts() {
        SharedPersistentStorage storage = restart();
        // The storage is the same object that Providers hands out, compared by identity.
        assertTrue(Providers.getPersistence() == storage);
        // The commit here is made before any token is stored, so the storage starts with no valid
        // token.
        storage.commit();
        assertFalse(storage.getAlerts().isTokenValid());
        byte[] key = {1, 2, 3, 4};
        // Only data located in STORAGE is accepted; the method PERM_TOKEN and the time 5000 are
        // checked after the restart.
        storage.getAlerts().storeToken(new LoadedTokenData("U123", new ByteData(key, ByteData.DataLocation.STORAGE), SessionTokenType.PERM_TOKEN, 5000L));
        // The read-only user name lives in ApplicationSettings, apart from the token.
        ApplicationSettings.instance.setRoUname("U123");

        SharedPersistentStorage reloaded = restart();
        // A new instance, so the values below come from the stored preferences.
        assertNotSame(storage, reloaded);
        assertTrue(reloaded.isLoaded());
        TokenStorage2 pst = reloaded.getAlerts();
        assertTrue(pst.isTokenValid());
        LoadedTokenData token = pst.getToken();
        // Each part of the token comes back: the user name, the method, the time and the key
        // bytes.
        assertEquals("U123", token.getDecryptedData());
        assertEquals(SessionTokenType.PERM_TOKEN, token.getMethod());
        assertEquals(5000L, token.getTime());
        assertArrayEquals(key, token.getSource().getData());

        // clearing only marks the token; the next start removes it
        pst.clearReadOnlyAccessKey();
        // After clearing, the token is invalid and unreadable, it carries the removal mark, and
        // read-only login is switched off.
        assertFalse(pst.isTokenValid());
        assertNull(pst.getToken());
        assertTrue(pst.isMarkedForRemoving());
        assertFalse(ApplicationSettings.instance.isEnableReadOnlyLogin());
        pst = restart().getAlerts();
        // After a restart the mark is gone and the token is still invalid.
        assertFalse(pst.isMarkedForRemoving());
        assertFalse(pst.isTokenValid());

        // a store of data that is not encrypted for storage is refused
        try {
            // PC_READY data is refused with IllegalAccessError.
            pst.storeToken(new LoadedTokenData("U1", new ByteData(key, ByteData.DataLocation.PC_READY), SessionTokenType.PERM_TOKEN));
            // An AssertionError is not an IllegalAccessError, so it passes the catch below and
            // fails the test if the store was accepted.
            throw new AssertionError("stored");
        } catch (IllegalAccessError expected) {
        }
    }

    @Test
    public void restoredReadOnlyTokenComesBackAndCommitClearsIt() {
        SharedPersistentStorage storage = restart();
        TokenStorage2 pst = storage.getAlerts();
        pst.storeToken(new LoadedTokenData("U9", new ByteData(new byte[]{9}, ByteData.DataLocation.STORAGE), SessionTokenType.PERM_TOKEN));
        // The token is marked for removal but can still be brought back.
        pst.clearReadOnlyAccessKey();
        // Restoring makes the token valid again and sets the read-only user name, although this
        // test never set it.
        assertNotNull(pst.restoreTokenData());
        assertTrue(pst.isTokenValid());
        assertEquals("U9", ApplicationSettings.instance.getRoUname());
        // The commit finishes the pending removal, so the token is gone both now and after a
        // restart.
        storage.commit();
        assertFalse(pst.isTokenValid());
        assertFalse(restart().getAlerts().isTokenValid());
    }

    /** A setting's read-back is SettingsJobTest's; a new user's tick colours have their own rule (here, the Japanese locale's). */
    @Test
    @Config(qualifiers = "ja")
    public void newUsersTickColours() {
        restart();
        // NEW_USER is recorded, and the restart that follows reads the default scheme back from
        // storage.
        ApplicationSettings.instance.onLoginModeChanged(atws.shared.app.BaseTwsPlatform.StartupMode.NEW_USER);
        restart();
        assertEquals(TickColorScheme.INVERSE, ApplicationSettings.instance.getTickColorsSchema());
    }

    @Test
    public void serverSslStatusIsRememberedPerHost() {
        restart();
        // The user has accepted non-SSL connections; the host statuses below then decide whether
        // that acceptance stays.
        ApplicationSettings.instance.setNonSslConnectionAcceptedByUser(true);
        // An OFF status keeps the acceptance.
        MiscUrlsChecker.onSslStatus("host1:4000", MiscUrlsChecker.SslStatus.OFF);
        assertTrue(ApplicationSettings.instance.isNonSslConnectionAccepted());
        // An ON status, for another host, clears it.
        MiscUrlsChecker.onSslStatus("host2:4001", MiscUrlsChecker.SslStatus.ON);
        assertFalse(ApplicationSettings.instance.isNonSslConnectionAccepted());

        SharedPersistentStorage storage = restart();
        // Both per-host statuses survive the restart.
        assertEquals("OFF", storage.findSslStatus("host1:4000").getSslState().toString());
        assertEquals("ON", storage.findSslStatus("host2:4001").getSslState().toString());
        // containsKey is false for the host whose SSL is off and true for the one whose SSL is on.
        assertFalse(storage.containsKey("host1:4000"));
        assertTrue(storage.containsKey("host2:4001"));
        // an unknown host counts as SSL
        assertTrue(storage.containsKey("host3:1"));
        // Resetting the connection settings drops the stored statuses, so after a restart host1
        // has none.
        storage.resetConnectionSettings();
        assertNull(restart().findSslStatus("host1:4000"));
    }
}
