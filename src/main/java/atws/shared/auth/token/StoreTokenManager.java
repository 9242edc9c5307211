/*
 * Keeps a short-lived, encrypted copy of the current session token in display-settings storage so
 * the app can reconnect without a full login. After login, persistIfNeeded either saves the token
 * through saveStoreKey or clears storage. saveStoreKey encodes a soft token, encrypts it through
 * the token controller and stores it with an expiry stamp. loadInitialToken reads it back through
 * findValidToken, decrypts it and rebuilds a LoadedTokenData. Every read goes through
 * findValidToken, so nothing is returned while auto-reconnect is off or once the stamp has passed.
 */
package atws.shared.auth.token;

import app.core.PrefixedLogger;

import atws.shared.app.BaseClient;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.SessionToken;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;

import app.control.Control;

public class StoreTokenManager extends BaseTokenAuth {
    public static long timeoutMinutes = 20L;
    /**
     * Computed once at class load: 20 × 60000 = 1,200,000 ms. Changing timeoutMinutes later does
     * not update this value.
     */
    public static long timeoutMillis = timeoutMinutes * 60000L;
    public static String logPrefix = "ST: ";
    private final PrefixedLogger logger2 = new PrefixedLogger(getLogTag());

    @Override
    protected String getLogTag() {
        return logPrefix;
    }

    @Override
    public void resetAuth() {
        getTokenStorage().clearToken();
    }

    /**
     * Drops a stored token that has expired, before a new connect.
     */
    public void initialize() {
        findValidToken(true);
    }

    public boolean hasStoredToken() {
        // Read-only check: an expired token is reported as absent but stays in storage.
        return findValidToken(false) != null;
    }

    private TokenStorage getTokenStorage() {
        return getPersistentStore().getDisplaySettings();
    }

    @Override
    protected void doLogin(MobileAuthParams params) {
    }

    @Override
    protected String getPcString() {
        return "";
    }

    /**
     * Returns the stored token only while auto-reconnect is on, storage reports it valid, and its
     * time stamp is not yet in the past. That stamp is the save time plus timeoutMillis. With
     * cleanExpired, an expired entry is also cleared. With auto-reconnect off, nothing is read or
     * cleared.
     */
    private LoadedTokenData findValidToken(boolean cleanExpired) {
        if (!ApplicationSettings.instance.isAutoReconnect()) {
            return null;
        }
        TokenStorage store = getTokenStorage();
        LoadedTokenData result = null;
        if (store.isTokenValid()) {
            LoadedTokenData loadedTokenData = store.getToken();
            // Example: a token saved at T carries the stamp T+1,200,000. A check at T+1,200,001
            // finds it expired, while a check at exactly T+1,200,000 does not.
            boolean isExpired = loadedTokenData.getTime() < System.currentTimeMillis();
            if (isExpired && cleanExpired) {
                store.clearToken();
            }
            if (!isExpired) {
                result = loadedTokenData;
            }
        }
        return result;
    }

    public LoadedTokenData loadInitialToken() {
        TokenData tokenData;
        // Passing true drops an expired entry on the way, so a stale token is not tried again.
        LoadedTokenData restoreStoredToken = findValidToken(true);
        if (restoreStoredToken == null) {
            return null;
        }
        try {
            // The controller decrypts the stored bytes with the key for the stored method. A null
            // return or any throwable gives a null result, and the stored entry is kept.
            tokenData = getTokenController().enqueue(restoreStoredToken.toResult(), restoreStoredToken.getMethod());
        } catch (Throwable e2) {
            this.logger2.logError("loadInitialTokenData failed to decrypt" + restoreStoredToken, e2);
            tokenData = null;
        }
        if (tokenData == null) {
            return null;
        }
        // Decrypted bytes are tagged PC_READY. The rebuilt entry keeps the stored decrypted data,
        // method, expiry stamp and flags, and replaces only the token bytes.
        ByteData token = new ByteData(tokenData.getBytes(), ByteData.DataLocation.PC_READY);
        LoadedTokenData result = new LoadedTokenData(restoreStoredToken.getDecryptedData(), token, restoreStoredToken.getMethod(), restoreStoredToken.getTime(), restoreStoredToken.getFlags());
        if (PrefixedLogger.isTraceEnabled()) {
            this.logger2.logInfo(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", new Object[]{result}));
        }
        return result;
    }

    public void persistIfNeeded() {
        // Nothing happens before login. After login, a first run saves the current key and any
        // other run clears whatever is stored.
        if (Control.getInstance().isLoggedIn()) {
            if (BaseClient.getInstance().isFirstRun()) {
                saveStoreKey();
            } else {
                resetAuth();
            }
        }
    }

    private void saveStoreKey() {
        ByteData token;
        SessionToken k = AuthConfig.getCurrentKey();
        // A missing key is logged and the method returns without clearing storage, unlike the
        // later failures.
        if (k == null) {
            this.logger2.logFatal("saveStKey failed due 'K' isn't available.");
            return;
        }
        SessionTokenType type = k.getType();
        // Only soft token types are stored; any other type also clears an older stored entry.
        if (!type.isSoft()) {
            this.logger2.logWithFlag(String.format("saveStKey failed due current 'K' is %s", new Object[]{type}), true);
            resetAuth();
            return;
        }
        BaseClient client = BaseClient.getInstance();
        TokenData tokenData = null;
        byte[] value = null;
        try {
            // An encoding failure is logged and leaves value null, which falls through to the
            // clear-and-return branch below.
            value = BaseTokenAuth.encodeSession(k.getSessionToken(), AuthConfig.getSessionParams(), this.logger2);
        } catch (Throwable e2) {
            this.logger2.logError(String.format("saveStKey failed due broken store-token producing %s", new Object[]{k.describe()}), e2);
        }
        if (value != null) {
            tokenData = getTokenController().enqueueBytes(value, type);
        }
        if (tokenData != null) {
            token = new ByteData(tokenData.getBytes(), ByteData.DataLocation.STORAGE);
        } else {
            token = null;
        }
        // Reached when encoding or encryption yielded nothing. Storage is cleared so no older
        // token outlives this attempt.
        if (token == null) {
            resetAuth();
            this.logger2.logFatal("saveStKey failed to save \"K\"=" + k.describe());
            return;
        }
        // Stores the user name, the encrypted bytes tagged STORAGE, the key type, its flags, and
        // an expiry stamp of now plus timeoutMillis.
        LoadedTokenData dataWithToken = new LoadedTokenData(client.getUserName(), token, type, System.currentTimeMillis() + timeoutMillis, k.getFlags());
        try {
            getTokenStorage().storeToken(dataWithToken);
            if (PrefixedLogger.isTraceEnabled()) {
                this.logger2.logInfo(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", new Object[]{k.describe(), dataWithToken}));
            }
        } catch (Throwable e3) {
            // A storage failure is only logged; the previous stored entry is not cleared here.
            this.logger2.logError("saveStKey failed to save \"K\"=" + k.describe(), e3);
        }
    }
}
