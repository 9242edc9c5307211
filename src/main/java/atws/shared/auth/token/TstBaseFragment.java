/*
 * Shared base for auth dialog fragments. It gives each fragment a TST-prefixed logger, reaches the
 * TstAccessController through BaseClient, and sends failures to the FingerprintCallback with the
 * callId read from the "atws.uid" argument.
 */
package atws.shared.auth.token;

import app.core.AppLog;
import app.core.PrefixedLogger;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.BaseClient;

import com.ib.fingerprint.FingerprintCallback;

/**
 * Base fragment for auth manager.
 */
public abstract class TstBaseFragment extends BaseDialogFragment {
    /**
     * Initialized during construction, so logPrefix() runs before subclass fields are set and must
     * not depend on them.
     */
    private PrefixedLogger m_logger = new PrefixedLogger("TST:  " + logPrefix() + ": ");

    protected PrefixedLogger log() {
        return m_logger;
    }

    protected static TstAccessController tstController() {
        return BaseClient.getInstance().getAuthToken();
    }

    protected FingerprintCallback callback() {
        return tstController().getAuthCallback();
    }

    @Override
    protected abstract String logPrefix();

    protected void authFailed(String msg) {
        // By default a failure lets login continue.
        authFailed(msg, true);
    }

    protected void authFailed(String msg, boolean canContinue) {
        long callId = callId();
        FingerprintCallback callback = callback();
        if (callback != null) {
            callback.authFailed(msg, callId, canContinue);
        } else {
            AppLog.logAlert("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    @Override
    public void onResume() {
        log("onResume on " + this);
        super.onResume();
    }

    @Override
    public void dismiss() {
        log("dismiss on " + this);
        super.dismiss();
    }

    protected long callId() {
        // Requires arguments; if the "atws.uid" key is missing, Bundle.getLong returns 0.
        return getArguments().getLong("atws.uid");
    }

    protected void log(String logMsg) {
        // Single-argument logging always passes the debug flag as true.
        log(logMsg, true);
    }

    protected void log(String logMsg, boolean debug) {
        m_logger.logWithFlag(logMsg, debug);
    }
}
