/*
 * Wraps the base token storage so that a stored token can be flagged for later removal instead of
 * being deleted. The overridden getToken and isTokenValid hide a flagged token, while the base
 * versions still see it. clearReadOnlyAccessKey flags the token, clearMarkedForRemoving deletes a
 * flagged one, and restoreTokenData toggles the flag.
 */
package atws.shared.persistent;

import app.core.AppLog;
import com.connection.auth2.LoadedTokenData;

public class TokenStorage2 extends TokenStorage {
    TokenStorage2(String pstKeyName, Runnable runnable) {
        super(pstKeyName, runnable);
    }

    /**
     * Emulate clear by marking PST RO record for removing.
     */
    public void clearReadOnlyAccessKey() {
        ApplicationSettings.instance.setRoUname(null);
        ApplicationSettings.instance.setEnableReadOnlyLogin(false);
        boolean stored = super.isTokenValid();
        if (stored) { // store to remove it later
            LoadedTokenData data = super.getToken();
            LoadedTokenData marked = LoadedTokenData.withFlag(data);
            try {
                storeToken(marked);
                AppLog.logWithFlag("Permanent cleared: marked to be removed " + marked, true);
            } catch (Exception e) {
                // If storing the flagged copy fails, the token is cleared outright rather than
                // left usable.
                AppLog.logError(String.format("SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing %s, clearing PST storage", data), e);
                super.clearToken();
                AppLog.logWithFlag("Permanent cleared:" + stored, true);
            }
        }
    }

    public void clearMarkedForRemoving() {
        if (isMarkedForRemoving()) {
            LoadedTokenData data = super.getToken();
            // Passes the token read through the base getter, since the overridden getToken returns
            // null for a flagged token.
            super.clearTokenValue(data);
            AppLog.logWithFlag("PstTokenStorage.clearMarkedForRemoving: " + data, true);
        }
    }

    public boolean isMarkedForRemoving() {
        LoadedTokenData token = super.getToken();
        return token != null && token.isMarkedForRemove();
    }

    @Override public boolean isTokenValid() {
        // token should exist and not be marked for remove
        return super.isTokenValid() && !super.getToken().isMarkedForRemove();
    }

    @Override public LoadedTokenData getToken() {
        LoadedTokenData token = super.getToken();
        return token == null || token.isMarkedForRemove() ? null : token;
    }

    @Override public void clearToken() {
        // Reads through the base getter so that a flagged token is cleared too.
        LoadedTokenData token = super.getToken();
        clearTokenValue(token);
    }

    public LoadedTokenData restoreTokenData() {
        LoadedTokenData token = super.getToken();
        LoadedTokenData toggled = null;
        try {
            // toggled is assigned before storeToken, so if storing fails the returned token is one
            // that was never persisted; if toggleFlag itself throws, null is returned.
            toggled = LoadedTokenData.toggleFlag(token);
            storeToken(toggled);
            // Puts back the read-only username that clearReadOnlyAccessKey cleared, taken from the
            // token's decrypted data.
            ApplicationSettings.instance.setRoUname(toggled.getDecryptedData());
            AppLog.logWithFlag("PstTokenStorage.restoreTokenData:" + toggled, true);
        } catch (Exception e) {
            AppLog.logError(String.format("Failed to restore \"%s\"", token), e);
        }
        return toggled;
    }
}
