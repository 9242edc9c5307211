/*
 * Holds login-related state for one activity binder and drives the bad-certificate flow. init
 * creates the two dialog states and must run before either dialog is used, since both fields start
 * null. onCancel of the problem dialog opens the certificate dialog, whose OK brings the problem
 * dialog back. onPositive records the certificate in SslCertificateStore, logs out, and then
 * either re-saves a redirected host or logs in again. The handler also tracks the pending auth
 * mechanism, the running auth request, demo e-mail states and per-account app state holders.
 */
package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.control.DisconnectReason;
import app.core.AppLog;
import app.core.SsoError;

import atws.shared.ResourceIds.LayoutIds;
import atws.shared.ResourceIds.StringIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.login.LoginStatusHandler;
import atws.shared.auth.AuthUtils;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.dialogs.IconDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.NewButton;

import com.connection.auth2.AuthMechanism;
import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ServerMode;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SslCertificateHandler implements LoginStatusHandler {
    private final ActivityStateBinder<?> activity;
    private final AppCallbacks sessionHolder;
    /**
     * A copy-on-write list lets addHandler remove entries while it iterates, and lets readers walk
     * a stable snapshot.
     */
    private final List<AppStateHolder> holders = new CopyOnWriteArrayList<AppStateHolder>();
    private SslProblemDialogHandler cFlow;
    private boolean dialogShown;
    private volatile AuthMechanism pendingSession;
    private CertificateDialogHandler certDialogHandler;
    /**
     * Starts from the paper-trading setting, and is what isBusy reports and setBusy changes.
     */
    private boolean staySignedIn;
    private volatile DemoEmailState demoEmailState;
    private volatile AuthStartHandler.Request authStartCallback;

    public SslCertificateHandler(ActivityStateBinder<?> autoDismisser_, AppCallbacks sessionHolder_) {
        activity = autoDismisser_;
        sessionHolder = sessionHolder_;
        staySignedIn = ApplicationSettings.instance.isPaperTrading();
    }

    public SslProblemDialogHandler getProblemHandler() {
        return cFlow;
    }

    public boolean isDialogShown() {
        return dialogShown;
    }

    @Override
    public AuthMechanism getAuthState() {
        return pendingSession;
    }

    public boolean isSessionExpired() {
        // The volatile field is read once, so the null check and isSoft see the same mechanism.
        AuthMechanism session_ = pendingSession;
        return session_ == null || session_.isSoft();
    }

    public void setPendingSession(AuthMechanism mechanism_) {
        pendingSession = mechanism_;
    }

    /**
     * Kept from the start of an authentication until resetAuthState ends it.
     */
    public void setAuthStartCallback(AuthStartHandler.Request callback_) {
        authStartCallback = callback_;
    }

    /**
     * True from a non-null setAuthStartCallback until resetAuthState clears it.
     */
    public boolean isAuthInProgress() {
        return authStartCallback != null;
    }

    public void setDemoEmailState(DemoEmailState state) {
        demoEmailState = state;
    }

    /**
     * UNKNOWN until the server reported the demo e-mail states.
     */
    public DemoEmailState.Status getDemoEmailStatus(String email) {
        // Read once into a local so the null check and getStatus use the same object even if
        // setDemoEmailState runs meanwhile.
        DemoEmailState state = demoEmailState;
        return state != null ? state.getStatus(email) : DemoEmailState.Status.UNKNOWN;
    }

    private static AppFacade getFacade() {
        return Providers.getAppFacade();
    }

    public void init() {
        cFlow = new SslProblemDialogHandler();
        certDialogHandler = new CertificateDialogHandler();
    }

    public void onAuthConfig(AuthStartHandler.AuthConfig config_) {
        // With no account id the config is not applied and dialogShown becomes false. Because each
        // call recomputes the flag, it needs a nonzero password mode and B2Fro on to become true.
        String currentAccount_ = getFacade().getAccountId();
        if (AppLog.isNotEmpty((CharSequence) currentAccount_)) {
            AuthUtils.applyAuthConfig(config_);
        }
        dialogShown = AppLog.isNotEmpty((CharSequence) currentAccount_) && config_.getPwdMode() != 0 && config_.isB2Fro();
    }

    /**
     * After this, isSessionExpired is true and isAuthInProgress is false; only then are the params
     * passed on to the preferences and the auth token.
     */
    public void resetAuthState(MobileAuthParams authParams_) {
        pendingSession = null;
        AuthUtils.resetAuth();
        authStartCallback = null;
        getFacade().getPreferences().onLogin(authParams_);
        getFacade().getAuthToken().onLogin(authParams_);
    }

    /**
     * The certificate is accepted for the host before logout, so the following connection finds it
     * in the store.
     */
    private void onCertificateConfirmed(String dialog_, String serverName_, X509Certificate serverCert_) {
        AppLog.warn("User confirmed BadSslCertificate in " + dialog_ + " dialog for host=" + serverName_);
        SslCertificateStore.acceptCertificate(serverName_, serverCert_);
        AppFacade fa_ = Providers.getAppFacade();
        ConnectionParams cp_ = fa_.getConnectionInfo();
        AppLog.warn("ConnectionParams=" + cp_);
        // The redirect flag and host/port are read from params fetched before the logout.
        boolean redirected_ = cp_.isRedirected();
        LogoutManager.logout(DisconnectReason.SSL_SWITCH);
        if (redirected_) {
            String redirectUrl_ = cp_.getHostPort();
            AppLog.warn("repeat redirect to =" + redirectUrl_);
            fa_.saveAccount(redirectUrl_);
        } else {
            AppLog.warn("relogin");
            // Without a redirect, a PROD login starts again from the session holder's storage.
            fa_.handleMessageFrom(sessionHolder.getStorage(), ServerMode.PROD);
        }
    }

    // Replaces a holder for the same account, if any.
    public void addHandler(AppStateHolder handler_) {
        for (AppStateHolder h : holders) {
            if (h.isSameAccount(handler_)) {
                // The loop stops after the first match, so at most one holder is replaced, and the
                // new one is appended at the end.
                holders.remove(h);
                break;
            }
        }
        holders.add(handler_);
    }

    public AppStateHolder.LaunchState getLaunchState(String account) {
        // Every holder is checked and the last match wins; UNKNOWN is returned when no holder
        // matches.
        AppStateHolder.LaunchState state = AppStateHolder.LaunchState.UNKNOWN;
        for (AppStateHolder h : holders) {
            if (h.matchesAccount(account)) {
                state = h.getState();
            }
        }

        return state;
    }

    @Override
    public boolean isBusy() {
        return staySignedIn;
    }

    @Override
    public void setBusy(boolean busy) {
        staySignedIn = busy;
    }

    /**
     * Certificate dialog state whose positive action is supplied per showCertificate call; only
     * the OK text id is real, and the other two ids are Integer.MAX_VALUE.
     */
    public final class CertificateDialogHandler extends ActivityStateBinder.ButtonDialogState {
        private X509Certificate certificate;
        private Runnable proceedAction;

        private CertificateDialogHandler() {
            // The qualified super call binds this inner ButtonDialogState to the handler's
            // activity binder.
            SslCertificateHandler.this.activity.super(StringIds.OK, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public void showCertificate(X509Certificate certificate_, Runnable action_) {
            certificate = certificate_;
            proceedAction = action_;
            // Certificate and action are stored before showText, so a dialog built afterwards
            // through createCertificateView uses this certificate and onPositive runs this action.
            showText("");
        }

        @Override
        protected Dialog buildDialog(Activity activity_, String title_, int postId_, int neutralId_, int negativeId_, Runnable okAlert_, Runnable positiveAlert_, Runnable neutralAlert_) {
            return createCertificateView(activity_, title_, postId_, neutralId_, negativeId_, okAlert_, positiveAlert_, neutralAlert_);
        }

        protected IconDialog createCertificateView(Activity activity_, String title_, int postId_, int neutralId_, int negativeId_, Runnable okAlert_, Runnable positiveAlert_, Runnable neutralAlert_) {
            // The first two button ids and runnables go to the dialog's OK and cancel slots;
            // okAlert also becomes its back action.
            return new SslCertificateDialog(activity_, postId_, neutralId_, okAlert_, positiveAlert_, certificate);
        }

        @Override
        protected void onPositive() {
            proceedAction.run();
        }

        @Override
        protected void onNeutral() {
            AppLog.warn("User canceled SslCertificate dialog");
        }
    }

    public final class SslProblemDialogHandler extends ActivityStateBinder.ButtonDialogState {
        private String host;
        private X509Certificate certificate;
        private SsoError error;

        private SslProblemDialogHandler() {
            SslCertificateHandler.this.activity.super(StringIds.I_UNDERSTAND_THE_RISKS_SHORT, StringIds.CANCEL, StringIds.VIEW_CERTIFICATE);
        }

        /**
         * Host and certificate are kept for onPositive and onCancel. The error puts the host into
         * the localized title with the details as text, and that message is shown.
         */
        public void showProblem(String host_, X509Certificate certificate_, String details_) {
            certificate = certificate_;
            host = host_;

            error = new SsoError(AppResources.getFormattedString(StringIds.SSL_CERTIFICATE_PROBLEM, new Object[]{host}), details_);
            showText(error.getMessage());
        }

        @Override
        protected Dialog buildDialog(Activity activity_, String title_, int postId_, int neutralId_, int negativeId_, Runnable okAlert_, Runnable positiveAlert_, Runnable neutralAlert_) {
            return createDetailedDialog(activity_, title_, postId_, neutralId_, negativeId_, okAlert_, positiveAlert_, neutralAlert_);
        }

        protected IconDialog createDetailedDialog(Activity activity_, String title_, final int postId_, final int neutralId_, final int negativeId_, final Runnable postAction_, final Runnable neutralAction_, final Runnable positiveAction_) {
            // The buttons are wired by position: OK takes postId and okAlert, cancel takes
            // neutralId and positiveAlert, and the neutral button takes negativeId and
            // neutralAlert.
            return new DetailedErrorDialog(activity_, -1, error) {
                @Override
                protected int getLayoutId() {
                    return LayoutIds.detailed_error_dlg_with_buttons;
                }

                @Override
                protected void setupButtons(int alertDlgTextId_, int alertDlgNeutralTextId_, int alertDlgCancelTextId_, Runnable onOk_, Runnable onCancel_, Runnable onNeutral_) {
                }

                @Override
                protected void setupActivityButtons(Activity owner_, int theme_, Runnable onOk_, Runnable onCancel_) {
                }

                @Override
                protected void bindDetails(SsoError details_) {
                    super.bindDetails(details_);
                    // The details are always shown, and their toggle button is hidden.
                    getDetailsButton().setVisibility(View.GONE);
                    getDetailsText().setVisibility(View.VISIBLE);
                    final NewButton okButton_ = (NewButton) getContentView().findViewById(ViewIds.btn_ok);
                    okButton_.setText(postId_);
                    okButton_.setVisibility(View.VISIBLE);
                    okButton_.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each button runs its action, if one is given, and then always
                            // dismisses the dialog.
                            if (postAction_ != null) {
                                postAction_.run();
                            }
                            dismiss();
                        }
                    });
                    final NewButton btn_cancel = (NewButton) getContentView().findViewById(ViewIds.btn_cancel);
                    btn_cancel.setText(neutralId_);
                    btn_cancel.setVisibility(View.VISIBLE);
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (neutralAction_ != null) {
                                neutralAction_.run();
                            }
                            dismiss();
                        }
                    });
                    final NewButton btn_neutral = (NewButton) getContentView().findViewById(ViewIds.btn_neutral);
                    btn_neutral.setText(negativeId_);
                    btn_neutral.setVisibility(View.VISIBLE);
                    btn_neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (positiveAction_ != null) {
                                positiveAction_.run();
                            }
                            dismiss();
                        }
                    });

                    error.setExpanded(true);
                }
            };
        }

        @Override
        protected void onPositive() {
            onCertificateConfirmed("SslCertificateProblem", host, certificate);
        }

        @Override
        protected void onNeutral() {
            AppLog.warn("User canceled SslCertificateProblem dialog");
        }

        @Override
        protected void onCancel() {
            AppLog.warn("open SslCertificate dialog");
            // The action passed on shows the same problem message again, so leaving the
            // certificate view returns to the problem dialog with the same host and certificate.
            certDialogHandler.showCertificate(certificate, new Runnable() {
                @Override
                public void run() {
                    showText(error.getMessage()); // show dlg again
                }
            });
        }
    }

}
