/*
 * Sends one card preauthorization request to the server for an account, built from a CardDetails
 * object and an auth request, and reports the returned expiration or an error. perform reads all
 * card fields and decrypts the auth request before the call. The callback stores the result with
 * the listener, then notifyListener triggers the notifier, whose runnable calls onFinished. A
 * successful request also passes the auth request back through onSuccess.
 */
package atws.ibkey.debitcard;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardInfo;
import AlvoVik.ResultCode;
import AlvoVik.FlagMessageCallback;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

/**
 * The class is performing card preauthorization.
 */
public class PreauthorizeAction extends IbKeyModel.ActionThread {

    private final String accountId;
    private final CardDetails cardDetails;
    /**
     * Kept encrypted between construction and perform.
     */
    private final SecureString authRequest = new SecureString();
    private final PreauthorizeCallback listener;
    private final AppLogger logger;

    interface PreauthorizeCallback extends IbKeyModel.ResultCallback {
        String getLogPrefix();

        void onResult(PreauthorizeResult result);

        void onFinished();
    }

    public static class PreauthorizeResult extends IbKeyModel.ActionResult {
        private final long expiration;

        public long getExpiration() {
            return expiration;
        }

        PreauthorizeResult(long expiration) {
            this.expiration = expiration;
        }

        PreauthorizeResult(ResultCode error) {
            super(error);
            // Error results report an expiration of -1.
            expiration = -1;
        }
    }

    /**
     * Creates instance.
     *
     * @param api         - opened activation API
     * @param accountId   - account id
     * @param cardDetails - card details
     * @param authRequest - auth request
     * @param listener    - listener to get notifications
     */
    PreauthorizeAction(ApiSession api, String accountId, CardDetails cardDetails, String authRequest,
                       PreauthorizeCallback listener) {
        super("PreauthorizeAction", api);
        this.accountId = accountId;
        this.cardDetails = cardDetails;
        this.authRequest.setValue(authRequest);
        this.listener = listener;
        // getLogPrefix is called here, so listener must be non-null.
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
    }

    @Override
    protected final NamedRunnable createNotifier() {
        return new NamedRunnable("PreauthorizeAction notify") {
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
        logger.logWithFlag("PreauthorizeAction started", true);
        // All fields are read when perform runs, so details set on the CardDetails after
        // construction but before this point are sent.
        final DebitCardInfo cardType = cardDetails.getCardType();
        final String detailOne = cardDetails.getDetailOne();
        final String detailTwo = cardDetails.getDetailTwo();
        final String detailThree = cardDetails.getDetailThree();
        final String authRequest = this.authRequest.getDecryptedValue();
        final FlagMessageCallback callback = new FlagMessageCallback() {
            @Override
            public void onFlagMessage(boolean result, String message) {
                logger.logInfo("***preauthorizeDebitCard() success; " +
                        "result=" + result + "; " +
                        "expiration=" + message);
                // The success message must be a decimal long; otherwise Long.parseLong throws, and
                // neither a result nor onSuccess reaches the listener.
                deliverResult(new PreauthorizeResult(Long.parseLong(message)));
                // The field is named explicitly because the local authRequest in perform shadows
                // it; the value is decrypted again here.
                listener.onSuccess(PreauthorizeAction.this.authRequest.getDecryptedValue());
            }

            @Override
            public void onError(ResultCode error) {
                logger.logError("***preauthorizeDebitCard() fail; " +
                        "error=" + error.getCode() + ":" + error.getMessage());
                deliverResult(new PreauthorizeResult(error));
            }

            private void deliverResult(PreauthorizeResult result) {
                // Storing the result before notifyListener lets onFinished read it.
                listener.onResult(result);
                notifyListener();
            }
        };
        api.preAuthorizeDebitCardTransaction2(AppLog.isTrace(), detailOne, detailTwo, accountId,
                cardType, detailThree, authRequest, callback);
    }
}
