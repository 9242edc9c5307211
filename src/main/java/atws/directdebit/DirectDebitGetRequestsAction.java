/*
 * perform asks the API session for the direct debit data, up to count items, sending the decrypted
 * PIN. The callback's success path turns the debit accounts into DirectDebitAccount objects. Each
 * of these builds its own requests and checks. Success and failure both become a
 * GetRequestsResult, which is given to the listener through setResult before finish is called. The
 * notifier from createNotifier only forwards to the listener's onNotify.
 */
package atws.directdebit;

import AlvoVik.AccountInfo;
import AlvoVik.AccountInfo2;
import AlvoVik.ApiSession;
import AlvoVik.DebitCardMerchant;
import AlvoVik.IbAccount;
import AlvoVik.MigrationCallback;
import AlvoVik.ResultCode;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.ArrayList;

/**
 * Loads the direct debit accounts with their latest requests and checks.
 */
public class DirectDebitGetRequestsAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final GetRequestsListener listener;
    private final int count;
    private final SecureString pin;

    DirectDebitGetRequestsAction(ApiSession apiSession, int count, SecureString pin, IbKeyModel model, GetRequestsListener listener) {
        super("IbKeyDdGetRequestsAction", apiSession, model);
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
        this.count = count;
        this.pin = pin;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestsAction notify") {
            @Override
            public void run() {
                listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        // The count is logged and then passed to the server unchanged.
        logger.log("***IbKeyDdGetRequestsAction started, count=" + count, true);
        // A null PIN asks the server to use the session opened by an earlier call.
        apiSession.getDirectDebitRequests(AppLog.isTrace(), pin != null ? pin.getDecryptedValue() : null, count, new MigrationCallback() {
            @Override
            public void onAccountsLoaded(boolean bankingAvailable, ArrayList<AccountInfo> bankingAccounts,
                                         ArrayList<DebitCardMerchant> dcMerchants, boolean checkDepositAvailable,
                                         boolean directDepositAvailable, AccountInfo2[] debitAccounts,
                                         boolean directDepositFeatureEnabled, IbAccount[] directDepositAccounts) {
                // Of everything this callback delivers, only debitAccounts is kept. The banking,
                // merchant and deposit arguments are not used here.
                logger.log("***IbKeyDdGetRequestsAction success", true);
                deliverResult(new GetRequestsResult(debitAccounts));
            }

            @Override
            public void onError(ResultCode errorCode) {
                logger.logMessage("***IbKeyDdGetRequestsAction failed: " + errorCode);
                deliverResult(new GetRequestsResult(errorCode));
            }
        });
    }

    /**
     * setResult comes before finish, so the listener already holds the result when the action
     * ends.
     */
    private void deliverResult(GetRequestsResult result) {
        listener.setResult(result);
        finish();
    }

    /**
     * The caller implements this: setResult receives the outcome, and onNotify runs from the
     * action's notifier.
     */
    interface GetRequestsListener {
        String getLogPrefix();

        void setResult(GetRequestsResult result);

        void onNotify();
    }

    public static class GetRequestsResult extends DirectDebitManager.DirectDebitErrorResult {
        private final DirectDebitAccount[] accounts;

        GetRequestsResult(AccountInfo2[] infos) {
            // A null array from the server gives zero accounts rather than null. For example, two
            // AccountInfo2 entries give two DirectDebitAccount rows, each of which builds its own
            // children.
            accounts = new DirectDebitAccount[infos != null ? infos.length : 0];
            for (int i = 0; i < accounts.length; i++) {
                accounts[i] = new DirectDebitAccount(infos[i]);
            }
        }

        GetRequestsResult(ResultCode errorCode) {
            super(errorCode);
            // Only the error result has null accounts. So null here marks a failure, while an
            // empty array marks a successful load with no accounts.
            accounts = null;
        }

        public DirectDebitAccount[] getAccounts() {
            return accounts;
        }
    }
}
