/*
 * Manages a stored session token (TST) that lets a user log back in after a fingerprint or
 * device-lock check. During login, doLogin asks the base class to produce a token.
 * onTokensProduced then encodes it through the token controller and saves it in the user's token
 * storage, with the account id and a timestamp. checkLoginWithTst decides whether the stored token
 * is still usable. startAuth runs the authentication prompt, whose AuthCallback loads the token
 * and finishes the TokenRequest with it and the request's non-TST tokens.
 */
package atws.shared.auth.token;

import com.ib.fingerprint.FingerprintAuthManager;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.SimulationToggle;

import app.user.UserSession;

import atws.shared.util.UiUtils;
import atws.shared.app.BaseClient;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionToken;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;

import com.connection.util.BigNum;

import com.ib.fingerprint.FingerprintCallback;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TstAccessController extends BaseTokenAuth implements BaseTokenAuth.TokenProducerCallback {
    /**
     * Maximum token age in milliseconds: 108000000 ms is 30 hours. isTokenTimestampValid rejects
     * anything older before its per-type checks. The field is not final, so it can be changed at
     * runtime.
     */
    public static long tokenTtlMillis = 108000000L;
    /**
     * When it reads true, loadTokenData reverses the byte order of the loaded token, so the login
     * that follows fails.
     */
    public static final SimulationToggle CORRUPTION_TEST_FLAG = new SimulationToggle.UnsetToggle("TST BYTE DATA CORRUPTION TO FAIL LOGIN:");

    /**
     * Callback of the most recent startAuth call; each call replaces it.
     */
    private FingerprintCallback authCallback;

    FingerprintCallback getAuthCallback() {
        return authCallback;
    }

    /**
     * Every token read, write and clear goes through the per-user settings of the persistent
     * store.
     */
    private TokenStorage getTokenStore() {
        return getPersistentStore().getUserSettings();
    }

    @Override
    protected String getPcString() {
        // Appends the token type label to the device composite key.
        return NetworkIdentity.getInstance().getCompositeKey() + SessionTokenType.TST_TOKEN.getLabel();
    }

    @Override
    public void resetAuth() {
        getTokenStore().clearToken();
        getLogger().logWithFlag("TstAccessController.clearTokenData", true);
    }

    @Override
    protected void doLogin(MobileAuthParams params) {

        // A session that is not ready both clears the stored token and stops token production
        // below.
        boolean sessionReady = BaseClient.isSessionReady();
        //Clear data if user has changed
        if ((getTokenStore().isTokenValid() && !AppLog.equalsIgnoreEmpty(getTokenStore().getTokenName(), getAppInstance().getAccountId())) || !sessionReady) {
            // Besides the account change, an unready session also triggers this reset.
            resetAuth();
        }
        if (!sessionReady) {
            BaseClient.logAccountState("TstAccessController.onPaidLoggedIn: TST is restricted due next parameters: ");
            return;
        } else if (params.hasPublish() && params.needsTst() && AuthConfig.isTstAllowed()) {
            // A PIN-based login requests TST_PIN_TOKEN, any other login TST_TOKEN. Results arrive
            // in onTokensProduced or onError.
            produceToken(AuthConfig.getInstance(), this, params.isTstBasedOnPin() ? SessionTokenType.TST_PIN_TOKEN : SessionTokenType.TST_TOKEN);
        }
    }

    public void generateStoreKeyIfNecessary(final Context context) {
        // With zero duration and no forcing, a key is only generated when the current one is
        // missing or about to expire.
        generateStoreKeyIfNecessary(context, 0L, false);
    }

    /**
     * Returns true only when a key was generated. If the device offers no authentication,
     * getTokenType is null and nothing is generated.
     */
    public boolean generateStoreKeyIfNecessary(final Context context, long duration, boolean forced) {
        boolean created = false;
        SessionTokenType type = getTokenType();

        if (type != null) {
            created = generateStoreKeyFor(type, duration, forced, context);
            if (created) {
                // A new key makes the stored token unusable
                getTokenStore().clearToken();
            }
        } else {
            AppLog.logWithFlag(String.format("TST: TstAccessController.generateStoreKeyIfNecessary no any TST token allowed: isLockOrFingerprintAvailable=%s, isFingerprintAvailable=%s", FingerprintAuthManager.canAuthenticate(), FingerprintAuthManager.isNativeFingerprintReady()), true);
        }
        return created;
    }

    private boolean generateStoreKeyFor(SessionTokenType type, long duration, boolean forced, final Context context) {
        boolean created = false;
        // forced regenerates even a valid key; otherwise a key is made only when isKeyValid fails.
        if (!isKeyValid(type) || forced) {
            getTokenController().generateKey(type, duration, true, context);
            created = true;
        }
        return created;
    }

    /**
     * Checks cryapto stuff and validity of the key
     */
    public boolean hasValidKey() {
        // Without a token controller or device authentication nothing is usable, so this returns
        // false before the keystore is touched.
        if (getTokenController() == null || !FingerprintAuthManager.canAuthenticate()) {
            return false;
        }
        return hasStoredValidKey();
    }

    /**
     * Checks if the key is valid
     */
    private boolean hasStoredValidKey() {
        SessionTokenType type = getTokenType();

        if (type == null) {
            return false;
        }

        return isKeyValid(type);
    }

    /**
     * A key counts as valid only if its certificate stays valid for more than one more minute. Any
     * exception while reading the keystore is logged and reported as invalid.
     */
    private boolean isKeyValid(SessionTokenType type) {
        KeyStore.PrivateKeyEntry entry = null;
        X509Certificate certificate = null;
        Date notAfter = null;
        Long certVlTime = null;
        boolean valid = false;

        try {
            entry = getTokenController().getEntry(type);
            certificate = entry == null ? null : (X509Certificate) entry.getCertificate();
            notAfter = certificate != null && certificate.getNotAfter() != null ? certificate.getNotAfter() : null;
            // Time left minus a 60000 ms margin. With notAfter 30 s ahead, certVlTime is -30000
            // and the key is invalid; with notAfter 5 minutes ahead it is 240000 and the key is
            // valid.
            certVlTime = notAfter != null ? ((notAfter.getTime() - (System.currentTimeMillis() + 60000L))) : null;
            valid = certVlTime != null && certVlTime > 0;

            if (valid) {
                log("KStore key valid till " + notAfter + " now:" + new Date(), isLoggingEnabled());
            } else {
                // Logs which step failed: missing entry, missing certificate, or minutes left
                // after the margin.
                log("KStore key NOT valid! 'key null'=" + (entry == null) + " 'cert_null'=" + (certificate == null) + " 'cert_time_diff'=" + (certVlTime == null ? "null" : ((certVlTime / 60000L) + " minutes")), isLoggingEnabled());
            }
        } catch (Throwable th) {
            getLogger().logError("Failed to retrieve tst key!", th);
        }
        return valid;
    }

    public LoadedTokenData getTokenData() {
        // Returns the stored token only when checkLoginWithTst(true) passes, so auto-reconnect
        // must be enabled as well.
        return canLogin() ? getTokenStore().getToken() : null;
    }

    /**
     * Checks the token's age in two stages: first the shared TTL, then a rule for each token type.
     * Any other type is rejected.
     */
    private boolean isTokenTimestampValid(LoadedTokenData tokenData) {
        final long tsMs = tokenData.getTime();
        final long now = System.currentTimeMillis();
        final long diffMs = now - tsMs;

        //first check simple TTL
        if ((diffMs > tokenTtlMillis)) {
            // A zero timestamp yields a difference of about the current epoch time, far beyond the
            // TTL; the log flags that case.
            log("timestamp failed TTL check! 0 stamp:" + (tsMs == 0), isLoggingEnabled());
            return false;
        }

        //check if token older then last past sunday if newer then valid, it is weekly reset logic
        final boolean valid;
        if (tokenData.getMethod() == SessionTokenType.TST_TOKEN) {
            boolean afterSunday = true;
            long pastSunday = UiUtils.pastSundayMillis(false);
            // A token fails here only when it was stamped before the most recent past Sunday
            // boundary and is checked after it. For example, a token stamped Saturday and checked
            // Monday fails even if it is under 30 hours old.
            if (now > pastSunday && tsMs < pastSunday) {
                afterSunday = false;
            }
            valid = afterSunday;
            String sundayString = String.format("(past sunday=%s, TST timestamp=%s)", LoadedTokenData.DATE_FORMAT.format(new Date(pastSunday)), LoadedTokenData.DATE_FORMAT.format(new Date(tsMs)));
            log((valid ? "timestamp valid" : " timestamp failed TTL weekly check!") + sundayString, isLoggingEnabled());
        } else if (tokenData.getMethod() == SessionTokenType.TST_PIN_TOKEN) {
            String msg = String.format("(TST PIN timestamp=%s)", LoadedTokenData.DATE_FORMAT.format(new Date(tsMs)));
            // PIN tokens last 12 hours (43200000 ms) from their stamp: one stamped at 08:00 is
            // valid until just before 20:00. The 30-hour TTL above is therefore never the limiting
            // check for them.
            valid = now < tsMs + 43200000L;
            log((valid ? "pin timestamp valid" : "pin timestamp failed 12h check!") + msg, isLoggingEnabled());
        } else {
            valid = false;
        }
        return valid;
    }

    public boolean canLogin() {
        return checkLoginWithTst(true);
    }

    /**
     * Primary method for status check.
     */
    public boolean checkLoginWithTst(boolean autoReconnect) {
        // Device authentication must be available before the stored token is even read.
        if (!FingerprintAuthManager.canAuthenticate()) {
            return false;
        }

        // The app's auto-reconnect setting matters only when autoReconnect is true;
        // isUserTokenMatching passes false to skip it.
        if (autoReconnect && !ApplicationSettings.instance.isAutoReconnect()) {
            return false;
        }
        boolean result = false;
        // With no stored token, the result stays false and nothing is logged.
        LoadedTokenData data = getTokenStore().getToken();

        if (data != null) {
            boolean keyDataAvailable = !data.getDecryptedData().isEmpty();
            boolean keyUserAvailable = AppLog.hasText(getTokenStore().getTokenName());
            boolean keyTimeStampValid = isTokenTimestampValid(data);
            // getTokenType follows the current device state. A token made as TST_PIN_TOKEN is
            // rejected once native fingerprint becomes ready, and the other way round.
            boolean tstTypeIsTheSame = data.getMethod() == getTokenType();
            result = keyDataAvailable && keyUserAvailable && keyTimeStampValid && tstTypeIsTheSame;
            log("Can login with TST " + result + ":: keyDataAvailable=" + keyDataAvailable + " keyUserAvailable=" + keyUserAvailable +
                    " keyTimeStampValid=" + keyTimeStampValid + " tstTypeIsTheSame=" + tstTypeIsTheSame, true);
        }
        return result;
    }

    /**
     * Checks whether the TST is created for the currently logged in user
     */
    public boolean isUserTokenMatching() {
        // Adds to checkLoginWithTst the rule that the token's stored name matches the current
        // account id, compared through equalsIgnoreEmpty.
        return checkLoginWithTst(false) && AppLog.equalsIgnoreEmpty(getAppInstance().getAccountId(), getTokenStore().getTokenName());
    }

    @Override
    public void onTokensProduced(final BigNum pst, final BigNum pc, SessionTokenType type) {
        if (pc == null) {
            onError("PST created, while auth pc data is missing!");
            return;
        }
        TokenData bytes = null;
        final UserSession db = getAppInstance().getDatabase();

        // The account is null when there is no user session; isAllowed decides what that means.
        if (!isAllowed(db != null ? db.getAccount() : null)) {
            onError("TST token creation not allowed by logged in user type halting!");
            return;
        }

        byte[] data = null;
        try {
            data = encodeSession(pst, pc, getLogger());

            // The controller returns the bytes to persist for this type; null means there is
            // nothing to store.
            bytes = getTokenController().enqueueBytes(data, type);
            if (bytes != null) {
                final ByteData tokenData = new ByteData(bytes.getBytes(), ByteData.DataLocation.STORAGE);
                // Stamped with the current account id and time, which checkLoginWithTst and
                // isTokenTimestampValid later read back.
                final LoadedTokenData latest = new LoadedTokenData(getAppInstance().getAccountId(), tokenData, type, System.currentTimeMillis(), 0);
                getTokenStore().storeToken(latest);
                // The masked token is appended to the log only when logging is enabled.
                log("Latest saved!" + (isLoggingEnabled() ? SessionToken.maskToken(pst) : ""), true);
            } else {
                onError("Failed to produce TST for storage!");
            }
        } catch (Throwable th) {
            getLogger().logError("Failed to produce TST for storage!", th);
            onError("Failed to produce TST for storage!");
        }
    }

    @Override
    public void onError(String error) {
        getLogger().warn(error);
        // Clearing here means a failed production also leaves no earlier token behind.
        getTokenStore().clearToken();
    }

    public void startAuth(final TokenRequest request) {
        // The current time serves as the callback uid that results must echo.
        authCallback = new AuthCallback(System.currentTimeMillis(), request, request.getFragmentManager());
        FingerprintAuthManager manager = new TokenAuthController(request.getFragmentManager(), authCallback);
        manager.startAuthentication();
    }

    /**
     * Decodes the stored key through the token controller for the chosen type and wraps it as
     * PC_READY data. Returns null if anything throws, so buildTokenSet then sends only non-TST
     * tokens.
     */
    private LoadedTokenData loadTokenData(LoadedTokenData key, SessionTokenType fingerprintType) {
        LoadedTokenData touchToken = null;
        try {
            boolean fingerprintLogin = fingerprintType == SessionTokenType.TST_TOKEN;
            TokenData result = getTokenController().enqueue(key.toResult(), fingerprintType);
            long timeStamp;
            // A fingerprint login restarts the token's clock and stores the new stamp, so regular
            // fingerprint use keeps the 30-hour TTL renewed. A PIN login keeps the original stamp,
            // so its 12-hour window does not slide.
            if (fingerprintLogin) {
                timeStamp = System.currentTimeMillis();
            } else {
                timeStamp = key.getTime();
            }

            if (fingerprintLogin) {
                getTokenStore().updateTimestamp(timeStamp);
            }

            if (CORRUPTION_TEST_FLAG.valueOr(false)) {
                final byte[] bytes = result.getBytes();
                byte[] corrupt = new byte[bytes.length];
                // Writes the bytes in reverse order: index i runs from the end while j runs from
                // the start.
                for (int i = bytes.length - 1, j = 0; i >= 0; i--, j++) {
                    corrupt[j] = bytes[i];
                }
                result = TokenData.ofNativeApi(corrupt);
            }

            final ByteData bData = new ByteData(result.getBytes(), ByteData.DataLocation.PC_READY);
            touchToken = new LoadedTokenData(key.getAccountId(), bData, fingerprintType, timeStamp);
            logDefault("Loaded:" + result.getBytes().length);

        } catch (Throwable th) {
            getLogger().logError("Failed to load touch data!", th);
        }
        return touchToken;
    }

    /**
     * @return allowed TST token type by device
     */
    public SessionTokenType getTokenType() {
        // Native fingerprint gives TST_TOKEN, other device authentication gives TST_PIN_TOKEN, and
        // none gives null, which callers treat as no token allowed.
        if (FingerprintAuthManager.canAuthenticate()) {
            return FingerprintAuthManager.isNativeFingerprintReady() ? SessionTokenType.TST_TOKEN : SessionTokenType.TST_PIN_TOKEN;
        } else {
            return null;
        }
    }

    /**
     * Adds to the target only tokens whose method is not a TST type; TST entries in the source are
     * left out.
     */
    public static void copyValidTokens(LoadedTokenDataList from, LoadedTokenDataList to) {
        for (LoadedTokenData next : from.values()) {
            if (!next.getMethod().isTst()) {
                to.add(next);
            }
        }
    }

    @Override
    protected String getLogTag() {
        return "TST: ";
    }

    private class AuthCallback implements FingerprintCallback {
        /**
         * Time of the startAuth call; results must report the same value to be accepted.
         */
        private long uid;
        private final TokenRequest request;

        @Override
        public long callUid() {
            return uid;
        }

        private AuthCallback(long ts, TokenRequest request, FragmentManager manager) {
            this.uid = ts;
            this.request = request;
        }

        @Override
        public void authSucceedWithFingerprint(long uid) {
            // A mismatched uid goes to authFailed instead, so the request is still finished.
            if (isUidValid(uid)) {
                request.finish(buildTokenSet(SessionTokenType.TST_TOKEN, request));
            }
        }

        @Override
        public void authSucceedWithPin(long uid) {
            if (isUidValid(uid)) {
                request.finish(buildTokenSet(SessionTokenType.TST_PIN_TOKEN, request));
            }
        }

        @Override
        public void authFailed(String message, long uid, boolean canceled) {
            // A cancel keeps the request's non-TST tokens; any other failure finishes with an
            // empty list.
            LoadedTokenDataList list = new LoadedTokenDataList();
            if (canceled) {
                copyValidTokens(request.getTokens(), list);
            }
            request.finish(list);
        }

        private boolean isUidValid(long uid) {
            boolean valid = this.uid == uid;
            if (!valid) {
                getLogger().warn("UID check failed " + this.uid + "!=" + uid);
                // Treated as a cancel, so the request still finishes with its non-TST tokens.
                authFailed("UID check failed!", this.uid, true);
            }
            return valid;
        }

        private LoadedTokenDataList buildTokenSet(SessionTokenType type, TokenRequest request) {
            // Decodes the request's TST token first, then adds the non-TST tokens. If decoding
            // fails, only the non-TST tokens remain.
            LoadedTokenData result = loadTokenData(request.getTokens().getTstToken(), type);
            LoadedTokenDataList list = new LoadedTokenDataList();
            if (result != null) {
                list.add(result);
            }
            copyValidTokens(request.getTokens(), list);
            return list;
        }
    }
}
