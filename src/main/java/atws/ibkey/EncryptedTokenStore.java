/*
 * Wraps the keystore-backed token accessor as a process-wide singleton and adds static helpers
 * that turn a string into a Base64 encrypted token and back again. Both helpers use the same
 * lazily created instance, and they report any failure by logging it and returning null.
 */
package atws.ibkey;

import android.util.Base64;

import app.core.PrefixedLogger;

import atws.shared.app.DeviceInfo;
import atws.shared.auth.token.TokenKeyStoreAccessor;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class EncryptedTokenStore extends TokenKeyStoreAccessor {
    private EncryptedTokenStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {}

    /**
     * Builds the instance on the first call and returns that same object afterwards; any keystore
     * exception thrown while building it goes to the caller.
     */
    public static EncryptedTokenStore getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if ( instance == null ) {
            instance = new EncryptedTokenStore();
        }
        return instance;
    }

    private static EncryptedTokenStore instance = null;
    private static PrefixedLogger log = new PrefixedLogger("KSA");

    @Override
    protected boolean isLoggingEnabled() {
        // Logging is on while the demo is active or while the auth config is set up.
        return DeviceInfo.isDemoActive() || AuthConfig.isConfigured();
    }

    public static String encryptString(final String plainTextToEncryptInUTF8) {
        try {
            final byte[] utf8 = plainTextToEncryptInUTF8.getBytes("UTF-8");
            // The token bytes are Base64 encoded with the DEFAULT flag, which inserts line breaks;
            // decryptString decodes with the same flag.
            final TokenData encryptedInternalFormat = getInstance().enqueueBytes(utf8, SessionTokenType.NONE);
            return Base64.encodeToString(encryptedInternalFormat.getBytes(), Base64.DEFAULT);
        } catch (final Exception e) {
            // Any failure, including a null input that fails at getBytes, is logged and gives
            // null.
            log.logError("encryptString error: " + " " + e, e);
            return null;
        }
    }

    public static String decryptString(final String base64encrypted) {
        if (base64encrypted != null) {
            try {
                // Reverses encryptString: Base64 decode, wrap the bytes as a native token, then
                // pass it through the same store.
                final TokenData encryptedInternalFormat = TokenData.ofNativeApi(Base64.decode(base64encrypted, Base64.DEFAULT));
                final TokenData decrypted = getInstance().enqueue(encryptedInternalFormat, SessionTokenType.NONE);
                if (decrypted != null) {
                    final byte[] utf8 = decrypted.getBytes();
                    return new String(utf8, 0, utf8.length, "UTF-8");
                }
            } catch (final Exception e) {
                log.logError("decryptString error: " + " " + e, e);
            }
        }
        // Reached for null input, for any caught failure and for a null decrypted token.
        return null;
    }


}
