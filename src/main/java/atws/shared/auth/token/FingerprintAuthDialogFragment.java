/*
 * Runs a fingerprint check inside a dialog that the back key cannot close, and reports the outcome
 * to a FingerprintCallback along with callId(). onCreateGuarded builds the native
 * FingerprintHelper callback and, when the SDK's SpassFingerprint exists, a second listener.
 * onResume schedules authenticate(), which uses the native sensor when permission, hardware and an
 * enrolled finger are present, and otherwise starts the Samsung path or asks for permission. Both
 * paths report success through authSucceedWithFingerprint. They report failure through authFailed
 * with a flag saying whether login may go on by other means, then dismiss. onPause and the Cancel
 * button stop both sensors, and m_canceledByUser tells the handlers that a cancellation came from
 * the user.
 */
package atws.shared.auth.token;

import com.ib.fingerprint.FingerprintAuthManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;

import com.ib.fingerprint.FingerprintCallback;
import com.ib.fingerprint.FingerprintHelper;

import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

/**
 * Dialog that authenticates the user with the native fingerprint sensor or with Samsung Pass.
 */
public class FingerprintAuthDialogFragment extends TstBaseFragment {

    /**
     * Null when FingerprintHelper.create returns null; authenticate() then treats native auth as
     * unavailable.
     */
    private FingerprintHelper m_fingerPrintManager;
    /**
     * Shared static from FingerprintAuthManager; when null, no Samsung listener is built.
     */
    private SpassFingerprint m_samsungFingerprint;
    /**
     * Replaced on each native authenticate() call; cancel() treats null as "native auth never
     * started".
     */
    private CancellationSignal m_cancellationSignal;
    private FingerprintHelper.AuthCallback m_intCallback;
    private SpassFingerprint.IdentifyListener m_samsungCallback;
    private TextView m_text;
    private FingerprintCallback m_callback;
    /**
     * Set by listener cases that want identification started again; cleared at the end of
     * onFinished before restarting.
     */
    private boolean m_samsungIdentificationRestartNeeded = false;
    /**
     * Set by the Cancel button or by a failed cancelIdentify; it makes a native CANCELED error
     * final instead of retried, and makes Samsung onReady cancel.
     */
    private boolean m_canceledByUser = false;
    /**
     * Created in onCreateGuarded, so that must run before onResume posts to it.
     */
    private Handler m_handler;

    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";
    private static final int FINGERPRINT_PERMISSION_REQUEST = 1;

    /**
     * Delays in milliseconds passed to Handler.postDelayed.
     */
    public static final int USE_FINGERPRINT_DELAY = 200;
    public static final int START_SAMSUNG_AUTH_DELAY = 100;
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500;

    public void setFingerprintAuthCallback(FingerprintCallback callback) {
        m_callback = callback;
    }

    @Override
    protected FingerprintCallback callback() {
        // A callback set through setFingerprintAuthCallback takes precedence over the
        // controller's.
        return m_callback != null ? m_callback : super.callback();
    }

    @Override
    protected String logPrefix() {
        return "Fingerprint fragment";
    }

