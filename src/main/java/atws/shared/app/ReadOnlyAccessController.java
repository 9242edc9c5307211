/*
 * Manages the read-only (PST) permanent token: it decides at login whether read-only access may
 * stay, produces and saves the token, and loads it back from persistent storage. doLogin first
 * checks session readiness and the server-side read-only code, and disables read-only when either
 * check fails. Otherwise it commits storage for paper sessions, or asks for a permanent token when
 * the login params need a PST. Produced tokens reach savePst, which encodes the session token with
 * the pc value, wraps it through createTokenData and stores it in the alerts token store.
 * PstCallback carries a user-requested activation back to an activity, switching dialogs 45 and 46
 * and running the success action.
 */
package atws.shared.app;

import android.app.Activity;

import app.auth.LoginCallback;
import app.auth.UserCredentials;
import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.PrefixedLogger;
import app.core.SsoError;
import app.user.UserSession;

import atws.shared.ResourceIds.StringIds;
import atws.shared.auth.token.BaseTokenAuth;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.TokenStorage;
import atws.shared.persistent.TokenStorage2;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthMechanism;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.SessionToken;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;
import com.connection.connect.SessionSettings;
import com.connection.util.BigNum;

import java.security.InvalidParameterException;

public class ReadOnlyAccessController extends BaseTokenAuth {

    public static Integer readOnlyDeniedCode = 2;
    /**
     * doLogin compares the app config's read-only code against this value; any other value,
     * readOnlyDeniedCode included, counts as a server-side restriction.
     */
    public static Integer readOnlyAllowedCode = 1;
    /**
     * Filled by PstCallback.onError on the UI thread right before dialog 46 is shown;
     * getErrorDetails returns it.
     */
    private SsoError errorDetails;

    private SessionTokenType permTokenType() {
        return SessionTokenType.PERM_TOKEN;
    }

    /**
     * The PST lives in the alerts store of the persistent storage; loading, storing, saveAndNotify
     * and the removal check use it, while isReadOnlyEnabled and disableReadOnly use the outer
     * store.
     */
    private static TokenStorage2 getPersistentStore2() {
        return getPersistentStore().getAlerts();
    }

    public SsoError getErrorDetails() {
        return errorDetails;
    }

    @Override
    protected String getPcString() {
        return NetworkIdentity.getInstance().getCompositeKey();
    }

    public void saveToken(final UserCredentials credentials_) {
        // Token data is cleared on the credentials first, and then the same object is handed to
        // the app instance's message handler.
        credentials_.clearTokenData();
        getAppInstance().handleMessage(credentials_);
    }

    @Override
    public void resetAuth() {
        // savePst calls this when no token record could be built; it only commits the persistent
        // storage and logs, and does not touch the alerts token store.
        AppPersistentStorage.getInstance().commit();
        getLogger().logWithFlag("ReadOnlyAccessController.clearTokenData", true);
    }

