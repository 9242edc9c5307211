/*
 * Fetches the stored images and request details of one check, identified by checkId, and hands
 * them to a DetailsListener as a DetailsResult. With no account the lookup is by id alone; with an
 * account the decrypted account is sent too and, on success, is also passed to listener.onSuccess.
 * Each outcome, image set or ResultCode error, is stored through deliverResult before the action
 * finishes, and the notifier forwards to listener.onNotify.
 */
package atws.ibkey.check;

import AlvoVik.ApiSession;
import AlvoVik.CheckImagesCallback;
import AlvoVik.ResultCode;

import atws.directdebit.DirectDebitManager;

import com.connection.util.AppLog;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.util.NamedRunnable;

public class DetailsByIdAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final DetailsListener listener;
    private final SecureString account;
    private final long checkId;

    public DetailsByIdAction(ApiSession apiSession, long checkId, SecureString account, IbKeyModel model, DetailsListener listener) {
        super("IbKeyCheckDetailsByIdGetterAction", apiSession, model);
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
        this.checkId = checkId;
        this.account = account;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyCheckDetailsByIdGetterAction notify") {
            @Override
            public void run() {
                DetailsByIdAction.this.listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        // The log states only whether an account was supplied, never its value.
        logger.logFlagged("***IbKeyCheckDetailsByIdGetterAction is started " + ((account == null) ? "without" : "with"), true);
        CheckImagesCallback actionCallback = new CheckImagesCallback() {
            @Override
            public void onCheckImages(AlvoVik.CheckRequest checkRequest, byte[] data, byte[] signature) {
                // The result is stored before onSuccess, so the listener already holds the details
                // when it receives the account.
                deliverResult(new DetailsResult(checkRequest, data, signature));

                logger.logFlagged("***IbKeyCheckDetailsByIdGetterAction is succeeded " + ((account == null) ? "without" : "with"), true);
                if (account != null) {
                    listener.onSuccess(account.getDecryptedValue());
                }
            }

            @Override
            public void onError(ResultCode errorCode) {
                deliverResult(new DetailsResult(errorCode));
                logger.logFlagged("***IbKeyCheckDetailsByIdGetterAction is failed " + ((account == null) ? "without" : "with"), true);
            }
        };

        // The null check on account picks which ApiSession fetch runs; both share the same
        // callback.
        if (account == null) {
            apiSession.fetchCheckScanImageById(AppLog.isTrace(), checkId, actionCallback);
        }
        else {
            apiSession.fetchCheckScanImage(AppLog.isTrace(), account.getDecryptedValue(), checkId, actionCallback);
        }
    }

    private void deliverResult(DetailsResult result) {
        listener.setResult(result);
        finish();
    }

    public interface DetailsListener extends IbKeyModel.ResultCallback {
        public String getLogPrefix();

        public void setResult(DetailsResult result);

        public void onNotify();
    }

    /**
     * Either the success form with request, data and signature, or the error form carrying a
     * ResultCode through DirectDebitErrorResult, where all three getters return null.
     */
    public static class DetailsResult extends DirectDebitManager.DirectDebitErrorResult {
        private final AlvoVik.CheckRequest details;
        private final byte[] rawData;
        private final byte[] signature;

        public AlvoVik.CheckRequest getDetails() {
            return details;
        }

        public byte[] getRawData() {
            return rawData;
        }

        public byte[] getSignature() {
            return signature;
        }

        /**
         * Passes no ResultCode to the superclass.
         */
        DetailsResult(AlvoVik.CheckRequest checkRequest, byte[] data, byte[] signature) {
            details = checkRequest;
            rawData = data;
            this.signature = signature;
        }

        DetailsResult(ResultCode errorCode) {
            super(errorCode);
            details = null;
            rawData = null;
            signature = null;
        }
    }
}