    @Override
    public void onCreateGuarded(Bundle saveInstanceState) {
        AppLog.info("FingerprintAuthDialogFragment.onCreateGuarded()");
        // Bound to the thread running onCreateGuarded, so delayed tasks run on that thread.
        m_handler = new Handler();
        m_fingerPrintManager = FingerprintHelper.create(getContext());
        m_samsungFingerprint = FingerprintAuthManager.spassFingerprint;

        m_intCallback = new FingerprintHelper.AuthCallback() {

            // counters of failed fingerprint attempts and of retries after a cancellation
            private int failedAttempts = 0;
            private int cancelRetries = 0;

            @Override
            public void onFailure() {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                // Callbacks that arrive while the dialog is not resumed are dropped.
                if (isResumed()) {
                    // Counted so onError can tell a lockout after real mismatches from a lockout
                    // reported up front.
                    failedAttempts++;
                    Toast.makeText(getContext(), AppResources.getString(StringIds.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                    log("onAuthenticationFailed", true);
                }
            }

            @Override
            public void onHelp(int helpMsgId, CharSequence helpString) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);
                if (isResumed()) {
                    // A null help string clears the text instead of showing "null".
                    String helpText = helpString != null ? helpString.toString() : "";
                    showHelpMsg(helpText);
                    log("Help: " + helpString, true);
                }
            }

            @Override
            public void onError(int errMsgId, CharSequence errString) {
                AppLog.debug("FingerprintAuthDialogFragment.intCallback.onAuthenticationError()" +
                        " canceledByUser=" + m_canceledByUser +
                        "; cancellationSignalisCanceled() = " + m_cancellationSignal.isCanceled() +
                        "; errMsgId=" + errMsgId +
                        "; errString=" + errString);
                if (isResumed()) {
                    showHelpMsg(AppResources.getString(StringIds.CONFIRM_FINGERPRINT));
                    // Any error other than CANCELED, or a CANCELED that follows the user's Cancel,
                    // ends the dialog; the flag is reset so later errors are judged fresh.
                    if (FingerprintManager.FINGERPRINT_ERROR_CANCELED != errMsgId || m_canceledByUser) {
                        m_canceledByUser = false;
                        // Example: LOCKOUT with failedAttempts 0 gives continueLogin false, so a
                        // toast shows and login stops; LOCKOUT after 2 mismatches, or any other
                        // error, gives true.
                        boolean continueLogin = !(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT && failedAttempts <= 0);
                        String msg = errString != null ?
                                errString.toString() :
                                AppResources.getString(StringIds.FINGERPRINT_TRY_AGAIN);
                        authFailed(msg, continueLogin);
                        if (!continueLogin) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                        log(String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, msg, continueLogin ? "Continue login(e.g. with PST)." : "Stop login."), true);
                    }

                    // A CANCELED error the user did not cause, while the signal is still live, is
                    // retried once after FINGERPRINT_BUSY_RETRY_TIMEOUT ms. cancelRetries lives in
                    // the single callback object, so a second such error leaves the dialog showing
                    // the CONFIRM_FINGERPRINT text without retrying.
                    if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId && !m_canceledByUser &&
                            m_cancellationSignal != null &&
                            !m_cancellationSignal.isCanceled() && cancelRetries == 0) {
                        cancelRetries++;
                        log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                log("start authenticate() again after delay");
                                // Checked again because the delay may span a pause.
                                if (isResumed()) {
                                    authenticate();
                                }
                            }
                        }, FINGERPRINT_BUSY_RETRY_TIMEOUT);
                    }
                }
            }

            @Override
            public void onSuccess(FingerprintHelper.AuthResult result) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");
                if (isResumed()) {
                    FingerprintCallback callback = callback();
                    if (callback != null) {
                        callback.authSucceedWithFingerprint(callId());
                    } else {
                        AppLog.logAlert("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }
                    log("Succeed", true);
                    dismiss();
                }
            }
        };

        if (m_samsungFingerprint != null) {
            m_samsungCallback = new SpassFingerprint.IdentifyListener() {
                // Counts mismatch results (case 16), so a later timeout (case 4) can tell whether
                // the user has tried.
                private int tryCount = 0;

                @Override
                public void onFinished(int eventStatus) {
                    logSamsung("onFinished: " + eventStatus);
                    if (isResumed()) {
                        // Case 0 succeeds. Cases 7, 8 and the default end the dialog through
                        // finishAuth. Cases 16 and 12, and a case 4 with no earlier try, set the
                        // restart flag so identification starts again after
                        // START_SAMSUNG_AUTH_DELAY ms.
                        switch (eventStatus) {
                            // success
                            case 0:
                                FingerprintCallback callback = callback();
                                if (callback != null) {
                                    callback.authSucceedWithFingerprint(callId());
                                } else {
                                    AppLog.logAlert("FingerprintAuthDialogFragment.SpassFingerprint.IdentifyListener:SUCCESS ignored since callback is missing");
                                }
                                logSamsung("Succeed with SPass");
                                dismiss();
                                break;
                            // error scenario
                            case 7:
                                // Login may continue by other means.
                                finishAuth(AppResources.getString(StringIds.FINGERPRINT_RECOGNITION_FAILED), true, "Auth sensor failed with SPass. Continue login(e.g. with PST).");
                                break;
                            case 8:
                                // Empty message, and login may continue.
                                finishAuth("", true, "Auth canceled by users. Continue login(e.g. with PST).");
                                break;
                            case 16:
                                Toast.makeText(getContext(), AppResources.getString(StringIds.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                                logSamsung("Auth failed with SPass");
                                tryCount++;
                                m_samsungIdentificationRestartNeeded = true;
                                break;
                            case 4:
                                if (tryCount > 0) {
                                    // The one-argument authFailed lets login continue.
                                    authFailed(AppResources.getString(StringIds.FINGERPRINT_RECOGNITION_FAILED));
                                    dismiss();
                                    logSamsung("Auth timeout with SPass. Continue login(e.g. with PST).");
                                } else {
                                    logSamsung("Auth timeout with SPass");
                                    m_samsungIdentificationRestartNeeded = true;
                                }
                                break;
                            case 12:
                                // not error scenario. help was triggered.
                                String helpString = m_samsungFingerprint.getGuideForPoorQuality();
                                showHelpMsg(helpString);
                                logSamsung("Help from SPass: " + helpString);
                                m_samsungIdentificationRestartNeeded = true;
                                break;
                            default:
                                // Any status not listed stops login.
                                finishAuth(AppResources.getString(StringIds.FINGERPRINT_RECOGNITION_FAILED), false, "Auth failed with SPass. Stop login.");
                                break;
                        }
                        logSamsung("SPass auth finished. Restart needed: " + m_samsungIdentificationRestartNeeded);
                        // Cleared before restarting, so the next onFinished starts from false.
                        if (m_samsungIdentificationRestartNeeded) {
                            m_samsungIdentificationRestartNeeded = false;
                            startSamsungAuth();
                        }
                    } else {
                        logSamsung("SPass auth finished, but dialog is not resumed.");
                    }
                }

                // Logs, reports failure with the given continue flag, then closes the dialog.
                private void finishAuth(String message, boolean canContinue, String log) {
                    logSamsung(log);
                    authFailed(message, canContinue);
                    dismiss();
                }

                @Override
                public void onReady() {
                    logSamsung(" Identification is ready");
                    // A cancel asked for earlier is carried out now that identification is ready.
                    if (m_canceledByUser) {
                        m_canceledByUser = false;
                        cancelSamsungIdentifyIfNeeded();
                    }
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onCompleted() {
                }
            };
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.fingerprint_auth, null);
        m_text = (TextView) view.findViewById(ViewIds.fingerprint_text);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(StringIds.LOG_IN_).
                setNegativeButton(StringIds.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before cancel(), so the CANCELED error the native sensor then
                        // reports is treated as final instead of retried.
                        m_canceledByUser = true;
                        cancel();
                        cancelSamsungIdentifyIfNeeded();
                    }
                }).
                setView(view).
                create();
        // The back key and outside taps cannot close it; only Cancel or code can.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start is delayed and guarded, so a quick pause after resume skips it.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    authenticate();
                }
            }
        }, USE_FINGERPRINT_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops whichever sensor is active, so no result arrives while the dialog is hidden.
        cancel();
        cancelSamsungIdentifyIfNeeded();
    }

    private void showHelpMsg(String helpMsg) {
        // Null until onCreateDialog has inflated the layout.
        if (m_text != null) {
            m_text.setText(helpMsg);
        }
    }

    private void authenticate() {
        log("FingerprintAuthDialogFragment.authenticate()");
        Context context = getContext();

        // Samsung availability is read first because both branches below need it.
        boolean samsungHarwareDetected = FingerprintAuthManager.hasSamsungHardware();
        boolean samsungEnrolledFingerprint = FingerprintAuthManager.hasSamsungEnrolledFingerprint();
        boolean permissionNotGranted = !FingerprintAuthManager.hasPermission(context);
        // Without permission or a native helper, Samsung is used if it is ready; otherwise
        // permission is requested, and onRequestPermissionsResult calls authenticate() again once
        // it is granted.
        if (permissionNotGranted || m_fingerPrintManager == null) {
            // request permission only if we have any. If not trigger auth procedure using Samsung PASS
            if (samsungHarwareDetected && samsungEnrolledFingerprint) {
                startSamsungAuth();
            } else {
                requestPermissionForFingerprint();
            }
            return;
        }

        boolean nativeHardwareDetected = FingerprintAuthManager.isNativeHardwareDetected(context, m_fingerPrintManager);
        boolean nativeEnrolledFingerPrint = FingerprintAuthManager.hasNativeEnrolledFingerprint(context, m_fingerPrintManager);

        // trigger Stock Android Fingerprint Auth procedur
        if (nativeHardwareDetected && nativeEnrolledFingerPrint) {
            try {
                // Authenticates with no Cipher attached to the crypto wrapper.
                FingerprintHelper.CryptoWrapper crypWrapper = new FingerprintHelper.CryptoWrapper((Cipher) null);
                // A fresh signal is used each time, so one canceled earlier is never reused.
                m_cancellationSignal = new CancellationSignal();
                m_fingerPrintManager.authenticate(crypWrapper, 0, m_cancellationSignal, m_intCallback, null);
                log("Started", true);
            } catch (Exception e) {
                // A failure to start is reported with login allowed to continue, and the dialog
                // stays open.
                log().logError("Failed!", e);
                authFailed(AppResources.getString(StringIds.AUTH_FAILED));
            }
        } else if (samsungHarwareDetected && samsungEnrolledFingerprint) {
            // trigger Samsung Fingerprint Auth procedure
            startSamsungAuth();
        } else {
            // Neither native nor Samsung auth can run, so failure is reported and the dialog
            // closes.
            AppLog.logAlert("unable to start authenticate()" +
                            " nativeHardwareDetected=" + nativeHardwareDetected +
                            "; hasNativeEnrolledFingerprint=" + nativeEnrolledFingerPrint +
                            "; samsungHardwareDetected=" + samsungHarwareDetected +
                            "; hasSamsungEnrolledFingerprint=" + samsungEnrolledFingerprint
            );
            authFailed("unable to start authenticate");
            dismiss();
        }
    }

    private void cancel() {
        // When native auth never started there is nothing to cancel, so a failure that stops login
        // is reported instead.
        if (m_cancellationSignal != null) {
            m_cancellationSignal.cancel();
        } else {
            AppLog.logAlert("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out.");
            authFailed(AppResources.getString(StringIds.FINGERPRINT_RECOGNITION_FAILED), false);
        }
    }

    /**
     * Request permission usage of the Fingerprint sensor
     */
    private void requestPermissionForFingerprint() {
        // Shows an explanation toast before asking again when Android says a rationale is due.
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(), AppResources.getString(StringIds.FINGERPRINT_PERMISSION_NEEDED), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[]{FINGERPRINT_PERMISSION}, FINGERPRINT_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FINGERPRINT_PERMISSION_REQUEST) {
            // If the permission is denied, the dialog stays open without a report; results for
            // other request codes are reported as NO_PERMISSION.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                authenticate();
            }
        } else {
            authFailed(AppResources.getString(StringIds.NO_PERMISSION));
        }
    }

    private void startSamsungAuth() {
        // Posts the same Runnable instance each time after START_SAMSUNG_AUTH_DELAY ms.
        m_handler.postDelayed(s_samsungIdentificationTask, START_SAMSUNG_AUTH_DELAY);
    }

    private void logSamsung(String logMsg) {
        log("SAMSUNG FINGERPRINT " + logMsg, true);
    }

    /**
     * Repeats with the same delay until startIdentify returns without throwing.
     */
    private final Runnable s_samsungIdentificationTask = new Runnable() {
        @Override
        public void run() {
            try {
                m_samsungFingerprint.startIdentify(m_samsungCallback);
            } catch (Exception e) {
                logSamsung(e.getMessage() + " Retrying in " + START_SAMSUNG_AUTH_DELAY + " ms");
                startSamsungAuth();
            }
        }
    };

    private void cancelSamsungIdentifyIfNeeded() {
        if (m_samsungFingerprint != null) {
            try {
                m_samsungFingerprint.cancelIdentify();
            } catch (Exception e) {
                // If cancelling throws, the flag is set so that onReady cancels once
                // identification is ready.
                m_canceledByUser = true;
                log(e.getMessage(), true);
            }
        }
    }
}