    /**
     * Returns null when the store reports no valid token, or when the token controller throws or
     * yields nothing for the stored result. Otherwise it rebuilds the record, keeping the stored
     * decrypted data, method, time and flags but using the controller's bytes marked PC_READY.
     */
    public LoadedTokenData loadInitialTokenData() {
        final TokenStorage state = getPersistentStore2();
        final boolean isLoaded = state.isTokenValid();
        if (!isLoaded) {
            log("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
            return null;
        }

        final LoadedTokenData fromStorageTokenData = state.getToken();
        TokenData tokenData = null;
        final PrefixedLogger logger = getLogger();
        try {
            tokenData = getTokenController().enqueue(
                    fromStorageTokenData.toResult(),
                    fromStorageTokenData.getMethod()
            );
        }
        catch (Throwable e) {
            // Any Throwable is logged and leaves tokenData null, so the caller gets null instead
            // of an exception.
            logger.logError("loadInitialTokenData failed to decrypt" + fromStorageTokenData, e);
        }

        LoadedTokenData initial = null;
        if (tokenData != null) {
            final ByteData bd = new ByteData(tokenData.getBytes(), ByteData.DataLocation.PC_READY);
            initial = new LoadedTokenData(
                    fromStorageTokenData.getDecryptedData(),
                    bd,
                    fromStorageTokenData.getMethod(),
                    fromStorageTokenData.getTime(),
                    fromStorageTokenData.getFlags());
            // The restored record is written to the log only when trace logging is on.
            if (PrefixedLogger.isTraceEnabled()) {
                logger.logInfo(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", initial));
            }
        }
        return initial;
    }

    /**
     * Runs on the worker thread: the mechanism's token and the current auth config value go
     * through savePst, and the result goes to updateCredentials. A null token only logs an alert,
     * and an Exception thrown while saving is logged and not rethrown.
     */
    public void generateB2fro(final AuthMechanism mechanism) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                log("On B2FRO click processing!", true);
                // The current auth config value is passed to savePst in the pc position.
                final BigNum sessionData = AuthConfig.current();
                final BigNum token2Produce = mechanism.getToken();
                if (token2Produce != null) {
                    try {
                        // savePst returns null when saving is refused, and that null is still
                        // handed to updateCredentials.
                        final byte[] tokenData = savePst(token2Produce, sessionData);
                        getAppInstance().updateCredentials(tokenData);
                    }
                    catch (Exception e) {
                        AppLog.logError("Failed to save B2FRO!", e);
                    }
                } else {
                    AppLog.logAlert("B2FRO failed to generate!");
                }
            }
        });
    }

    @Override
    protected void doLogin(MobileAuthParams authParams_) {
        boolean sessionReady = BaseClient.isSessionReady();
        // Allowed only when both hold: for example, a ready session with code 1 is allowed, while
        // code 2 or a session that is not ready is restricted.
        final boolean isRestricted = !(sessionReady && AppLog.isSameCode(readOnlyAllowedCode, getAppConfig().getReadOnlyCode()));
        if (isRestricted) {
            AppLog.logWithFlag("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
        }
        if (isRestricted) {
            // A restriction refreshes the store, removes the client's permanent token and ends the
            // login handling here.
            disableReadOnly();
            return;
        }
        // Read-only counts as on when the store is loaded or the user setting enables it, and
        // either case marks the read-only ad as shown.
        final boolean isEnableReadOnly = isReadOnlyEnabled() || ApplicationSettings.instance.isEnableReadOnlyLogin();

        if (isEnableReadOnly) {
            ApplicationSettings.instance.setReadOnlyAccessAdShown(true);
        }
        UserSession db = Providers.getAppFacade().getDatabase();
        boolean isPaper = db != null && UserCredentials.isPaperSession((SessionSettings) db.getAccount());
        // Paper sessions only commit storage and never produce a token, even with read-only on;
        // with read-only off and no paper session nothing happens.
        if (!isEnableReadOnly && !isPaper) {
            return;
        } else if (isPaper) {
            getPersistentStore().commit();
            return;
        } else if (authParams_ != null && authParams_.needsPst() && AuthConfig.isPstEnabled()) {
            produceToken(AuthConfig.current(), new TokenProducerCallback() {
                @Override
                public void onTokensProduced(BigNum sessionToken_, BigNum pc_, SessionTokenType tokenType_) {
                    try {
                        savePst(sessionToken_, pc_);
                        AppLog.logWithFlag("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                    } catch (SessionCoding.CodingException e) {
                        // Coding failures go through the same path as producer errors.
                        onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMsg_) {
                    // A callback with no activity and no success action logs, disables read-only
                    // and shows no dialog.
                    new PstCallback(null, null).onLoginError(errorMsg_);
                    AppLog.logAlert(errorMsg_);
                }
            }, permTokenType());
        }
    }

    public Integer getAccessCode() {
        // The config's session id is returned on first run only, and null on every later run.
        return getAppInstance().isFirstRun()
                ? getAppConfig().getSessionId()
                : null;
    }

    public boolean isReadOnlyEnabled() {
        // Only the outer persistent store's loaded state counts here; the alerts token store is
        // not checked.
        return getPersistentStore().isLoaded();
    }

    public static void clearReadOnlyToken() {
        // Both this and disableReadOnly remove the client's permanent token; they differ in the
        // storage step done first.
        getPersistentStore2().saveAndNotify();
        BaseClient.getInstance().removePermToken();
    }

    public static void disableReadOnly() {
        // Runs on server restriction and on every PstCallback error.
        getPersistentStore().refresh();
        BaseClient.getInstance().removePermToken();
    }

    public void requestReadOnlyAccess(final Runnable runOnSuccess) {
        requestReadOnlyAccess(runOnSuccess, getActivity());
    }

    /**
     * Missing session data fails at once through onError, which also disables read-only. If the
     * store is not marked for removing, a progress dialog opens and Control starts the read-only
     * flow, whose callback closes it later. If it is marked, the token data is restored with no
     * dialog, and runOnSuccess runs only when the restore returns something.
     */
    public void requestReadOnlyAccess(final Runnable runOnSuccess, final Activity activity) {
        PstCallback pc_ = new PstCallback(runOnSuccess, activity);
        if (AuthConfig.getSessionData()==null) {
            pc_.onError("Read only access requested, while auth data is missing!");
        } else if (!getPersistentStore2().isMarkedForRemoving()) {
            pc_.showProgressDialog();
            Control.getInstance().startReadOnly(pc_);
        } else {
            if (getPersistentStore2().restoreTokenData() != null && runOnSuccess != null) {
                runOnSuccess.run();
            }
        }
    }

    public void reportFailure(String msg) {
        // Uses the same error path as a failed request: alert log, read-only disabled, and on the
        // current activity the progress dialog is swapped for the failure dialog.
        PstCallback cbk = new PstCallback(null, getActivity());
        cbk.onError(msg);
    }

    /**
     * Returns the encoded bytes, or null when saving is refused. It refuses when isAllowed rejects
     * the account or when logged in but the session is not ready, and both cases commit storage
     * first. A CodingException is logged and rethrown, and any other Throwable is logged and
     * swallowed.
     */
    private byte[] savePst(final BigNum sessionToken_, final BigNum pc_) throws SessionCoding.CodingException {
        final UserSession db = getAppInstance().getDatabase();
        UserCredentials acc = db != null ? db.getAccount() : null;
        if (!isAllowed(acc)) {
            getPersistentStore().commit();
            if (UserCredentials.isPaperSession((SessionSettings) acc)) {
                AppLog.logWithFlag("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login" +
                        " with PAPER mode", true);

            } else if (UserCredentials.isDemoUser(acc)) {
                AppLog.logWithFlag("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login" +
                        " with SHARED DEMO user", true);
            }
            return null;
        } else if (Control.getInstance().isLoggedIn() && !BaseClient.isSessionReady()) {
            getPersistentStore().commit();
            BaseClient.logAccountState("ReadOnlyAccessController.savePst: PST is restricted due:");
            return null;
        }
        // Only the masked form of the token ever reaches the logs.
        final String sessionTokenMask = SessionToken.maskToken(sessionToken_);
        final PrefixedLogger logger = getLogger();
        byte[] storeTokenData = null;
        try {
            storeTokenData = encodeSession(sessionToken_, pc_, logger);
            final String userName = BaseClient.getInstance().getAccountId();
            final LoadedTokenData ltd = createTokenData(storeTokenData, userName);
            // createTokenData returns null only for null bytes, and that case calls resetAuth
            // instead of storing.
            if (ltd != null) {
                getPersistentStore2().storeToken(ltd);
                // The account id is kept as the read-only user name next to the stored token.
                ApplicationSettings.instance.setRoUname(userName);
                logger.logInfo(String.format("savePstKey:Latest pst saved \"%s\" into persistence item \"%s\"", sessionTokenMask, ltd));
            } else {
                resetAuth();
            }
        }
        catch (SessionCoding.CodingException e) {
            logger.logError(String.format("saveStKey:Failed due broken store-token producing ", sessionTokenMask), e);
            throw e;
        }
        catch (Throwable e) {
            logger.logError("savePstKey:Failed to save \"PST\"=" + sessionTokenMask, e);
        }
        // If encoding succeeded but a later step threw, the encoded bytes are still returned even
        // though nothing was stored.
        return storeTokenData;
    }

    /**
     * Builds a PERM_TOKEN record: the token controller processes the raw bytes, the result is
     * marked STORAGE and stamped with the current time. Flags are 4 when the controller reports
     * fallback and 0 otherwise. Null input gives null.
     */
    public LoadedTokenData createTokenData(byte[] sessionOrPemData, String userName) {
        LoadedTokenData ltd = null;
        if (sessionOrPemData != null) {
            SessionTokenType method = SessionTokenType.PERM_TOKEN;
            final TokenData td = getTokenController().enqueueBytes(sessionOrPemData, method);
            final ByteData bd = new ByteData(td.getBytes(), ByteData.DataLocation.STORAGE);
            final long flags = td.isFallback() ? 4L : 0L;
            ltd = new LoadedTokenData(userName, bd, method, System.currentTimeMillis(), flags);
        }
        return ltd;
    }

    @Override
    protected String getLogTag() {
        return "PST: ";
    }

    /**
     * One activation request: it receives produced tokens or errors, saves the PST, and updates
     * the activity's dialogs on the UI thread. The activity and the success action may be null,
     * which skips all UI work or the success step.
     */
    private class PstCallback implements LoginCallback, TokenProducerCallback {
        private final Activity activity;
        private final Runnable runOnSuccess;

        /**
         * Dialog 45 is shown through runOnUiThread, so this may be called from any thread; without
         * an activity it does nothing.
         */
        public void showProgressDialog() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showDialog(45);
                    }
                });
            }
        }

        private PstCallback(final Runnable runOnSuccess, Activity a) {
            this.runOnSuccess = runOnSuccess;
            this.activity = a;
        }

        @Override
        public long getTimeoutMillis() {
            // 30 * 1000 ms gives the login 30 seconds.
            return 30 * 1000;
        }

        @Override
        public void onLoginError(final String errorMsg_) {
            onError(errorMsg_);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void retryWithPc(String pc_) {
            // Retries token production from the given pc with this same callback, so the outcome
            // again arrives at onTokensProduced or onError.
            produceTokenFromPc(pc_, this, permTokenType());
        }

        /**
         * Logs and disables read-only first. Then, on the UI thread, progress dialog 45 is
         * replaced by failure dialog 46, with errorDetails set before the dialog is shown so that
         * it holds this message.
         */
        @Override
        public void onError(final String errorMsg_) {
            AppLog.logAlert("RO failed: " + errorMsg_);
            disableReadOnly();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                        errorDetails = new SsoError(
                                AppResources.getString(StringIds.EXPRESS_LOGIN_ACTIVATION_FAILED), errorMsg_);
                        activity.showDialog(46);
                    }
                });
            }
        }

        @Override
        public void onTokensProduced(final BigNum sessionToken_, final BigNum pc_, final SessionTokenType tokenType_) {
            // The progress dialog is closed before the outcome is known, so it closes on success
            // and on failure alike.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                    }
                });
            }
            if (pc_ != null) {
                // The pc is stored in the auth config before savePst runs.
                AuthConfig.setPcData(pc_);
                try {
                    savePst(sessionToken_, pc_);
                    // runOnSuccess runs whenever savePst returns, including when it refused to
                    // save and returned null.
                    if (runOnSuccess != null) {
                        runOnSuccess.run();
                    }
                } catch (SessionCoding.CodingException e) {
                    AppLog.logError("pst fail", e);
                    onError("pst fail");
                } catch (InvalidParameterException ie_) {
                    AppLog.logError("pst fail", ie_);
                    onError("pst fail");
                }
            }  else {
                // Without a pc value nothing is saved and the request fails.
                onError("Read Only access arrived, while auth pc data is missing!");
            }
        }
    }
}
