package atws.app;

import app.order.QuoteCache;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.core.AppLog;

import app.control.Control;
import app.control.DisconnectReason;
import app.control.LinksCache;
import app.control.LoginError;
import app.control.ResponseCode;

import app.auth.AuthProgress;
import auth.AuthStateListener;
import auth.UpgradeTypes;
import app.auth.UserCredentials;

import bulletins.Notice;
import text.TextTemplates;
import study.TimeSeriesManager;

import app.prompt.PromptRequest;
import app.request.RequestAction;
import app.request.WatchlistSubscribeRequest;

import web.request.JpRequest;
import web.request.TabRequest;
import handlers.JsonHandler;
import messages.MessageProxy;
import links.LinkItem;
import links.LinksCallback;
import ad.images.PairedAdBrowser;

import atws.activity.base.ActivityCollapser;
import atws.activityhelper.ActivityHelper;
import atws.activity.base.BaseActivity;
import atws.activity.base.ServiceHost;
import atws.activity.columnchooser.WebAppColumnsDescriptorDownloadPayload;
import atws.activity.config.ConfigurationActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginResultListener;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.pdf.PdfContractController;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.ibkey2.IbKeyManager;
import atws.shared.localization.AppResources;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.activity.login.LoginStatusHandler;
import atws.shared.activity.quotes.RolloverProcessor;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.activity.watchlist.ResultTimeout;
import atws.shared.app.AppCallbacks;
import atws.shared.app.AppStateHolder;
import atws.shared.app.AutoLogoutManager;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DemoEmailState;
import atws.shared.app.InNutshellFyiHandler;
import atws.shared.app.InterruptFlag;
import atws.shared.app.LogoutManager;
import atws.shared.app.WeekendFlag;
import atws.shared.app.SslCertificateHandler;
import atws.shared.app.SslCertificateStore;
import atws.shared.app.WorkerThread;
import atws.shared.auth.AuthUtils;
import atws.shared.auth.token.StoreTokenManager;
import atws.shared.auth.token.TokenRequest;
import atws.shared.auth.token.TstAccessController;
import atws.shared.image.AdBrowser;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.chart.ChartHelper;
import atws.shared.connection.DialogFactory;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.dialogs.MaintenanceHoursDialog;
import atws.shared.dialogs.ProgressDialog2;
import atws.shared.ui.TextProgressBar;
import atws.shared.util.UiUtils;

import com.connection.auth2.TokenProvider;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.AuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.SwtkAuthMessage;
import com.connection.auth2.TokenAuthMechanism;
import com.connection.auth2.ByteAuthMechanism;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ServerMode;
import com.connection.connect.SessionSettings;
import com.connection.util.ServerResponse;
import com.connection.thread.DumpableThread;
import com.ib.auth.AuthToken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Session login/logout handling
 *
 */
public class LoginSubscription extends ActivityStateBinder<Activity> implements AppCallbacks {

    /**
     * Source of session-wide data used here: session tokens, server config, token lists, user info
     * and preferences. Its handleMessageFrom(credentials, mode) is the call that starts a
     * connection, used by login and by every relogin path below.
     */
    private final ClientManager app;

    /**
     * Set only by login(). The SSL, non-SSL and RECONNECT paths pass it back to handleMessageFrom
     * to log in again with the same credentials; it is null until the first login call.
     */
    private UserCredentials authParams;    // user credentials of the current login

    // state vars
    private final AsyncMessageManager dialogManager;
    /**
     * Like the async message manager, this prompt queue is registered with Control on each login
     * success, reset by stopLogin, paused for a detached activity and replayed through showPending
     * on attach; getAlerts exposes its pending prompts.
     */
    private final AsyncPromptManager alertManager;
    /**
     * Registered with Control together with the other handlers on every onLoginSuccess.
     */
    private final SuppressedMessageListener watchlistHelper;
    /**
     * Returned by getBulletinHandler and registered with Control on every login success.
     */
    private final BulletinHandler sessionHelper;
    /**
     * Returned by getFyiHandler, registered with Control on login success and reset by stopLogin.
     */
    private final InNutshellFyiHandler sharedState;
    /**
     * Set true by stopLogin when the current screen is not the onRetry class; otherwise changed
     * only through setLoginInProgress.
     */
    private boolean loginInProgress = false;

