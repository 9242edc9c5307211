/*
 * perform sends the authorize or deny decision for one request id, together with the decrypted
 * PIN, to the API session. Either callback wraps the outcome in an AuthorizeDenyResult and hands
 * it to the listener through setResult. It then calls finish, so the result is in place before the
 * action ends. The notifier built by createNotifier only calls the listener's onNotify.
 */
package atws.directdebit;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

/**
 * Authorizes or denies a direct debit request.
 */
public class DirectDebitAuthorizeDenyAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final AuthorizeDenyListener listener;
    private final boolean authorize;
    private final long requestId;
    private final SecureString pin;

    DirectDebitAuthorizeDenyAction(ApiSession apiSession, boolean authorize, long requestId, SecureString pin, IbKeyModel model, AuthorizeDenyListener listener) {
        super("IbKeyDdAuthorizeDenyAction", apiSession, model);
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
        this.authorize = authorize;
        this.requestId = requestId;
        this.pin = pin;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdAuthorizeDenyAction notify") {
            @Override
            public void run() {
                listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        logger.log("***IbKeyDdAuthorizeDenyAction started, authorize=" + authorize + "; id=" + requestId, true);
        // A null PIN is passed on as null instead of being decrypted. The authorize flag chooses
        // between authorizing and denying.
        apiSession.authorizeDirectDebitRequest(AppLog.isTrace(), pin != null ? pin.getDecryptedValue() : null, requestId, authorize, new DebitCardCallback() {
            @Override
            public void onResult(boolean inReview) {
                logger.log("***IbKeyDdAuthorizeDenyAction success, inReview=" + inReview, true);
                // The success result stores the server's inReview value as its flag.
                deliverResult(new AuthorizeDenyResult(inReview));
            }

            @Override
            public void onError(ResultCode errorCode) {
                logger.logMessage("***IbKeyDdAuthorizeDenyAction failed: " + errorCode);
                // A failure keeps the ResultCode in the shared error result and sets the flag to
                // false.
                deliverResult(new AuthorizeDenyResult(errorCode));
            }
        });
    }

    private void deliverResult(AuthorizeDenyResult result) {
        listener.setResult(result);
        finish();
    }

    /**
     * The caller implements this: setResult receives the outcome, and onNotify runs from the
     * action's notifier.
     */
    interface AuthorizeDenyListener {
        String getLogPrefix();

        void setResult(AuthorizeDenyResult result);

        void onNotify();
    }

    public static class AuthorizeDenyResult extends DirectDebitManager.DirectDebitErrorResult {
        private final boolean authorized;

        AuthorizeDenyResult(boolean authorized) {
            this.authorized = authorized;
        }

        /**
         * The error constructor passes the code on to DirectDebitErrorResult and fixes the flag at
         * false.
         */
        AuthorizeDenyResult(ResultCode errorCode) {
            super(errorCode);
            authorized = false;
        }

        /**
         * True when an authorization still goes to a review before it takes effect.
         */
        public boolean getAuthorized() {
            return authorized;
        }
    }
}
