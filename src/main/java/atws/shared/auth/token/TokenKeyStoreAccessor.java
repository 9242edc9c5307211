/*
 * Encrypts and decrypts token bytes with Android keystore keys chosen by session token type. It
 * also supplies the per-type settings the base accessor asks for: the key alias, the key validity
 * and the action taken when a key is deleted. enqueueBytes first makes sure the key exists and
 * encrypts with it; for key-stored types it falls back to an XOR encoding keyed by the network
 * session key. enqueue reverses whichever form the TokenData records. Only TST_TOKEN keys get a
 * validity end, the next Sunday 01:00 computed by expiryMillisAt.
 */
package atws.shared.auth.token;

import android.content.Context;
import android.util.Base64;

import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.shared.app.BaseClient;
import atws.shared.connection.Providers;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthType;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;
import com.connection.util.ReceiveBuffer;
import com.connection.util.XorCodec;
import com.ib.keystore.AliasProvider;
import com.ib.keystore.KeyStoreAccessor;
import com.ib.settings.AppLogger;
import com.ib.util.Logger2;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;

public class TokenKeyStoreAccessor extends KeyStoreAccessor implements ReceiveBuffer {
    @Override
    protected long getValidityMillis(Object dataType) {
        return computeExpiry((SessionTokenType) dataType);
    }

    @Override
    protected String toAlias(Object dataType) {
        return getKeyAlias((SessionTokenType) dataType);
    }

    @Override
    protected void deleteKey(Object dataType) {
        // Deleting a key for a type clears the client's tokens of the AuthType that has the same
        // type id.
        saveTokenType((SessionTokenType) dataType);
    }

