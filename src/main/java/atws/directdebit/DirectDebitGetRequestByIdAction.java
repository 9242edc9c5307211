/*
 * perform asks the API session for one request by its id, sending the decrypted PIN. Success and
 * failure both become a GetRequestByIdResult, which is given to the listener through setResult
 * before finish is called. The notifier from createNotifier only forwards to the listener's
 * onNotify.
 */
package atws.directdebit;

import AlvoVik.ApiSession;
import AlvoVik.RequestCallback;
import AlvoVik.RequestInfo;
import AlvoVik.ResultCode;

import com.connection.util.AppLog;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

/**
 * Loads one direct debit request again by its id.
 */
public class DirectDebitGetRequestByIdAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final GetRequestByIdListener listener;
    private final long requestId;
    private final SecureString pin;

    DirectDebitGetRequestByIdAction(ApiSession apiSession, long requestId, SecureString pin, IbKeyModel model, GetRequestByIdListener listener) {
        super("IbKeyDdGetRequestByIdAction", apiSession, model);
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
        this.requestId = requestId;
        this.pin = pin;
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestByIdAction notify") {
            @Override
            public void run() {
                listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        logger.log("***IbKeyDdGetRequestByIdAction started, id=" + requestId, true);
        // A null PIN is passed as null, and the request id goes to the server unchanged.
        apiSession.getDirectDebitRequestById(AppLog.isTrace(), pin != null ? pin.getDecryptedValue() : null, requestId, new RequestCallback() {
            @Override
            public void onRequest(RequestInfo request) {
                logger.log("***IbKeyDdGetRequestByIdAction success", true);
                // On success the RequestInfo is kept exactly as the server returned it.
                deliverResult(new GetRequestByIdResult(request));
            }

            @Override
            public void onError(ResultCode errorCode) {
                logger.logMessage("***IbKeyDdGetRequestByIdAction failed: " + errorCode);
                // On failure the result holds the ResultCode, and getRequest returns null for it.
                deliverResult(new GetRequestByIdResult(errorCode));
            }
        });
    }

    private void deliverResult(GetRequestByIdResult result) {
        listener.setResult(result);
        finish();
    }

    /**
     * The caller implements this: setResult receives the outcome, and onNotify runs from the
     * action's notifier.
     */
    interface GetRequestByIdListener {
        String getLogPrefix();

        void setResult(GetRequestByIdResult result);

        void onNotify();
    }

    public static class GetRequestByIdResult extends DirectDebitManager.DirectDebitErrorResult {
        private final RequestInfo request;

        GetRequestByIdResult(RequestInfo request) {
            this.request = request;
        }

        /**
         * The error constructor leaves the request null and passes the code on to
         * DirectDebitErrorResult.
         */
        GetRequestByIdResult(ResultCode errorCode) {
            super(errorCode);
            request = null;
        }

        public RequestInfo getRequest() {
            return request;
        }
    }
}