    /**
     * Registered with Control on each login success and reacts to a change of read-only mode. The
     * screen work is posted, while a requested notice is handed straight to the message manager,
     * whose pending messages attachActivity and showPendingDialogs show later.
     */
    private final AuthStateListener loginCallback = new AuthStateListener() {
        @Override public void onStateChanged(final boolean ro, boolean showNoticeDialog) {
            post(new Runnable() {
                @Override public void run() {
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        // A full-access login screen is simply closed; otherwise read-only mode
                        // collapses the stack to its root, and full mode lets a ServiceHost show
                        // its paper-account disclaimer if needed.
                        if (activity instanceof FullAccessLoginActivity) {
                            activity.finish();
                        } else if (ro) {
                            ActivityCollapser.getInstance().collapseToRoot(activity, (ActivityCallback) null);
                        } else {
                            if (activity instanceof ServiceHost) {
                                ((ServiceHost)activity).showPaperAccountDisclaimerDialogIfNeeded();
                            }
                        }
                        // Checked after the ro branches, so the configuration screen resyncs its
                        // auto-reconnect preference in either mode.
                        if (activity instanceof ConfigurationActivity) {
                            ((ConfigurationActivity)activity).syncAutoReconnectPreference();
                        }
                    }
                }
            });
            if (showNoticeDialog) {
                dialogManager.onMessageReceived(Notice.roUpdateNotice(ro));
            }
        }
    };
    /**
     * Holds the pending AuthMechanism, the auth-start callback and the demo email state, shows
     * certificate problems, and is also returned as the LoginStatusHandler.
     */
    private final SslCertificateHandler authManager = new SslCertificateHandler(this, this);

    // Initialized in initStates()
    private TwoFactorState twoFactorState;
    private AuthenticationState authState;
    /**
     * The landing state that TwoFactorState's fallback starts; onTwoFactorClicked compares the
     * bound state against it.
     */
    private PendingActionState landingState;
    private AuthWithPermanentTokenState authWithTokenState;
    private LinkDialogState messageState;
    private SslConfirmState sslConfirmState;
    private NonSslConfirmState nonSslConfirmState;
    private ProgressDialogState progressDialogState;
    private PostLoginState postLoginState;
    private UpgradeDialogState upgradeDialogState;
    private AuthErrorState authErrorState;
    private PostAuthNavigationState navigationState;
    /**
     * Message for the user, set by onAuthError and by logout failures that carry text; stopAuth
     * shows it once and clears it.
     */
    private String pendingMessage;
    private LogoutState logoutState;
    private WatchListExportState watchListExportState;
    /**
     * Unlike the other states it is created with the object rather than in initStates.
     */
    private DailyUpgradeCheckState dailyCheckState = new DailyUpgradeCheckState();

    /**
     * Creates the message managers and handlers and installs the SSL problem listener; the state
     * objects are created later by initStates.
     */
    LoginSubscription(final ClientManager app) {
        super(BaseSubscription.SubscriptionKey.EMPTY_KEY);
        this.app = app;

        dialogManager = new AsyncMessageManager(this);
        alertManager = new AsyncPromptManager(this);
        watchlistHelper = new SuppressedMessageListener();
        sessionHelper = new BulletinHandler(this);
        sharedState = new InNutshellFyiHandler();
        // Each reported certificate problem is logged with its certificate and handed to
        // authManager's problem handler for display.
        SslCertificateStore.setListener(new SslCertificateStore.SslProblemListener() {
            @Override public void onSslProblem(String hostName, X509Certificate certificate, String error) {
                AppLog.info("certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\nCertificate=" + certificate);
                authManager.getProblemHandler().showProblem(hostName, certificate, error);
            }
        });
    }

    /**
     * Returns the mechanism of the challenge in progress; sendAuthResponse, onB2fRo and
     * AuthenticationState.show each handle a null result without answering a challenge.
     */
    public AuthMechanism getAuthProcessor() {
        return authManager.getAuthState();
    }

    /**
     * The stored session token: initialized before each live connect and saved before a
     * disconnect, so a reconnect can use it.
     */
    StoreTokenManager getTokenRefresher() {
        return app.getSessionTokens();
    }

    public AsyncMessageManager getDialogManager() {
        return dialogManager;
    }

    public AsyncPromptManager getAlertManager() {
        return alertManager;
    }

    @Override public BulletinHandler getBulletinHandler() {
        return sessionHelper;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    @Override public UserCredentials getStorage() {
        return authParams;
    }

    @Override public InNutshellFyiHandler getFyiHandler() {
        return sharedState;
    }

    // the async prompts that wait to be shown
    @Override public List<PromptRequest> getAlerts() {
        return alertManager.getPendingPrompts();
    }

    public void setLoginInProgress(boolean processing) {
        loginInProgress = processing;
    }

    /**
     * Stores the mechanism as authManager's pending session. startAuthentication sets it before
     * starting TwoFactorState, whose onExecute reads it back, and null is passed once an answer
     * has been sent.
     */
    private void setAuthProcessor(AuthMechanism p) {
        authManager.setPendingSession(p);
    }

    private static ApplicationSettings getPersistentSettings() {
        return ApplicationSettings.instance;
    }

    private static Control getAppConfig() {
        return Control.getInstance();
    }

    /**
     * The screen class treated as the login entry point: PdfContractActivity in debug builds,
     * LoginActivity otherwise. isStarted and PostAuthNavigationState compare the current activity
     * against it.
     */
    public static Class<? extends Activity> onRetry() {
        return Control.isDebugBuild()
               ? PdfContractActivity.class
               : LoginActivity.class;
    }

    @Override public BaseSubscription.RetentionMode getRetention() {
        return BaseSubscription.RetentionMode.KEEP_FOREVER;
    }

    /**
     * True when nothing is bound or the bound state lies outside the authentication flow. For
     * example, with TwoFactorState or the progress dialog bound it returns false; with the error
     * or upgrade dialog bound it returns true.
     */
    public boolean isAuthPending() {
        AbstractState currentState = getBoundState();
        return currentState == null
                || (currentState != navigationState
                    && currentState != twoFactorState
                    && currentState != authState
                    && currentState != landingState
                    && currentState != progressDialogState);
    }

    /**
     * Shows the remembered message once and clears it, so a second call shows nothing; a null or
     * empty message is ignored.
     */
    public void stopAuth() {
        if (AppLog.isNotEmptyText(pendingMessage)) {
            messageState.showMessage(pendingMessage);
            pendingMessage = null;
        }
    }

    /**
     * Logs out first, handing over authParams, then remembers a text template that stopAuth shows
     * later; which template depends on whether an app upgrade is required.
     */
    @Override public void onAuthError(String msg, MobileAuthParams authParams) {
        AppLog.logAlert("authError: " + msg);
        LogoutManager.logout(DisconnectReason.REGULAR, true, LoginError.NO_ERROR, authParams);
        pendingMessage = TextTemplates.getText(
                app.isAppUpgradeRequired() ? TextTemplates.DEFAULT : TextTemplates.EMPTY);
    }

    /**
     * For a logout failure the silent login-failure path runs first, and then the failure's text,
     * if any, is kept for stopAuth. Separately, a failure with code 2, logout or not, sets the
     * progress dialog's session flag from WeekendFlag.isWeekend(), which can change the kind of
     * progress dialog on its next rebuild.
     */
    void onConnectionEvent(CommunicationFailure failure) {
        boolean isLogout = failure.isLogout();

        if (isLogout) {
            onLoggedOut();
            if (failure.hasMessage() && AppLog.isNotEmptyText(failure.getMessage())) {
                pendingMessage = failure.getMessage();
            }
        }

        if (2 == failure.getCode()) {
            setHasAnySessions(WeekendFlag.isWeekend());
        }
    }

    /**
     * Needs progressDialogState, so it is only valid after initStates.
     */
    public void setHasAnySessions(boolean hasAnySessions) {
        progressDialogState.setHasAnySessions(hasAnySessions);
    }

    /**
     * Wraps plain text in a LoginError so it takes the same path as server errors.
     */
    public void onLoginFailed(String msg) {
        onLoginFailed(new LoginError(msg));
    }

    /**
     * Supplies fresh MobileAuthParams so the main overload has somewhere to record the error.
     */
    public void onLoginFailed(final ServerResponse error) {
        onLoginFailed(error, new MobileAuthParams());
    }

    /**
     * Records the original error on authParams, but reports AuthUtils' pending error instead when
     * one is set. The 2FA flag passed on is true whenever the current screen is not the onRetry
     * class: a failure while AuthActivity is on top counts as in 2FA, while one on LoginActivity
     * in a non-debug build does not.
     */
    @Override public void onLoginFailed(final ServerResponse pendingError, final MobileAuthParams authParams) {
        final String errorMsg = AuthUtils.getPendingError();

        if (authParams != null) {
            authParams.setError(pendingError);
        }

        handleLoginError(!AppLog.isEmptyText(errorMsg)
                  ? new LoginError(errorMsg)
                  : pendingError,
                !isStarted(),
                authParams);
    }

    /**
     * True when the current activity is of the onRetry class, i.e. the login entry screen is on
     * top.
     */
    private static boolean isStarted() {
        return ActivityCollapser.isActivityOf(DialogFactory.getCurrentActivity(), onRetry());
    }

    /**
     * Logout is treated as a silent login failure, so it goes through the same logout, error-state
     * and password-clearing steps.
     */
    @Override public void onLoggedOut() {
        onLoginFailed(LoginError.SILENT, new MobileAuthParams());
    }

    // handle competition request
    @Override public void onCompetition(String message) {
        // The auth monitor stays paused until the user answers: PostLoginState's positive button
        // resumes it and resets the session, the other button logs out.
        Control.getInstance().getDispatcher().getAuthMonitor().pause();

        postLoginState.showPrompt(AppResources.getString(R.string.COMPETITION));
    }

    /**
     * Shows the progress UI, then sets its text; a recoveryTime other than -1 starts the
     * per-second countdown in setMessage.
     */
    void showProgressMessage(String msg, final String details, final long recoveryTime) {
        setProgressVisible(true);
        progressDialogState.setMessage(msg, details, recoveryTime);
    }

    void showMessage(String msg) {
        messageState.showMessage(msg);
    }

    /**
     * The flag goes straight to ProgressDialogState.setVisible: true shows the progress UI, false
     * hides it and resets its text and progress.
     */
    void setProgressVisible(boolean isLogout) {
        progressDialogState.setVisible(isLogout);
    }

    /**
     * Starts the export state, whose quotes-result and timeout callbacks both end in
     * exportFinished.
     */
    public void startWatchlistExport() {
        watchListExportState.start();
    }

    /**
     * Has a side effect: when the pending mechanism is a FlaggedAuthMechanism, which
     * onSecondFactorSelection stores, the second-factor choice in AuthConfig is reset and true is
     * returned; otherwise nothing changes.
     */
    public boolean cancelSecondFactorSelection() {
        if (authManager.getAuthState() instanceof FlaggedAuthMechanism) {
            AuthConfig.resetSecondFactor();
            return true;
        }
        return false;
    }

    /**
     * Either reconnects or logs out, then posts the error to AuthErrorState and clears the
     * password on a LoginActivity. The reconnect branch needs both a second-factor selection in
     * progress and an error without text; for example, an empty error during second-factor
     * selection reconnects, while a "Locked Out" error logs out with ERROR.
     */
    private void handleLoginError(final ServerResponse error, boolean in2FAtState, MobileAuthParams authParams) {
        AppLog.logAlert(new LoginError(error, "LoginListener.error: ").getText());

        // cancelSecondFactorSelection runs first in this condition, so the second-factor reset
        // happens even when the error has text and the logout branch is taken.
        if (cancelSecondFactorSelection() && (error == null || AppLog.isEmptyText(error.getText()))) {
            AppLog.logWithFlag(String.format("LoginSubscription.error='%s' when 2-nd Factor Selection - reconnection", error), true);
            Control.getInstance().reconnect("2-factor authentication", false);
        } else {
            LogoutManager.logout(DisconnectReason.ERROR, in2FAtState, error, authParams);
        }

        // AuthErrorState takes the inverse flag, so the 2FA flag is negated here.
        authErrorState.postAuthError(error, !in2FAtState);

        // Posted, so the password field is touched from the posted task with whatever activity is
        // current by then.
        post(new Runnable() {
            @Override public void run() {
                Activity activity = DialogFactory.getCurrentActivity();
                if (activity != null && activity instanceof LoginActivity) {
                    ((LoginActivity)activity).clearPasswordIfNeeded();
                }
            }
        });
    }

    /**
     * Clears per-session caches, registers the six event handlers with Control, logs the session
     * details, and then picks the next step from the upgrade type: "n" goes through the daily
     * upgrade check, "f" shows the upgrade dialog, and "sn", any other value or no value continue
     * to proceedAfterLogin. The chart reset and authManager.resetAuthState run after that choice
     * in every case.
     */
    @Override
    public void onLoginSuccess(AuthProgress authProgress, MobileAuthParams authParams) {
        QuoteCache.clearOrderRules();
        TipRanksUrlFormer.clearInstance();
        app.playAlertIfEnabled();

        // Registration is repeated on every successful login, relogins included.
        Control.getInstance().registerHandler(dialogManager);
        Control.getInstance().registerHandler(alertManager);
        Control.getInstance().registerHandler(watchlistHelper);
        Control.getInstance().registerHandler(loginCallback);
        Control.getInstance().registerHandler(sharedState);
        Control.getInstance().registerHandler(sessionHelper);
        Thread.yield();

        final StringBuilder sb = new StringBuilder(100);
        final String upgradeType = authProgress.getUpgradeType();
        sb.append("onLogin: ");
        sb.append(authProgress.getStatus());
        sb.append("; HeartbeatInterval: ");
        sb.append(authProgress.getHeartbeatInterval());
        sb.append("; HeartbeatTimeout: ");
        sb.append(authProgress.getHeartbeatTimeout());
        sb.append("; ReConnect: ");
        sb.append(authProgress.getReconnect());
        sb.append("; ServerName: ");
        sb.append(authProgress.getServerName());
        sb.append("; WaterMark: ");
        sb.append(authProgress.getWaterMark());
        sb.append("; UpgradeType: ");
        sb.append(upgradeType);
        sb.append("; UpgradeMessage: ");
        sb.append(authProgress.getUpgradeMessage());
        sb.append("; UpgradeUrl: ");
        sb.append(authProgress.getUpgradeUrl());
        sb.append("; RO: ");
        sb.append(authProgress.isReadOnly());
        sb.append("; snapshotRefreshTimeout: ");
        sb.append(authProgress.getSnapshotRefreshTimeout());
        sb.append("; refreshTimeout: ");
        sb.append(authProgress.getRefreshTimeout());
        // Demo builds also log the branding fields.
        if (Control.isDemoBuild()) {
            sb.append("; ShortName: ").append(authProgress.getShortName());
            sb.append("; Name: ").append(authProgress.getName());
            sb.append("; LogoUrl: ").append(authProgress.getLogoUrl());
        }
        AppLog.logWithFlag(sb.toString(), true);

        Platform.getInstance().getBackgroundTracker().resetState();

        if (AppLog.isNotEmptyText(upgradeType)) {
            String url = authProgress.getUpgradeUrl();
            // The upgrade URL is stored only for types listed in UpgradeTypes.ALL; with no type at
            // all the stored URL is cleared below.
            if (UpgradeTypes.ALL.contains(upgradeType)) {
                app.setUrl(url);
            }

            // "n" defers to DailyUpgradeCheckState: the prompt appears at most once per 24 hours,
            // otherwise the login simply continues.
            if ("n".equals(upgradeType)) {
                handleLoginData(authProgress);
            } else if ("f".equals(upgradeType)) {
                // A forced upgrade halts the post-login chain here; the dialog's buttons decide
                // between opening the URL and exiting.
                upgradeDialogState.showUpgrade(authProgress.getUpgradeMessage(), authProgress);
            } else if ("sn".equals(upgradeType)) {
                proceedAfterLogin();
            } else {
                // An unknown type is logged and then handled like "sn".
                AppLog.logAlert("Unknown upgrade type: " + upgradeType);
                proceedAfterLogin();
            }
        } else {
            app.setUrl((String)null);
            proceedAfterLogin();
        }
        ChartHelper.reset();
        onLoginIdle();
        authManager.resetAuthState(authParams);
    }

    /**
     * Hands the login result to the daily check, which runs it on WorkerThread.
     */
    private void handleLoginData(AuthProgress authProgress) {
        dailyCheckState.setLoginInfo(authProgress);
    }

    /**
     * Opens the upgrade address, then finishes the screen and restarts the platform.
     */
    private void upgradeAndExit(String url) {
        AppLog.logWithFlag("upgradeAndExit() url=" + url, true);
        openUpgradeUrl(url);
        justExit();
    }

    /**
     * The argument is passed to openUrl as the address to open.
     */
    void openUpgradeUrl(String error) {
        openUrl(error, false, null);
    }

    /**
     * Requires a bound activity that is a ServiceHost; the platform is fetched before finish() so
     * restart can still be called on it afterwards.
     */
    private void justExit() {
        AppLog.logWithFlag("LoginSubscription.justExit()", true);
        Platform platform = ((ServiceHost)getActivity()).service();
        getActivity().finish();
        platform.restart(true);
    }

    /**
     * Posted, and the activity is checked when the task runs, since it may have detached in
     * between.
     */
    void showPendingDialogs() {
        // show pending dialogs
        post(new Runnable() {
            @Override public void run() {
                if (getActivity() != null) {
                    dialogManager.showPending(getActivity());
                }
            }
        });
    }

    /**
     * Same pattern as showPendingDialogs, for the prompt queue.
     */
    void showPendingAlerts() {
        // show pending alerts
        post(new Runnable() {
            @Override public void run() {
                if (getActivity() != null) {
                    alertManager.showPending(getActivity());
                }
            }
        });
    }

    /**
     * Pending dialogs and prompts are replayed before binding, and only for a BaseActivity that
     * allows async dialog recreation; RolloverProcessor then runs for every attached activity.
     */
    public void attachActivity(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity)activity).allowAsyncDialogRecreate()) {
            dialogManager.showPending(activity);
            alertManager.showPending(activity);
        }
        super.bindActivity(activity);
        RolloverProcessor.process(activity);
    }

    /**
     * A null activity detaches the one attached now.
     */
    public void detachActivity(Activity activity) {
        if (activity == null) {
            activity = getActivity();
        }
        // Unbinds first, then pauses the pending async dialogs and prompts for that activity; when
        // null is passed and nothing is attached, only the unbind runs.
        super.unbindActivity(activity);
        if (activity != null) {
            // stop pending async tasks
            dialogManager.pause(activity);
            alertManager.pause(activity);
        }
    }

    /**
     * Continues the login as a chain of callbacks: column descriptor download, then a
     * ConfigMigrationState, then the quotes, time-series and server-config resets, scanner and
     * watchlist sync, and finally a worker task that sends the pending PDF request, saves user
     * info and starts the white-label icon step. The download, migration and icon steps proceed
     * only while ProgressDialogState is current; otherwise they log an alert and the chain ends
     * there.
     */
    private void proceedAfterLogin() {
        // Only logs: the steps still run on the calling thread.
        if (!WorkerThread.getInstance().isCurrentThread()) {
            AppLog.logAlert("onLoginImp called outside WorkerThread");
        }
        // An uninitialized Control shows a message and ends the login here; the same check is
        // repeated after each asynchronous hop below.
        if (isPlatformNotReady()) {
            return;
        }
        final Runnable loginTask = new Runnable() {
            @Override public void run() {
                progressDialogState.migrateApplicantPaperSettingsIfNeeded(new Runnable() {
                    @Override public void run() {
                        if (isPlatformNotReady()) return;
                        QuotesPageManager.reset();
                        final TimeSeriesManager handler = getAppConfig().getSessionTracker();
                        if (handler != null) {
                            handler.clearAll();
                        }

                        // a session without a user (the probability lab's) has no FYI engine
                        if (app.getServerConfig() != null) {
                            app.getServerConfig().start("-1");
                        }

                        // Final link of this chain, run after watchlist sync succeeds or fails; it
                        // hops to WorkerThread and does nothing if there is none.
                        final Runnable onScannersSent = new Runnable() {
                            @Override public void run() {
                                WorkerThread wt = WorkerThread.getInstance();
                                if (wt != null) {
                                    wt.submit(new Runnable() {
                                        @Override public void run() {
                                            if (isPlatformNotReady()) return;
                                            final PdfContractController controller = PdfContractController.getInstance();
                                            if (controller != null) { // send pending PDF request
                                                controller.sendPendingRequest();
                                            }
                                            if (app.isFirstRun()) {
                                                ApplicationSettings ps = getPersistentSettings();
                                                if (!ps.isAqaMode()) {
                                                    ps.setIbKeyQaMode(true);
                                                }
                                            }
                                            app.saveUserInfo();
                                            progressDialogState.downloadIconForWhiteLabeledBuildIfNeeded();
                                        }
                                    });
                                }
                            }
                        };
                        // Save-on-upgrade is turned off before the watchlist request; the sync
                        // listener turns it back on when the answered action is an upgrade.
                        final Runnable sendWatchlistsRequests = new Runnable() {
                            @Override public void run() {
                                WatchlistToCcpStorageMgr.setSaveOnUpgrade(false);
                                WatchlistToCcpStorageMgr.getWatchlistFromCcpCloud2(createWatchlistSyncTask(onScannersSent), null);
                            }
                        };

                        // If the scanner update throws, the watchlist step runs directly, so a
                        // scanner failure does not stop the login chain.
                        try {
                            WatchlistToCcpStorageMgr.updateScannersInCcpCloud(sendWatchlistsRequests);
                        } catch (Throwable throwable) {
                            AppLog.logError("Failed send scanner request", throwable);
                            sendWatchlistsRequests.run();
                        }
                    }
                });
            }
        };

        // The descriptor download is the first link; its callback runs loginTask on WorkerThread
        // whether the download succeeded or not.
        progressDialogState.downloadColumnsDescriptorIfNeeded(new Runnable() {
            @Override public void run() {
                loginTask.run();
            }
        });
    }

    /**
     * Used after an "n" upgrade prompt is closed or skipped: shows progress again and runs
     * proceedAfterLogin on WorkerThread, where that method expects to run.
     */
    private void continueLogin() {
        progressDialogState.setVisible(true);
        Runnable loginTask = new Runnable() {
            @Override public void run() {
                proceedAfterLogin();
            }
        };
        WorkerThread.getInstance().submit(loginTask);
    }

    /**
     * Has a side effect: when Control is not initialized it shows a text template message before
     * returning true.
     */
    private boolean isPlatformNotReady() {
        if (!getAppConfig().isInitialized()) {
            messageState.showMessage(TextTemplates.getText(TextTemplates.EMPTY));
            return true;
        }
        return false;
    }

    @Override
    public void onLoginProgress(int maxValue) {
        // maxValue is an absolute progress and 0 means advance by 30. For example, at 40 a call
        // with 0 gives 70, and a call with 20 keeps 40 because progress never steps back.
        progressDialogState.setProgress(maxValue, 30);
    }

    @Override
    public void onSdsaReset() {
        AuthUtils.resetSdsa();
    }

    /**
     * Stops the server config when one exists; onLoginIdle does nothing.
     */
    @Override public void stopFyis() {
        onLoginIdle();
        if (app.getServerConfig() != null) {
            app.getServerConfig().stop();
        }
    }

    /**
     * -1 days is treated as already expired and fails the login; any other value, such as 5, only
     * shows a warning with that number.
     */
    @Override public void onPasswordExpiry(long days) {
        if (AppLog.isEnabled()) AppLog.info("passwordExpiry: " + Long.toString(days));
        if (days == -1) {
            onLoginFailed(AppResources.getString(R.string.YOUR_PWD_IS_EXPIED));
        } else {
            String message = AppResources.getString(R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf(days));
            messageState.showMessage(message);
        }
    }

    @Override public boolean isReadOnlyAccount() {
        return app.isReadOnlyLogin();
    }

    @Override public boolean isFirstLogin() {
        return app.isSecureSessionReady();
    }

    @Override public boolean isDisclaimerNeeded() {
        if (isFirstLogin()) {
            return true;
        }
        return SharedPersistentStorage.getInstance().getAlerts().isTokenValid();
    }

    @Override public boolean isFeatureEnabled() {
        return app.hasActiveConfig();
    }

    @Override public boolean isWebDrvReady() {
        return app.getAuthToken().hasValidKey();

    }

    @Override public boolean isWebDrvSessionActive() {
        return app.getAuthToken().canLogin();
    }

    @Override public SessionTokenType getWebDrvCredentials() {
        return app.getAuthToken().getTokenType();
    }


    /**
     * Maps the SWTK message kind to step 8, 7 or 3 for TwoFactorState. Of the values the challenge
     * callbacks pass, only 4 takes the SDSA path in TwoFactorState and 6 opens a dialog in
     * AuthenticationState; every other value reaches AuthActivity as an intent extra or through
     * initChallenge, and 1 also updates a login count.
     */
    @Override public void onSwtkChallenge(AuthMechanism p, SwtkAuthMessage.SwtkInfo message) {
        final int type;
        if (message.isIbKey()) {
            type = 8;
        } else if (message.isAutoIbKey()) {
            type = 7;
        } else {
            type = 3;
        }
        startAuthentication(p, type);
    }

    @Override public void onTokenChallenge(TokenAuthMechanism p) {
        // Token challenges use step 4, the only one TwoFactorState checks for SDSA.
        startAuthentication(p, 4);
    }

    @Override public void onChallenge(AuthMechanism p) {
        startAuthentication(p, 2);
    }

    @Override public void onByteChallenge(ByteAuthMechanism p) {
        startAuthentication(p, 1);
    }

    @Override
    public void onSecondFactorSelection(FlaggedAuthMechanism p) {
        // Step 6 is the one AuthenticationState turns into the token-list dialog;
        // cancelSecondFactorSelection recognises this mechanism type.
        startAuthentication(p, 6);
    }

    /**
     * Pauses the auth monitor, stores the mechanism and starts TwoFactorState; the order matters
     * because TwoFactorState.onExecute reads the stored mechanism.
     */
    private void startAuthentication(AuthMechanism p, int authType) {
        getAppConfig().getDispatcher().getAuthMonitor().pause();

        this.setAuthProcessor(p);

        twoFactorState.startStep(authType);
    }

    /**
     * Pauses the auth monitor; AuthWithPermanentTokenState resumes it once the token answer or its
     * fallback is complete.
     */
    @Override public void onPermanentTokenAuth(TokenProvider tokenProvider) {
        getAppConfig().getDispatcher().getAuthMonitor().pause();

        authWithTokenState.authenticate(tokenProvider);
    }

    @Override public LoadedTokenDataList getPermanentToken() {
        return app.buildAvailableTokens();
    }

    @Override
    public boolean isPasswordChangeAllowed() {
        // Allowed when Control does not restrict password changes, or when the persistent setting
        // enables them despite a restriction.
        return !getAppConfig().isPasswordChangeRestricted() || getPersistentSettings().isPasswordChangeEnabled();
    }

    @Override public boolean isLocalLoginAllowed() {
        return AppStateHolder.isLocalLoginAllowed();
    }

    @Override public void onAuthStart(AuthStartHandler.Request callback) {
        authManager.setAuthStartCallback(callback);
    }

    @Override public boolean isAuthInProgress() {
        return authManager.isAuthInProgress();
    }

    /**
     * Overload that passes ro=false.
     */
    void showLoginProgress(boolean loggingOut, boolean isRedirecting) {
        showLoginProgress(loggingOut, isRedirecting, false);
    }

    /**
     * Progress jumps to 50 when logging out and 10 otherwise, and setProgress never moves it back
     * from a higher value. The message is chosen in order: redirecting, then logging out, then
     * upgrade required and not read-only, then the plain logging-in text; for example,
     * loggingOut=false and isRedirecting=false with an upgrade required and ro=false shows
     * CONNECTING_READ_ONLY_ACCESS.
     */
    void showLoginProgress(boolean loggingOut, boolean isRedirecting, boolean ro) {
        progressDialogState.setVisible(true);
        progressDialogState.setProgress(loggingOut ? 50 : 10, 0);
        int mesId = isRedirecting ? R.string.REDIRECTING : (loggingOut ? R.string.CONNECTING : (app.isAppUpgradeRequired() && !ro) ? R.string.CONNECTING_READ_ONLY_ACCESS : R.string.LOGGING_IN);
        progressDialogState.setMessage(AppResources.getString(mesId));
    }

    /**
     * One call for states initialization
     */
    void initStates() {
        messageState = new LinkDialogState();
        sslConfirmState = new SslConfirmState();
        progressDialogState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        authState = new AuthenticationState();
        landingState = new PendingActionState();
        authWithTokenState = new AuthWithPermanentTokenState();
        postLoginState = new PostLoginState();
        upgradeDialogState = new UpgradeDialogState();
        authErrorState = new AuthErrorState();
        navigationState = new PostAuthNavigationState();
        logoutState = new LogoutState();
        watchListExportState = new WatchListExportState();
        nonSslConfirmState = new NonSslConfirmState();

        // Runs after all states exist: authManager is initialised, clearState is given null and
        // the pending mechanism is cleared.
        authManager.init();
        clearState((AbstractState) null);
        setAuthProcessor(null);
    }

    /**
     * Sends the user's challenge answer through the pending mechanism; without one only an alert
     * is logged and nothing is sent.
     */
    public void sendAuthResponse(String answer) {
        final AuthMechanism p = getAuthProcessor();
        if (p != null) {
            setProgressVisible(true);
            p.setToken(answer);
            // the answered challenge is no longer the state to show (it needs the mechanism)
            authState.releaseCurrent();
            // reset stored auth mechanism
            setAuthProcessor(null);
        } else {
            AppLog.logAlert("Auth processor is null. Can't send authentication response");
        }
    }

    /**
     * Only the SubscribeAction overloads act; the RequestAction ones and the other callbacks are
     * empty. Success and error both run onSynced on the app thread, so the login chain continues
     * either way, and an upgrade action first turns save-on-upgrade back on.
     */
    private WatchlistToCcpStorageMgr.WatchlistListener createWatchlistSyncTask(final Runnable onSynced) {
        AppLog.info("LoginSubscription.createWatchlistSyncTask()");
        return new WatchlistToCcpStorageMgr.WatchlistListener() {
            @Override public void onFinished() {

            }

            @Override public void onSourceChanged(WatchlistToCcpStorageMgr.WatchlistSource source) {

            }

            @Override public void onInitialized() {

            }

            @Override public void onScannersError(final WatchlistSubscribeRequest.SubscribeAction action, final String error) {
                AppLog.logWarning("LoginSubscription.IWatchlistFromCcpListener.onError: action=" + action + ", error: " + error);
                UiUtils.runOnAppThread(new Runnable() {
                    @Override public void run() {
                        if(action.isUpgrade()){
                            WatchlistToCcpStorageMgr.setSaveOnUpgrade(true);
                        }
                        onSynced.run();
                    }
                });
            }

            @Override
            public void onScannersReceived(RequestAction action, List<QuotePagePersistentItem> items) {

            }

            @Override
            public void onScannersError(RequestAction action, String error) {

            }

            @Override
            public void onScannersReceived(final WatchlistSubscribeRequest.SubscribeAction action, List<QuotePagePersistentItem> items) {
                AppLog.info(String.format("LoginSubscription.onWatchlistUpdate: action=%s, data:%s", action, items));
                UiUtils.runOnAppThread(new Runnable() {
                    @Override public void run() {
                        if(action.isUpgrade()){
                            WatchlistToCcpStorageMgr.setSaveOnUpgrade(true);
                        }
                        onSynced.run();
                    }
                });
            }
        };
    }

    /**
     * Like sendAuthResponse, but the response is generated by the preferences from the mechanism,
     * and AuthenticationState is not released.
     */
    @Override public void onB2fRo() {
        final AuthMechanism p = getAuthProcessor();

        if (p != null) {
            setProgressVisible(true);
            app.getPreferences().generateB2fro(p);
            setAuthProcessor(null); // reset stored auth mechanism
        } else {
            AppLog.logAlert("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    /**
     * Valid only while the landing state is bound: it resumes authentication with the step that
     * showLanding(int) stored; otherwise only an alert is logged.
     */
    public void onTwoFactorClicked() {
        AbstractState currentState = getBoundState();
        PendingActionState landing = landingState;
        if (currentState == landing) {
            authState.authenticate(landing.pendingType);
        } else {
            AppLog.logAlert("onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good.");
        }
    }

    /**
     * Restarts the landing state without a new type, so pendingType keeps the step stored last.
     */
    public void resumeLanding() {
        landingState.showLanding();
    }

    /** Whether a screen is bound to the login flow. */
    public boolean isVisible() {
        return getActivity() != null;
    }

    /**
     * Reports whether authManager has its dialog shown; TwoFactorState passes this into the
     * challenge intent.
     */
    @Override public boolean isLinkTokenSharing() {
        return authManager.isDialogShown();
    }

    @Override
    public void redirect(String hostPort) {
        AppLog.info("redirect: hostPort: " + hostPort);
        app.saveAccount(hostPort);
    }

    /**
     * Stop current login
     */
    void stopLogin(boolean logout) {
        // Drops queued dialogs and prompts, FYI handler state and web-app descriptors before the
        // logout decision.
        dialogManager.reset();
        alertManager.reset();
        sharedState.reset();
        RestWebAppDescriptor.clearDescriptors();
        // Off the retry activity, stopping marks the login as in progress, and isLoginInProgress
        // reports this.
        if (!isStarted()) {
            setLoginInProgress(true);
        }
        // Only with logout=true does LogoutState start, which later relaunches the login screen.
        if (logout) {
            logoutState.startLogout();
        }

        // The progress UI is hidden with its text reset, and a running watchlist export is
        // released directly, without going through exportFinished.
        progressDialogState.setVisible(false);
        watchListExportState.releaseCurrent();
    }

    public void login(UserCredentials credentials) {
        authParams = credentials;
        // a new login ends the last logout: the next logout opens the login screen again
        AutoLogoutManager.resetLogoutState();
        // Connects in PROD mode with these credentials.
        app.handleMessageFrom(credentials, ServerMode.PROD);
    }

    @Override public LoginStatusHandler getLoginController() {
        return authManager;
    }

    /**
     * Stores the state in authManager and lets a LoginActivity refresh; on any other screen the
     * state is still stored and the mismatch is only logged.
     */
    @Override public void onDemoEmailState(DemoEmailState state) {
        authManager.setDemoEmailState(state);
        Activity activity = getActivity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity)activity).onDemoEmailStateUpdated();
        } else {
            AppLog.logWithFlag("Demo email state arrived while Login screen is not on top", true);
        }
    }

    @Override public DemoEmailState.Status getDemoEmailStatus(String email) {
        return authManager.getDemoEmailStatus(email);
    }

    /**
     * Opens the challenge screen in contact-us PIN mode over whatever activity is current; nothing
     * happens when there is none.
     */
    @Override public void showContactUsPin() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, IbKeyChallengeActivity.class);
            intent.putExtra("atws.auth.contact.us.pin", true);
            activity.startActivity(intent);
        }
    }

    /**
     * Runs the task inline when already on the UI thread, so it does not wait behind queued work;
     * otherwise it is posted.
     */
    @Override public void runOnUiThread(Runnable runnable) {
        if (UiUtils.isUiThread()) {
            runnable.run();
        } else {
            BaseTwsPlatform.post(runnable);
        }
    }

    @Override public void clearSessionData() {
        WatchlistToCcpStorageMgr.reset();
        RestWebAppSsoParamsMgr.reset();
    }

    ////////////////////////////////////
    // States
    ////

    private class TwoFactorState extends AbstractState {
        /**
         * Chooses how a challenge is shown: startStep stores the step value, onExecute computes
         * resultCode from the pending mechanism, and show acts on it. Fields are volatile, so
         * values written in onExecute are visible to show even if another thread runs it.
         */
        private volatile int twoFactorStep;
        private volatile String verifier;
        private volatile String tokenSubType;
        private volatile boolean hasMultipleTokens;
        /**
         * Result codes for show(); STEP_UNKNOWN means onExecute has not set a result, which show
         * reports as an alert.
         */
        private final int STEP_UNKNOWN = -1;
        private final int STEP_MERGED = 0;
        private final int STEP_REGULAR = 1;
        private final int STEP_FALLBACK = 2;
        private volatile int resultCode = STEP_UNKNOWN;

        void startStep(int twoFactorStep) {
            this.twoFactorStep = twoFactorStep;
            start();
        }

        @Override
        public void dismiss() {
        }

        @Override
        protected void onExecute() {
            // Only step 4 with an SDSA-compatible token mechanism can give MERGED or FALLBACK.
            // MERGED stores the verifier, subtype and multi-token flag; a state that is not
            // available, with the IbKey fallback setting on, gives FALLBACK; every other
            // combination gives REGULAR.
            if (twoFactorStep == 4) {
                final TokenAuthMechanism p = (TokenAuthMechanism)getAuthProcessor();
                if (AuthUtils.isSdsaCompatible(p)) {
                    final String sharedKey = p.getSubType();
                    final String verifier = p.getValue();
                    final AuthUtils.SdsaState sdsaAvailable = AuthUtils.computeSdsaState(verifier, sharedKey);
                    AppLog.logWithFlag("LoginSubscription.TwoFactorState - sdsaAvailable=" + sdsaAvailable, true);
                    if (sdsaAvailable == AuthUtils.SdsaState.MERGED) {
                        this.verifier = verifier;
                        this.tokenSubType = sharedKey;
                        List<AuthToken> tokens = p.getFeatures();
                        // True only for a non-empty list with more than one token; an empty or
                        // single-token list gives false.
                        hasMultipleTokens = !AppLog.isEmptyList(tokens) && tokens.size() > 1;
                        if (AuthConfig.isDebugLogging()) {
                            final int protectedVersion = p.getCode();
                            AppLog.logWithFlag("LoginSubscription.TwoFactorState - verifier=" + this.tokenSubType + " tokenSubType=" + protectedVersion + (hasMultipleTokens ? ";tokens list=" + tokens : ""), true);
                        }
                        resultCode = STEP_MERGED;
                    } else if (!sdsaAvailable.isAvailable() && getPersistentSettings().isIbKeyFallbackEnabled()) {
                        resultCode = STEP_FALLBACK;
                    } else {
                        resultCode = STEP_REGULAR;
                    }
                } else {
                    resultCode = STEP_REGULAR;
                }
            } else {
                resultCode = STEP_REGULAR;
            }
        }

        @Override
        public void show() {
            // MERGED launches the IbKey challenge and clears the stored values; FALLBACK on a
            // LoginActivity starts IbKey setup and shows the landing state with the step, so
            // onTwoFactorClicked can resume it; FALLBACK elsewhere falls through to REGULAR, which
            // hands the step to AuthenticationState.
            switch (resultCode) {
                case STEP_MERGED:
                    final boolean linkTokenSharing = LoginSubscription.this.isLinkTokenSharing();
                    Intent challengeIntent = IbKeyManager.createChallengeIntent(verifier, hasMultipleTokens, tokenSubType, linkTokenSharing, getActivity());
                    getActivity().startActivity(challengeIntent);
                    verifier = null;
                    tokenSubType = null;
                    hasMultipleTokens = false;
                    releaseCurrent();
                    break;
                case STEP_FALLBACK:
                    if (getActivity() instanceof LoginActivity) {
                        IbKeyManager.startIbKeySetup(getActivity());
                        LoginSubscription.this.landingState.showLanding(twoFactorStep);
                        break;
                    }
                    // not on the login screen: continue with the regular authentication
                case STEP_REGULAR:
                    LoginSubscription.this.authState.authenticate(twoFactorStep);
                    break;
                default:
                    AppLog.logAlert("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                    break;
            }
        }
    }

    /**
     * Opens the challenge UI for a step value: authenticate stores the value and starts the state,
     * and show does all the work on the bound activity.
     */
    private class AuthenticationState extends AbstractState {
        private int  authType;

        void authenticate(int mechType) {
            authType = mechType;
            start();
        }

        @Override
        public void dismiss() {

        }

        @Override
        public boolean isStale() {
            return true;
        }

        @Override protected void onExecute() { }

        @Override
        public void show() {
            // A missing mechanism fails the login with AUTH_ERROR, and a LoginOptionsActivity on
            // top gets nothing. Step 6 opens dialog 126 with the mechanism's token list, an
            // AuthActivity already on top re-initialises its challenge, and any other screen
            // starts a new AuthActivity.
            final AuthMechanism p = getAuthProcessor();

            if (p == null) {
                AppLog.logAlert("Auth processor is null. Can't process authentication with type=" + authType);
                onLoginFailed(new ServerResponse(AppResources.getString(R.string.AUTH_ERROR)));
                return;
            }

            final Activity activity = getActivity();

            if (activity instanceof LoginOptionsActivity) {
                return;
            }

            if (authType == 6) {
                Bundle params = new Bundle();
                params.putSerializable("atws.auth.second_factor.list", new ArrayList<>(p.getFeatures()));
                activity.showDialog(126, params);
            } else if (activity instanceof AuthActivity) {
                ((AuthActivity)activity).initChallenge();
            } else {
                try {
                    // The count grows only while it is at most 3, so it stops at 4. Traced: the
                    // first step-1 challenge raises 0 to 1 and the extra below is false; the
                    // fourth raises 3 to 4, and from then on the extra is true.
                    if (authType == 1 && getPersistentSettings().getCramLoginCount() <= 3) {
                        getPersistentSettings().setCramLoginCount(getPersistentSettings().getCramLoginCount() + 1);
                    }
                    // finishOnCancel is false only from IbKeyLandingActivity; fromLogin is true
                    // from that landing screen or from LoginActivity.
                    final boolean finishOnCancel = !(activity instanceof IbKeyLandingActivity);
                    final boolean fromLogin = (!finishOnCancel) || (activity instanceof LoginActivity);
                    // AuthActivity is resolved through a context for APP_PACKAGE; if that package
                    // is not found the exception is logged and no screen opens.
                    final Intent intent = new Intent(activity.createPackageContext(ActivityHelper.APP_PACKAGE, 0), AuthActivity.class);
                    intent.putExtra("atws.form.login.authenticationType", authType);
                    intent.putExtra("atws.form.login.fromLogin", fromLogin);
                    intent.putExtra("atws.form.login.cancelAuthOnBack", finishOnCancel);
                    intent.putExtra("show.dsa.ads", AuthUtils.shouldShowDsaAds());
                    List<AuthToken> tokens = p.getFeatures();
                    // With more than one token the screen is told it may offer changing the
                    // device.
                    if (!AppLog.isEmptyList(tokens) && tokens.size() > 1) {
                        intent.putExtra("atws.auth.second_factor.change_device", true);
                    }
                    if (authType == 1) {
                        intent.putExtra("reduce.bingo.description", getPersistentSettings().getCramLoginCount() > 3);
                    }
                    activity.startActivity(intent);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    AppLog.logException(nnfe);
                }
            }
        }
    }

    /**
     * Runs after completeLogin: hides progress, saves the user name and, when the current screen
     * is the login entry, a LoginResultListener or the nav menu host, decides whether to enter the
     * nav menu.
     */
    private class PostAuthNavigationState extends ActivityStateBinder<Activity>.ActionState {
        private void proceed() {
            start();
        }

        @Override
        protected void onAction() {
            setHasAnySessions(false);
            setProgressVisible(false);
            final Activity activity = getActivity();
            resetActivityUi(activity);

            if (isPlatformNotReady()) {
                return;
            }

            app.saveUserName();

            // A LoginResultListener counts as a fresh login; the nav menu host counts as a login
            // after logout only when it is not also a listener.
            boolean justLoggedIn = activity instanceof LoginResultListener;
            boolean loggedAfterLogout = !justLoggedIn && activity instanceof NavMenuBlankActivity;

            if (ActivityCollapser.isActivityOf(activity, onRetry()) || justLoggedIn || loggedAfterLogout) {
                boolean proceedToNavMenu;
                // A listener is told authentication succeeded and decides itself through
                // fromLoginActivity; other screens go on unless Control is reconnecting.
                if (activity instanceof LoginResultListener && justLoggedIn) {
                    LoginResultListener loginSslHook = (LoginResultListener)activity;
                    loginSslHook.onAuthenticationOk();
                    proceedToNavMenu = loginSslHook.fromLoginActivity();
                } else {
                    proceedToNavMenu = !getAppConfig().isReconnecting();
                }

                // Debug builds do not navigate from here. A demo session without PDF permission is
                // logged out with a toast instead. A fresh login opens the nav menu host, skipping
                // the feature intro, while a login after logout stays there and only opens a
                // pending destination.
                if (proceedToNavMenu && !Control.isDebugBuild()) {
                    if (app.isDemoSession() && !getAppConfig().getFeatures().isPdfAllowed()) {
                        LogoutManager.logout(DisconnectReason.PDF_NOT_ALLOWED, false, LoginError.NO_ERROR);
                        Toast.makeText(activity, R.string.PROBABILITY_LAB_IS_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
                        AppLog.logWithFlag("Interrupting login due to PDF not allowed", true);
                        return;
                    }
                    if (!loggedAfterLogout) {
                        Intent intent = new Intent(activity, NavMenuBlankActivity.class);
                        intent.putExtra("atws.skip_check.feature.intro", true);
                        activity.startActivity(intent);
                    } else if (app.hasPendingDestination()) {
                        NavMenuBlankActivity.openDestinationActivity((AppCompatActivity)activity);
                    }
                }
            }
        }
    }

    /**
     * Asks the user to unlock a stored permanent token. Without an AppCompatActivity there is no
     * fragment manager, so the valid tokens are passed on directly; otherwise a TokenRequest over
     * the tokens without soft ones is shown and its answer supplies the tokens. Both ends release
     * the state and resume the auth monitor that onPermanentTokenAuth paused.
     */
    private class AuthWithPermanentTokenState extends ActivityStateBinder<Activity>.ActionState {

        private TokenProvider tokenHolder;

        void authenticate(TokenProvider tokenHolder) {
            this.tokenHolder = tokenHolder;
            start();
        }

        @Override
        public void dismiss() {
        }

        @Override
        protected void execute() {
        }

        @Override
        protected void onAction() {
            final LoadedTokenDataList tokens = app.buildAvailableTokens();
            Activity activity = getActivity();
            AppLog.info("AuthWithPermanentTokenState.showImpl() activity=" + activity);
            FragmentManager fragmentManager = activity instanceof AppCompatActivity
                                              ? ((AppCompatActivity)activity).getSupportFragmentManager()
                                              : null;
            if (fragmentManager == null) {
                AppLog.logAlert("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                LoadedTokenDataList result = new LoadedTokenDataList();
                TstAccessController.copyValidTokens(tokens, result);
                tokenHolder.setTokens(result);
                complete();
                return;
            }

            final LoadedTokenDataList tokenCandidates = tokens.copyWithoutSoft();
            final TokenRequest tokenRequest = new TokenRequest(tokenCandidates, fragmentManager) {
                @Override public void onResult(UserCredentials credentials) {
                    Control.getInstance().getDispatcher().getAuthMonitor().resume();

                    final LoadedTokenDataList result;
                    // Invalid credentials or an empty token list give an empty result, which is
                    // still passed on after an alert is logged.
                    if (!UserCredentials.isInvalid(credentials) && !credentials.getTokens().isEmpty()) {
                        result = credentials.getTokens();
                    } else {
                        result = new LoadedTokenDataList();
                    }
                    if (result.isEmpty()) {
                        AppLog.logAlert("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                    }
                    tokenHolder.setTokens(result);
                    AuthWithPermanentTokenState.this.complete();
                }
            };

            SessionSettings settings = tokenHolder.getConnection();
            // finish() builds the credentials from message (login), title (password) and silent (paper).
            tokenRequest.setMessage(settings.getUsername());
            tokenRequest.setTitle(settings.getPassword());
            tokenRequest.setSilent(settings.isPaper());

            app.processTokenUpdate(tokenRequest);
        }

        private void complete() {
            Control.getInstance().getDispatcher().getAuthMonitor().resume();
            releaseCurrent();
        }
    }

    /**
     * Holds the step for the landing screen: showLanding(int) records it and onTwoFactorClicked
     * reads it while this state is bound; show, dismiss and onExecute do nothing here.
     */
    private class PendingActionState extends AbstractState {
        private volatile int pendingType;

        void showLanding(int pendingType) {
            this.pendingType = pendingType;
            start();
        }

        void showLanding() {
            start();
        }


        @Override
        public void dismiss() {
        }

        @Override
        public void show() {
        }

        @Override protected void onExecute() { }
    }

    /**
     * Owns the login progress UI. onPrepare builds a holder for the bound activity from the
     * current session flag, onRelease drops it, and isStale reports the recreate flag that
     * setHasAnySessions raises. Text and progress live in fields and reach the holder through
     * posted updates. Three of its methods also gate the post-login chain on this state being
     * current.
     */
    protected class ProgressDialogState extends AbstractState {
        @Override protected boolean isStale() {
            return recreateRequired;
        }

        @Override protected void onPrepare() {
            recreateRequired = false;
            holder = new ProgressDialogHolder(hasAnySessions);
        }

        @Override protected void onExecute() { }

        @Override protected void onRelease() {
            holder = null;
        }

        /**
         * Uses the activity's glass progress bar when the layout has one; only otherwise does it
         * try to create a dialog. With no activity both stay null, and every method then does
         * nothing.
         */
        private class ProgressDialogHolder {
            private TextProgressBar progressBar;
            private ProgressDialog2 dialog;

            ProgressDialogHolder(boolean LoginSubscription_authType_sms_reset_cancel) {
                Activity activity = getActivity();
                progressBar = (TextProgressBar)(activity == null ? null : activity.findViewById(R.id.glass_progress_bar));
                if (progressBar == null) {
                    dialog = createDialog(LoginSubscription_authType_sms_reset_cancel);
                }
            }

            void update(String message, int progress) {
                if (dialog != null) {
                    dialog.setMessage(message);
                    dialog.updateProgress(progress);
                } else if (progressBar != null) {
                    progressBar.setText(message);
                    progressBar.setProgress(progress);
                }
            }

            public void show() {
                if (dialog != null) {
                    dialog.show();
                } else if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            /**
             * A true flag (any sessions) gives a MaintenanceHoursDialog and false a plain
             * ProgressDialog2, both with a Cancel label and the same listener. Cancel interrupts
             * the login; opening a URL stores it for LogoutState, which turns it into an intent
             * when it relaunches login, and then cancels the dialog.
             */
            private ProgressDialog2 createDialog(boolean cancelable) {
                final Activity activity = getActivity();
                if (activity != null) {
                    MaintenanceHoursDialog.OpenUrlListener listener =
                            new MaintenanceHoursDialog.OpenUrlListener() {
                        @Override
                                 public void onCancel(DialogInterface dialogInterface) {
                                    interruptLogin(activity);
                        }

                        @Override
                                  public void openUrl(DialogInterface dialogInterface, String url) {
                                    logoutState.setPendingTask(url);
                                    dialogInterface.cancel();
                        }
                    };
                    return cancelable
                           ? new MaintenanceHoursDialog(activity, baseMessage, true, true, R.string.CANCEL, listener)
                           : new ProgressDialog2(activity, baseMessage, true, true, R.string.CANCEL, listener);
                }
                return null;
            }

            /**
             * References are dropped after hiding, so a second hide does nothing.
             */
            public void hide() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    AppLog.info("Hide login progress dialog");
                } else if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    progressBar = null;
                    AppLog.info("Hide login progress bar");
                }
            }
        }

        /**
         * Whether any session exists; onPrepare uses it to pick the dialog type.
         */
        private boolean hasAnySessions;
        /**
         * Percent shown; setProgress keeps it from moving back and caps it at 100.
         */
        private int progress;
        private String baseMessage; // base message
        private String specifiedMessage; // specified message (optional)
        /**
         * Epoch milliseconds at which the countdown ends, or -1 for no countdown.
         */
        private long recoveryTime = -1;
        /**
         * When the current message was set; for its first 3 seconds the specified message is shown
         * instead of the countdown.
         */
        private long messageTime = -1;
        private Timer timer;
        private ProgressDialogHolder holder;
        private boolean recreateRequired;  // set when the session flag changes and the dialog must be recreated
        private Runnable onSuccess;

        protected ProgressDialogState() {
        }

        @Override public void dismiss() {
            holder.hide();
        }

        @Override public void show() {
            showDialog(true);
        }


        /**
         * Proceeds only while this state is current; otherwise the callback is dropped and the
         * login chain stops. The callback runs on WorkerThread once the request answers, whether
         * with an error message, a parsed descriptor or a parse failure.
         */
        void downloadColumnsDescriptorIfNeeded(Runnable toRunOnSuccess) {
            if (getCurrentState() == this) {
                this.onSuccess = toRunOnSuccess;
                scheduleCheck();
                final JpRequest jpRequest = JpRequest.create(null, new WebAppColumnsDescriptorDownloadPayload().toString(), TabRequest.TabType.COLUMN.getLabel(), false);

                Control.getInstance().sendRequest(jpRequest, new JsonHandler() {
                    @Override public void showMessage(final String message) {
                        AppLog.logAlert("ProgressDialogState.downloadColumnsDescriptor failed:" + message);
                        runOnSuccess();
                    }

                    @Override public void handleJson(final JSONObject data, MessageProxy responseMessage) {
                        AppLog.info("ProgressDialogState.downloadColumnsDescriptor.processJson: " + data);
                        try {
                            WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse(data);
                        } catch (Exception e) {
                            AppLog.logError("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + data, e);
                        }
                        // in any case call callback.
                        runOnSuccess();
                    }
                });
            } else {
                AppLog.logAlert("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Without a WorkerThread the callback never runs.
         */
        private void runOnSuccess() {
            final WorkerThread wt = WorkerThread.getInstance();
            if (wt != null) {
                wt.submit(onSuccess);
            }
        }

        /**
         * Gated like the download: the continuation is handed to a new ConfigMigrationState only
         * while this state is current.
         */
        private void migrateApplicantPaperSettingsIfNeeded(Runnable toRunOnSuccess) {
            if (getCurrentState() == this) {
                new ConfigMigrationState(toRunOnSuccess);
            } else {
                AppLog.logAlert("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Last gated step: the icon step leads through the mobile tour check to preloadHomepage.
         */
        private void downloadIconForWhiteLabeledBuildIfNeeded() {
            if (getCurrentState() == this) {
                new WhiteLabelIconDownloadState();
            } else {
                AppLog.logAlert("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Only logs when the holder was not prepared.
         */
        private void showDialog(boolean show) {
            if (holder != null) {
                if (show) {
                    updateDialog();
                }
                holder.show();
            }
            AppLog.info("Show login progress dialog");
        }

        /**
         * Posts one shared runnable, so every update renders the latest fields.
         */
        private void postUpdate() {
            post(updateRunnable);
        }

        private Runnable updateRunnable = new Runnable() {
            @Override public void run() {
                updateDialog();
            }
        };

        /**
         * Without a countdown the base message is shown. With one, a specified message wins during
         * its first 3 seconds; after that the base message is filled with the whole seconds left,
         * 0 once the end has passed, when the timer is also cancelled. For example, 45.9 s left at
         * 4 s after setMessage renders 45.
         */
        private void updateDialog() {
            if (holder != null) {
                String msg = baseMessage;
                if (recoveryTime != -1) {
                    long now = System.currentTimeMillis();
                    long seconds = (recoveryTime - now) / 1000;
                    if (now - messageTime < 3000 && specifiedMessage != null) {
                        msg = specifiedMessage;
                    } else {
                        long secondsRemaining = 0;
                        if (seconds < 0) {
                            if (timer != null) {
                                timer.cancel();
                            }
                        } else {
                            secondsRemaining = seconds;
                        }
                        msg = TextTemplates.fill(msg, String.valueOf(secondsRemaining));
                    }
                }
                holder.update(msg, progress);
            }
        }

        void setVisible(boolean show) {
            setVisible(show, true);
        }

        /**
         * Runs on WorkerThread. Showing resets the text to CONNECTING at 0 only when resetTimer is
         * set and this state is not already current, so a visible dialog keeps its text; hiding
         * resets only when resetTimer is set. setProgress passes false to keep an earlier message.
         */
        void setVisible(final boolean show, final boolean resetTimer) {
            final Runnable visibilityTask = new Runnable() {
                @Override public void run() {
                    if (show) {
                        if (resetTimer && getCurrentState() != ProgressDialogState.this) {
                            resetProgress();
                        }
                        start();
                    } else {
                        if (resetTimer) {
                            resetProgress();
                        }
                        releaseCurrent();
                    }
                    scheduleCheck();
                }
            };
            WorkerThread.getInstance().submit(visibilityTask);
        }

        /**
         * Remembers whether any session exists and refreshes the bound state when the flag changes.
         *
         * @param hasAnySessions - new flag value
         */
        public void setHasAnySessions(boolean hasAnySessions) {
            // A call with an unchanged value clears a pending recreate; a changed value is stored
            // and, if this state is bound, a check is scheduled so the dialog can be rebuilt.
            recreateRequired = (this.hasAnySessions != hasAnySessions);
            if (recreateRequired) {
                this.hasAnySessions = hasAnySessions;
                if (this == getBoundState()) {
                    scheduleCheck();
                }
            }
        }

        /**
         * When not yet current, the state is first made visible without a text reset. A value of 0
         * adds the increment, a value below the current progress keeps it, and the result is
         * capped at 100; for example, at 90 setProgress(0, 30) gives 100, and at 60
         * setProgress(50, 0) stays 60.
         */
        void setProgress(int value, int increment) {
            if (getCurrentState() != this) {
                setVisible(true, false);
            }
            int progressValue = value;
            if (progressValue == 0) {
                progressValue = progress + increment;   // if value not set - increment current
            } else if (progress > value) {
                progressValue = progress;       // just don't step back
            }

            progress = progressValue > 100 ? 100 : progressValue;
            postUpdate();
        }

        void setMessage(String msg) {
            setMessage(msg, null, -1);
        }

        /**
         * Replaces the text and any running countdown. With a countdown, progress restarts at 0
         * and a Timer refreshes the text each second from one second on; each tick cancels its own
         * timer, captured as countdown, once recoveryTime is -1 or has passed, so it never cancels
         * a timer created by a later call.
         */
        void setMessage(final String msg, final String specifiedMessage, final long recoveryTime) {
            if (timer != null) {
                timer.cancel();
            }
            baseMessage = msg;
            this.specifiedMessage = specifiedMessage;
            this.recoveryTime = recoveryTime;
            messageTime = System.currentTimeMillis();
            postUpdate();
            if (recoveryTime != -1) {
                progress = 0;
                timer = new Timer();
                final Timer countdown = timer;
                final TimerTask task = new TimerTask() {
                    @Override public void run() {
                        postUpdate();
                        if (ProgressDialogState.this.recoveryTime == -1
                                || (ProgressDialogState.this.recoveryTime - System.currentTimeMillis()) / 1000 < 0) {
                            countdown.cancel();
                        }
                    }
                };
                timer.schedule(task, 1000, 1000);
            }
        }

        /**
         * Back to the plain CONNECTING text at 0 with no countdown; a running timer is not
         * cancelled here, but its next tick sees recoveryTime -1 and stops.
         */
        private void resetProgress() {
            baseMessage = AppResources.getString(R.string.CONNECTING);
            specifiedMessage = null;
            recoveryTime = -1;
            progress = 0;
        }
    }

    /**
     * Yes/No prompt offering SSL. On Yes the setting is saved and Control's connection is replaced
     * with SSL parameters for the PROD address before the logout and the relogin with the stored
     * credentials, so the new login uses them; an open AuthActivity is closed first.
     */
    private final class SslConfirmState extends ButtonDialogState {
        private SslConfirmState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        protected void onPositive() {
            AppLog.info("useSsl confirmed");
            getPersistentSettings().setUseSsl(true);
            ConnectionParams creds = app.createConnection(ServerMode.PROD);
            getAppConfig().setConnection(getPersistentSettings().toSslParams(creds.getAddress()));

            Activity activity = getActivity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }

            LogoutManager.logout(DisconnectReason.SSL_SWITCH);
            app.handleMessageFrom(authParams, ServerMode.PROD);
        }

        @Override
        protected void onNeutral() {
        }

        void showConfirm() {
            showText(AppResources.getString(R.string.USE_SSL_CONFIRM));
        }
    }

    /**
     * Yes/No prompt to accept a non-SSL connection; on Yes only the acceptance is stored, then the
     * same logout and relogin as the SSL prompt follow.
     */
    private final class NonSslConfirmState extends ButtonDialogState {
        private NonSslConfirmState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        protected void onPositive() {
            AppLog.logWithFlag("Use non SSL connection for SSL user confirmed", true);
            getPersistentSettings().setNonSslConnectionAcceptedByUser(true);

            Activity activity = getActivity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }

            LogoutManager.logout(DisconnectReason.SSL_SWITCH);
            app.handleMessageFrom(authParams, ServerMode.PROD);
        }

        @Override
        protected void onNeutral() {
        }

        void showConfirm() {
            showText(AppResources.getString(R.string.USE_NON_SSL_CONFIRM));
        }
    }

    /**
     * Prompt for a competing session raised by onCompetition. The positive button resumes the auth
     * monitor and resets only the session; the neutral one logs out with COMPETITION_CANCEL.
     */
    private class PostLoginState extends ButtonDialogState {
        void showPrompt(String message) {
            showText(message);
        }

        @Override
        protected void onPositive() {
            Control.getInstance().getDispatcher().getAuthMonitor().resume();
            app.resetSessionOnly();
        }

        @Override
        protected void onNeutral() {
            LogoutManager.logout(DisconnectReason.COMPETITION_CANCEL);
        }
    }

    /**
     * Upgrade prompt shown directly for type "f" and through the daily check for "n"; the login
     * result is kept so the button actions can read its URL and type.
     */
    private class UpgradeDialogState extends TextDialogState {
        private AuthProgress loginResult;
        private Runnable upgradeAction = new Runnable() {
            @Override public void run() {
                getCancelAction().run();
                upgradeAndExit(getLoginResult().getUpgradeUrl());
            }
        };
        /**
         * After closing the dialog, "n" resumes the login through continueLogin and "f" exits
         * through justExit.
         */
        private Runnable laterAction = new Runnable() {
            @Override public void run() {
                getCancelAction().run();
                String upgradeType = getLoginResult().getUpgradeType();
                if ("n".equals(upgradeType)) {
                    continueLogin();
                } else if ("f".equals(upgradeType)) {
                    AppLog.logWithFlag("forced upgrade", true);
                    justExit();
                }
            }
        };

        AuthProgress getLoginResult() {
            return loginResult;
        }

        void setLoginResult(AuthProgress loginListener) {
            loginResult = loginListener;
        }

        void showUpgrade(String message, AuthProgress sd_loginResult) {
            setLoginResult(sd_loginResult);
            showText(message);
        }

        @Override
        protected Dialog createDialog() {
            Dialog dialog = null;

            if (getActivity() != null) {
                // With no URL only a message dialog appears and closing it runs laterAction; with
                // a URL there are Upgrade and a second button, REMIND_LATER for "n" and QUIT
                // otherwise. For example, with type "f" and a URL, Upgrade opens the URL and
                // exits, and Quit only exits.
                if (AppLog.isEmptyText(getLoginResult().getUpgradeUrl())) {
                    dialog = UiUtils.createMessageDialogText(getActivity(), getMessage(), laterAction);
                } else {
                    int stringID = "n".equals(getLoginResult().getUpgradeType()) ? R.string.REMIND_LATER : R.string.QUIT;
                    dialog = UiUtils.createDialogWithButtons(getActivity(), getMessage(), R.string.UPGRADE, stringID, upgradeAction, laterAction);
                }
            }

            return dialog;
        }
    }

    /**
     * Reports an authentication error to the user.
     */
    private class AuthErrorState extends ActivityStateBinder<Activity>.ActionState {
        /**
         * Inverse of the in-2FA flag computed in onLoginFailed; passed to
         * AuthActivity.authenticationError.
         */
        private boolean notIn2FaState;
        private ServerResponse error;

        /**
         * Runs on WorkerThread: stores the error and flag, starts the state and acts on the error
         * at once.
         */
        void postAuthError(final ServerResponse error, final boolean notIn2FaState) {
            final Runnable errorTask = new Runnable() {
                @Override public void run() {
                    AuthErrorState.this.notIn2FaState = notIn2FaState;
                    AuthErrorState.this.error = error;
                    start();
                    doAction();

                    scheduleCheck();
                }
            };
            WorkerThread wt = WorkerThread.getInstance();
            wt.submit(errorTask);
        }

        /**
         * Acts only on a failure, replacing "Locked Out" text with a generic message. The two
         * ResponseCode cases are matched by identity: the SSL prompt picks the SSL or non-SSL
         * confirmation by whether the PROD address is a secure host, and RECONNECT logs out and in
         * again. Anything else is shown with its link info, after which an AuthActivity on top is
         * told. Dialog 126 is removed in every case.
         */
        private void doAction() {
            if (error != null && error.isFailure()) {
                String msg = !error.getText().contains("Locked Out")
                             ? error.getText()
                             : AppResources.getString(R.string.LOGIN_FAILED_1);

                if (error == ResponseCode.USE_SSL_PROMPT) {
                    if (ApplicationSettings.isSecureHost(app.createConnection(ServerMode.PROD).getAddress())) {
                        sslConfirmState.showConfirm();
                    } else {
                        nonSslConfirmState.showConfirm();
                    }
                } else if (error == ResponseCode.RECONNECT) {
                    LogoutManager.logout(DisconnectReason.RECONNECT);
                    app.handleMessageFrom(authParams, ServerMode.PROD);   // relogin
                } else {
                    messageState.setLinkInfo(error);
                    messageState.showMessageThen(msg, new Runnable() {
                        @Override public void run() {
                            AuthActivity authActivity;
                            if (getActivity() instanceof AuthActivity) {
                                authActivity = (AuthActivity)LoginSubscription.this.getActivity();
                            } else {
                                authActivity = null;
                            }

                            if (authActivity != null) {
                                authActivity.authenticationError(notIn2FaState);
                            }
                        }
                    });
                }
            }
            post(new Runnable() {
                @Override public void run() {
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        activity.removeDialog(126);
                    }
                }
            });
        }

        /**
         * Shown only for failures, matching doAction.
         */
        @Override
        public void show() {
            if (error != null && error.isFailure()) {
                super.show();
            }
        }

        /**
         * Tells an AuthActivity on top, with the same flag as the message callback.
         */
        @Override
        protected void onAction() {
            AuthActivity authActivity;
            if (getActivity() instanceof AuthActivity) {
                authActivity = (AuthActivity)LoginSubscription.this.getActivity();
            } else {
                authActivity = null;
            }
            if (authActivity != null) {
                authActivity.authenticationError(notIn2FaState);
            }
        }
    }

    /**
     * Limits the "n" upgrade prompt to once per 24 hours, saving the time of each shown prompt in
     * the persistent settings; setLoginInfo runs the check on WorkerThread.
     */
    private class DailyUpgradeCheckState extends ActivityStateBinder<Activity>.ActionState {
        AuthProgress loginResult;

        void setLoginInfo(final AuthProgress authProgress) {
            Runnable checkTask = new Runnable() {
                @Override public void run() {
                    loginResult = authProgress;
                    start();
                    execute();
                    scheduleCheck();
                }
            };
            WorkerThread wt = WorkerThread.getInstance();
            wt.submit(checkTask);
        }

        @Override
        protected void onAction() {
            final ApplicationSettings ps = getPersistentSettings();
            long lastCheck = ps.getLastUpgradeCheck();
            long now = System.currentTimeMillis();
            long DELAY_MS = 1000 * 60 * 60 * 24;

            // 24 hours is 86,400,000 ms. For example, a last check 25 hours ago records now and
            // shows the prompt; one 2 hours ago skips it and continues the login.
            if (now - lastCheck > DELAY_MS) {
                ps.setLastUpgradeCheck(now);
                upgradeDialogState.showUpgrade(loginResult.getUpgradeMessage(), loginResult);
            } else {
                continueLogin();
            }
        }

        @Override
        public void dismiss() {
        }
    }

    /**
     * Constructing it runs the step at once. Only a demo build that is not a paper build looks up
     * a white-label icon URL; the image loads on its own thread and is decoded into the client's
     * logo, and every outcome, including no URL, empty bytes or a decode error, ends in
     * checkMobileTour.
     */
    private class WhiteLabelIconDownloadState {
        private WhiteLabelIconDownloadState() {
            loadIcon();
        }
        void loadIcon() {
            String iconUrl = null;
            if (Control.isDemoBuild() && !Control.isPaperBuild()) {
                iconUrl = Control.getInstance().getWhiteLabelIconUrl();
            }
            if (AppLog.isNotEmptyText(iconUrl)) {
                final String logoUrl = iconUrl;
                new DumpableThread("Whitelabeled logo loader") {
                    @Override
                    public void execute() {
                        AppLog.logWithFlag("Loading white labeled logo...", true);
                        AdBrowser.loadImage(null, logoUrl, new PairedAdBrowser.ImageCallback() {
                            @Override
                            public void onImageLoaded(byte[] bytes, String name, String url) {
                                if (bytes != null && bytes.length > 0) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        ClientManager.getInstance().setLogo(bitmap);
                                    }
                                    catch (Exception e) {
                                        AppLog.logError("Can't create Logo Icon", e);
                                    }
                                }
                                checkMobileTour();
                            }
                        });
                    }
                }.start();
            } else {
                checkMobileTour();
            }
        }

        /**
         * If the new mobile tour was already shown the homepage is preloaded at once; otherwise
         * the mobile_tour links are requested first and the preload follows on success or error
         * alike.
         */
        private void checkMobileTour() {
            if (FeatureIntro.MOBILE_TOUR_NEW.getState().isShown()) {
                LoginSubscription.this.preloadHomepage();
            } else {
                LinksCache.getInstance().requestLinks("mobile_tour", new LinksCallback() {
                     @Override
                     public void onLinks(Map<String, List<LinkItem>> linksMap) {
                         LoginSubscription.this.preloadHomepage();
                     }

                     @Override
                     public void onError(String error) {
                         LoginSubscription.this.preloadHomepage();
                         AppLog.logAlert("WhiteLabelIconDownloadState: failed to get mobile_tour");
                     }
                 });
             }
        }
    }

    /**
     * Last step before completeLogin. A disabled preload completes at once, as does a missing
     * homepage descriptor or activity. Otherwise a custom URL overrides the base URL, SSO
     * parameters are requested unless the config skips SSO, and a WebView loads the page on the UI
     * thread; the SSO listener removes itself after one answer and the load does not wait for it.
     */
    private void preloadHomepage() {
        PersistentStore userSettings = UserPersistentStorage.getStore();
        if (userSettings != null && userSettings.isHomepagePreloadDisabled()) {
            this.completeLogin();
            return;
        }
        final RestWebAppDescriptor d = RestWebAppDescriptor.byType(WebAppType.HOMEPAGE);
        final Activity activity = getActivity();
        if (d != null && activity != null) {
            try {
                String url = getPersistentSettings().getHomepageNossoCustomUrl();
                if (AppLog.isEmptyText(url)) {
                    url = d.getRestConfig().getBaseUrl();
                }
                if (!d.getRestConfig().isSkipSsoAuthentication()) {
                    RestWebAppSsoParamsMgr.requestOrGetSsoParams(new RestWebAppSsoParamsMgr.SsoParamsListener() {
                        @Override public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams params) {
                            AppLog.info("LoginSubscription.preLoadHomepage SSO params received. Params validity: " + params.isValid());
                            RestWebAppSsoParamsMgr.removeListener(this);
                        }

                        @Override public void onSsoError(final String error) {
                            AppLog.logAlert("LoginSubscription.preLoadHomepage SSO error occured: " + error);
                            RestWebAppSsoParamsMgr.removeListener(this);
                        }
                    });
                }
                // Completes the login when the page reports the preload finished.
                final PreloadWebViewClient.PreloadCallback callback = new PreloadWebViewClient.PreloadCallback() {
                    @Override public void onPreloadFinished(String s) {
                        completeLogin();
                    }
                };
                final String finalUrl = url;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        boolean started = false;
                        try {
                            UiUtils.prepareWebView(activity);
                            WebView webview = new WebView(activity);
                            PreloadWebViewClient webClient = new PreloadWebViewClient(callback);
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.addJavascriptInterface(webClient, "native");
                            webview.setWebViewClient(webClient);
                            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                            webClient.startPreload();
                            started = true;
                            webview.loadUrl(finalUrl);
                            AppLog.logWithFlag("LoginSubscription.preLoadHomepage using URL " + finalUrl, true);
                            LanguageHelper.applyLocaleForNougat(activity);
                        } catch (Throwable e) {
                            AppLog.logAlert("LoginSubscription.preLoadHomepage. Error occured: " + e.getMessage());
                            // Once the preload has started, its callback (at the latest its
                            // timeout) completes the login.
                            if (!started) {
                                completeLogin();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                AppLog.logError("Preload Homepage webapp failed ", e);
                completeLogin();
            }
        } else {
            AppLog.logAlert("Preload Homepage webapp failed. descriptor = " + d + " activity = " + activity);
            completeLogin();
        }
    }

    /**
     * Tells Control the login is complete, then runs PostAuthNavigationState.
     */
    void completeLogin() {
        getAppConfig().onLoginCompleted();
        navigationState.proceed();
    }

    /**
     * Called when the progress dialog is cancelled: raises the interrupt flag, releases the
     * progress state if it is current, resets the screen and logs out with INTERRUPTED.
     */
    private void interruptLogin(Activity activity) {
        InterruptFlag.set(true);

        AbstractState state = getCurrentState();
        if (state instanceof ProgressDialogState) {
            state.releaseCurrent();
        }

        resetActivityUi(activity);
        LogoutManager.logout(DisconnectReason.INTERRUPTED, true, LoginError.NO_ERROR);
    }

    private void resetActivityUi(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    UiUtils.resetUi(activity);
                }
            });
        }
    }

    void notifyLaunchManager() {
        post(new Runnable() {
            @Override public void run() {
                LaunchManager.launchPending();
            }
        });
    }

    private void onLoginIdle() {
    }

    @Override
    protected void onSubscribed() {
    }

    @Override
    protected void onBindActivity(Activity activity) {
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    protected void onUnsubscribe() {
    }

    /**
     * Waits for the quotes page result before an automatic logout; the quotes success, quotes
     * failure and the timeout each call exportFinished.
     */
    private class WatchListExportState extends ActivityStateBinder<Activity>.TimeoutState {
        WatchListExportState() {
            super(true, new Runnable() {
                @Override public void run() {
                    // this cannot be used inside a super() argument, so the runnable goes through
                    // the outer field, which initStates assigns as soon as this constructor
                    // returns.
                    watchListExportState.exportFinished();
                }
            });
        }

        @Override
        protected void doAction() {
            super.doAction();

            QuotesPageManager.waitForResult(false, new ResultTimeout() {
                @Override public void onSuccess() {
                    exportFinished();
                }

                @Override public void onFailure() {
                    exportFinished();
                }
            });
        }

        private void exportFinished() {
            // releaseCurrent() decides whether logout happens, so the timeout and the quotes result cannot
            // both log out.
            if (releaseCurrent()) {
                LogoutManager.logout(DisconnectReason.AUTO_LOGOUT);
                AppLog.info("WatchList Export finished with logout.");
            } else {
                AppLog.info("WatchList Export finished without logout.");
            }
            // finishTask then runs on WorkerThread to release again and schedule a check.
            WorkerThread.getInstance().submit(finishTask);
        }

        private final Runnable finishTask = new Runnable() {
            @Override public void run() {
                releaseCurrent();
                scheduleCheck();
            }
        };

    }

    /**
     * Relaunches the login screen after logout.
     */
    private class LogoutState extends ActivityStateBinder<Activity>.DeferredState {
        LogoutState() {
            super(true);
        }

        /**
         * Set from the progress dialog's URL listener and taken by execute; getAndSet(null) uses
         * each stored URL for a single relaunch.
         */
        private final AtomicReference<String> pendingTask = new AtomicReference<String>();

        public void setPendingTask(String task) {
            pendingTask.set(task);
        }

        private void startLogout() {
            start();
        }


        @Override
        protected void execute() {
            // Clears any pending launch and sets the reason to OTHER_LOGOUT unless one is already
            // set, then relaunches login, with a URL intent when one was stored.
            LaunchManager.setPendingLaunch(null);

            if (!AutoLogoutManager.isLogoutReasonSet()) {
                AutoLogoutManager.setLogoutReason(AutoLogoutManager.LogoutReason.OTHER_LOGOUT);
            }
            String task = pendingTask.getAndSet(null);
            Intent intent = task != null
                            ? UiUtils.createUrlIntent(task)
                            : null;
            AutoLogoutManager.launchLogin(TwsApp.getInstance(), intent);
        }

    }
}