    public TokenKeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    }

    @Override
    protected boolean isLoggingEnabled() {
        return AuthConfig.isLoggingEnabled();
    }

    @Override
    protected void logError(String msg, Throwable t) {
        getLogger().logError(msg, t);
    }

    protected void saveTokenType(SessionTokenType dataType) {
        BaseClient client = BaseClient.getInstance();
        client.clearTokens(AuthType.fromId(Integer.valueOf(dataType.getTypeId())), true);
    }

    @Override
    protected Logger2 createLogger() {
        return new AppLogger("KeyStoreAccessor:");
    }

    protected String getKeyAlias(SessionTokenType dataType) {
        return resolveKeyAlias(dataType);
    }

    protected long computeExpiry(SessionTokenType dataType) {
        // Only TST_TOKEN gets a time limit, the upcoming Sunday 01:00; every other type returns 0.
        return dataType == SessionTokenType.TST_TOKEN ? expiryMillis(true) : 0L;
    }

    public enum KeyStoreAlias implements AliasProvider {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
        PIN_TST_KEY_STORE_ALIAS("PIN_TST"),
        COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY");
        
        private final String alias;

        @Override
        public String getAlias() {
            return this.alias;
        }

        private KeyStoreAlias(String alias2) {
            this.alias = alias2;
        }

        @Override
        public String toString() {
            return this.alias;
        }
    }

    private static String resolveKeyAlias(SessionTokenType dataType) {
        String alias;
        // The types in this first group share one alias and therefore one key, while TST_TOKEN and
        // TST_PIN_TOKEN each get their own. Any other type yields null after an alert, and callers
        // receive that null.
        if (dataType == SessionTokenType.NONE || dataType == SessionTokenType.K_IN_MEMORY || dataType == SessionTokenType.SOFT_TOKEN
                || dataType == SessionTokenType.PERM_TOKEN || dataType == SessionTokenType.SST_TOKEN) {
            return KeyStoreAlias.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.getAlias();
        }
        if (dataType == SessionTokenType.TST_TOKEN) {
            alias = KeyStoreAlias.FINGERPRINT_TST_KEY_STORE_ALIAS.getAlias();
        } else {
            alias = dataType == SessionTokenType.TST_PIN_TOKEN ? KeyStoreAlias.PIN_TST_KEY_STORE_ALIAS.getAlias() : null;
        }
        if (alias == null) {
            AppLog.logAlert("Failed to provide keystore alias for token:" + dataType);
        }
        return alias;
    }

    protected static long expiryMillis(boolean isTest) {
        return expiryMillisAt(isTest, Calendar.getInstance());
    }

    // Moves to the nearest Sunday 01:00:00, forward or backward in time depending on the flag
    protected static long expiryMillisAt(boolean isTest, Calendar cal) {
        long nowMillis = cal.getTimeInMillis();
        boolean shiftDay;
        // Field 7 is DAY_OF_WEEK and 1 is SUNDAY. On a Sunday the choice depends on 01:00 that
        // day: forward mode moves on only at or after 01:00, and backward mode moves back only
        // before it. The calendar is then reset to the original instant.
        if (cal.get(7) == 1) {
            setTimeOfDay(cal);
            shiftDay = isTest ? nowMillis >= cal.getTimeInMillis() : nowMillis < cal.getTimeInMillis();
            cal.setTimeInMillis(nowMillis);
        } else {
            shiftDay = true;
        }
        while (shiftDay) {
            // Steps one day (86,400,000 ms) at a time until a Sunday is reached. Example, forward:
            // Wednesday 10:00 steps to Sunday and becomes Sunday 01:00:00. Sunday 02:00 moves a
            // full week ahead, while Sunday 00:30 stays on the same day.
            cal.setTimeInMillis(cal.getTimeInMillis() + (isTest ? 86400000L : -86400000L));
            shiftDay = cal.get(7) != 1;
        }
        // Sets hour of day 1, minute 0 and second 0; milliseconds are left as they were.
        setTimeOfDay(cal);
        return cal.getTimeInMillis();
    }

    private static void setTimeOfDay(Calendar cal) {
        cal.set(11, 1);
        cal.set(12, 0);
        cal.set(13, 0);
    }

    public void resetKeyStore(Context context) {
        // Ensures the key behind the shared alias used by NONE exists.
        ensureKeyExists(SessionTokenType.NONE, context);
    }

    @Override
    public TokenData enqueueBytes(byte[] serialized, SessionTokenType tokenType) {
        TokenData result = null;
        // The key is created if missing before each encryption, using the application context.
        ensureKeyExists(tokenType, Providers.getServiceProvider().getContext().getApplicationContext());
        try {
            result = TokenData.ofNativeApi(encrypt(tokenType, serialized));
        } catch (Throwable t) {
            AppLog.logError(String.format("KeyStoreAccessor:failed to encrypt data by key=%s", new Object[]{tokenType}), t);
        }
        // The fallback applies only to types whose isKeyStored is true; other types return null
        // when the keystore fails. It Base64-encodes the bytes into UTF-8 text, then XOR-encodes
        // that text with the current network session key, so only that same key can read it back.
        if (result == null && tokenType.isKeyStored()) {
            try {
                result = TokenData.ofFallback(XorCodec.encodeKeyed(new String(Base64.encode(serialized, 0), "UTF-8"), NetworkIdentity.getInstance().getSessionKey().getBytes()));
                AppLog.info(String.format("KeyStoreAccessor:%s encrypted by fallback case", new Object[]{tokenType}));
            } catch (Throwable t2) {
                AppLog.logError(String.format("KeyStoreAccessor:failed to fallback-encrypt data by key=%s", new Object[]{tokenType}), t2);
            }
        }
        return result;
    }

    @Override
    public TokenData enqueue(TokenData dataIn, SessionTokenType tokenType) {
        byte[] data;
        // The isNativeApi flag, set by ofNativeApi or ofFallback, picks the matching decoder.
        if (dataIn.isNativeApi()) {
            data = null;
            try {
                data = decrypt(tokenType, dataIn.getBytes());
            } catch (Exception e) {
                AppLog.logError(String.format("Failed to decrypt dataIn by key=%s", new Object[]{tokenType}), e);
            }
        } else {
            try {
                // Reverses the fallback: XOR-decode with the session key, read the result as
                // UTF-8, then Base64-decode. Any failure gives null.
                data = Base64.decode(XorCodec.decodeKeyed(dataIn.getBytes(), NetworkIdentity.getInstance().getSessionKey().getBytes()).getBytes("UTF-8"), 0);
            } catch (Throwable th) {
                AppLog.logAlert(String.format("KeyStoreAccessor:failed to fallback-decrypt data by key=%s", new Object[]{tokenType}));
                data = null;
            }
        }
        if (data != null) {
            // The result keeps the source recorded in the input; a failed decode returns null
            // instead of throwing.
            return new TokenData(data, dataIn.getSource());
        }
        return null;
    }
}
