package atws.shared.raltara;

import app.core.PrefixedLogger;

import atws.shared.app.BaseClient;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenData;

/**
 * Access to the stored push (SST) token: it is handed out while it is valid and not expired, and
 * an expired one is cleared.
 */
public class SstAccessController {
    private final PrefixedLogger m_logger = new PrefixedLogger("SST: ");

    private static TokenStorage getTokenStorage() {
        return AppPersistentStorage.getInstance().getNotifications();
    }

    public void resetAuth() {
        getTokenStorage().clearToken();
    }

    /**
     * The stored token, decrypted through the key store, or null when there is none or it expired.
     */
    public LoadedTokenData loadInitialToken() {
        TokenStorage store = getTokenStorage();
        if (!store.isTokenValid()) {
            return null;
        }
        LoadedTokenData stored = store.getToken();
        if (stored.getTime() < System.currentTimeMillis()) {
            store.clearToken();
            return null;
        }
        TokenData tokenData;
        try {
            tokenData = BaseClient.getInstance().getKeyStore().enqueue(stored.toResult(), stored.getMethod());
        } catch (Throwable e) {
            m_logger.logError("loadInitialToken failed to decrypt " + stored, e);
            return null;
        }
        if (tokenData == null) {
            return null;
        }
        ByteData token = new ByteData(tokenData.getBytes(), ByteData.DataLocation.PC_READY);
        return new LoadedTokenData(stored.getDecryptedData(), token, stored.getMethod(), stored.getTime(), stored.getFlags());
    }
}
