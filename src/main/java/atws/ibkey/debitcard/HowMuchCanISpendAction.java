/*
 * Asks the server how much can still be spent on an account, using the opened API session and an
 * auth request. It reports either balance text with a timestamp or an error. Two static switches
 * can replace a real success with an error, or a real error with a fixed balance. As in the other
 * card actions, the result is stored with the listener before notifyListener triggers onFinished,
 * and only a real success also returns the auth request through onSuccess.
 */
package atws.ibkey.debitcard;

import AlvoVik.ApiSession;
import AlvoVik.ErrorCallback;
import AlvoVik.ResultCode;

import app.core.SimulationToggle;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

/**
 * The class is to check Balance remaining
 */
public class HowMuchCanISpendAction extends IbKeyModel.ActionThread {
    /**
     * When true, a successful response is turned into a ResultCode.ERROR result and onSuccess is
     * not called.
     */
    public static boolean simulateErrorResponse = false;
    /**
     * When true, a failed response is turned into a balance of 99999 USD stamped with the current
     * time; onSuccess is still not called on that path.
     */
    public static boolean simulateOkResponse = false;

    private final String accountId;
    private final SecureString authRequest;
    private final AppLogger logger;
    private final HowMuchCanISpendCallback listener;

    public static final SimulationToggle allowSpend = new SimulationToggle("Allow HowMuchCanISpend", true);

    /**
     * Creates instance.
     *
     * @param api         - opened activation API
     * @param accountId   - account id
     * @param authRequest - auth request
     * @param listener    - listener to get notifications
     */
    HowMuchCanISpendAction(ApiSession api, String accountId, String authRequest, HowMuchCanISpendCallback listener) {
        super("HowMuchCanISpendAction", api);
        this.accountId = accountId;
        this.authRequest = new SecureString(authRequest);
        this.listener = listener;
        // getLogPrefix is read here, so listener must be non-null.
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("HowMuchCanISpendAction notify") {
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
        ErrorCallback callback = new ErrorCallback() {
            @Override
            public void onErrorCode(int balance, String currency, long timestamp) {
                logger.logInfo("***checkDCBalance() success");
                if (simulateErrorResponse) {
                    logger.logError("simulating error Response");
                    deliverResult(new HowMuchCanISpendResult(ResultCode.ERROR));
                } else {
                    deliverResult(new HowMuchCanISpendResult(balance, currency, timestamp));
                    listener.onSuccess(authRequest.getDecryptedValue());
                }
            }
            @Override
            public void onError(ResultCode error) {
                logger.logError("***checkDCBalance.fail(); error=" + error.getCode() + ":" + error.getMessage());
                if (simulateOkResponse) {
                    logger.logError("simulating Ok Response");
                    deliverResult(new HowMuchCanISpendResult(99999, "USD", System.currentTimeMillis()));
                } else {
                    deliverResult(new HowMuchCanISpendResult(error));
                }
            }

            private void deliverResult(HowMuchCanISpendResult result) {
                listener.onResult(result);
                notifyListener();
            }
        };
        api.debitCardPinVerify(AppLog.isTrace(), authRequest.getDecryptedValue(), accountId, null, callback);
    }

    interface HowMuchCanISpendCallback extends IbKeyModel.ResultCallback {
        String getLogPrefix();

        void onResult(HowMuchCanISpendResult result);

        void onFinished();
    }

    public static class HowMuchCanISpendResult extends IbKeyModel.ActionResult {
        private final String balanceText;
        private final long timestamp;

        public long getTimestamp() {
            return timestamp;
        }

        public String getBalanceText() {
            return balanceText;
        }

        /**
         * The server asks for the card PIN again before it tells the balance.
         */
        public boolean needsPin() {
            // True only for an error result whose code is NO_INPUT_PIN, so a success never needs a
            // PIN.
            return hasError() && getError().getResultCode() == ResultCode.NO_INPUT_PIN;
        }

        HowMuchCanISpendResult(int balance, String currency, long timestamp) {
            this.timestamp = timestamp;
            // Example: currency USD and balance 250 give the text USD 250.
            balanceText = currency + " " + balance;
        }

        HowMuchCanISpendResult(ResultCode error) {
            super(error);
            balanceText = null;
            // Error results carry no text and a timestamp of -1.
            timestamp = -1;
        }

        @Override
        public String toString() {
            // Fixed text, so logging a result never prints the balance.
            return "HowMuchCanISpendResult";
        }
    }
}
