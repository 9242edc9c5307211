/*
 * Locks or unlocks one debit card on the server through the opened API session. The server
 * callback stores a result with the listener, then triggers the notifier, whose runnable calls the
 * listener's onFinished. A successful call also passes the auth token back through onSuccess.
 */
package atws.ibkey.debitcard;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import app.core.PrefixedLogger;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

/**
 * The class is to disable/enable the card
 */
public class DisableEnableCardAction extends IbKeyModel.ActionThread {

    /**
     * The auth token is kept encrypted and decrypted only when it is handed to the API or back to
     * the listener.
     */
    private final SecureString authToken = new SecureString();
    private final boolean enable;
    private final String cardNumber;
    private final DisableEnableCardCallback listener;
    private final PrefixedLogger logger;

    /**
     * Creates instance.
     *
     * @param api         - opened activation API
     * @param cardNumber  - card number
     * @param authToken   - auth token
     * @param enable      - true or false
     * @param listener    - listener to get notifications
     */
    DisableEnableCardAction(ApiSession api, String cardNumber, String authToken, boolean enable, DisableEnableCardCallback listener) {
        super("DisableEnableCardAction", api);
        this.enable = enable;
        this.cardNumber = cardNumber;
        this.authToken.setValue(authToken);
        this.listener = listener;
        // getLogPrefix is called here, so listener must be non-null at construction.
        logger = new PrefixedLogger(listener.getLogPrefix() + " IBK:");
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("DisableEnableCardAction notify") {
            @Override
            public void run() {
                listener.onFinished();
            }
        };
    }

    /**
     * Execute after opening API.
     *
     * @param api - opened API.
     */
    @Override
    protected void perform(ApiSession api) {
        api.debitCardLockOrUnlock3(AppLog.isTrace(), authToken.getDecryptedValue(), cardNumber, enable, new DebitCardCallback() {
            @Override
            public void onResult(boolean result) {
                logger.logInfo("***debitCardLockOrUnlock() success; " + "result=" + result);
                // The result records the requested enable flag and card number; the server's
                // boolean is only logged.
                deliverResult(new DisableEnableCardResult(cardNumber, enable));
                // onSuccess follows the stored result and runs only on success; the error path
                // skips it.
                listener.onSuccess(authToken.getDecryptedValue());
            }

            @Override
            public void onError(ResultCode error) {
                logger.logFatal("***debitCardLockOrUnlock.fail(); " + "error=" + error.getCode() + ":" + error.getMessage());
                deliverResult(new DisableEnableCardResult(error));
            }

            private void deliverResult(DisableEnableCardResult result) {
                // The result must be stored before notifyListener, because the onFinished that
                // follows reads what onResult stored.
                listener.onResult(result);
                notifyListener();
            }
        });
    }

    interface DisableEnableCardCallback extends IbKeyModel.ResultCallback {
        String getLogPrefix();

        void onResult(DisableEnableCardResult result);
        void onFinished();
    }

    public static class DisableEnableCardResult extends IbKeyModel.ActionResult {
        private final String cardNumber;
        private final boolean enabled;

        /**
         * Echoes the requested state on success and is false on error.
         */
        public boolean isEnabled() {
            return enabled;
        }

        DisableEnableCardResult(String cardNumber, boolean enabled) {
            this.cardNumber = cardNumber;
            this.enabled = enabled;
        }

        /**
         * An error result has no card number and reports disabled.
         */
        DisableEnableCardResult(ResultCode error) {
            super(error);
            cardNumber = null;
            enabled = false;
        }
    }
}
