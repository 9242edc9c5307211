/*
 * Asks the ApiSession to finish a check scan capture and turns the callback into a ResultOutcome
 * for a ResultListener. A received check becomes a DirectDebitCheck, scan errors keep their array,
 * and a ResultCode becomes an error outcome; each is stored through deliverResult before finish().
 * The notifier from createNotifier calls listener.onNotify, which CheckModel uses to either poll
 * again or deliver the outcome.
 */
package atws.ibkey.check;

import AlvoVik.ApiSession;
import AlvoVik.CheckScanCallback;
import AlvoVik.ResultCode;

import com.ib.settings.AppContext;
import com.ib.settings.AppLogger;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.util.NamedRunnable;

public class ResultAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final ResultListener listener;

    public ResultAction(ApiSession apiSession, IbKeyModel model, ResultListener listener) {
        super("IbKeyCheckGetResultAction", apiSession, model);
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
    }

    @Override
    protected final NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyCheckGetResultAction notify") {
            @Override
            public void run() {
                ResultAction.this.listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        logger.logFlagged("***" + "IbKeyCheckGetResultAction" + " started***", true);
        // Sandbox mode follows the app environment's test flag, as in the deposit step.
        boolean isSandbox = AppContext.getEnvironment().isTest();

        apiSession.finishCheckScanCapture(isSandbox, new CheckScanCallback() {

            @Override
            public void onScanComplete() {
                // Completion without a check finishes the action without calling setResult, so the
                // model sees no outcome and schedules another request.
                finish();
            }

            @Override
            public void onCheckReceived(AlvoVik.CheckRequest request) {
                deliverResult(new ResultOutcome(request));
            }

            @Override
            public void onScanError(AlvoVik.CheckScanError[] errors) {
                deliverResult(new ResultOutcome(errors));
            }

            @Override
            public void onError(ResultCode errorCode) {
                deliverResult(new ResultOutcome(errorCode));
            }
        });

    }

    private void deliverResult(ResultOutcome result) {
        listener.setResult(result);
        finish();
    }

    interface ResultListener {
        public String getLogPrefix();

        public void setResult(ResultOutcome result);

        public void onNotify();
    }

    /**
     * Holds one of three forms: a check, scan errors, or a ResultCode passed to ActionResult; the
     * other fields are null.
     */
    public static class ResultOutcome extends IbKeyModel.ActionResult {
        private final DirectDebitCheck checkResult;
        private final AlvoVik.CheckScanError[] scanErrors;

        public DirectDebitCheck getCheckResult() {
            return checkResult;
        }

        /**
         * Null when there are no scan errors, otherwise one localized description per error, in
         * the same order.
         */
        public String[] getErrorMessages() {
            String[] messages = null;
            if (scanErrors != null) {
                messages = new String[scanErrors.length];
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = scanErrors[i].localizedDescription;
                }
            }
            return messages;
        }

        ResultOutcome(AlvoVik.CheckRequest checkRequest) {
            // The check is wrapped with a null DirectDebitAccount.
            checkResult = new DirectDebitCheck(checkRequest, null);
            scanErrors = null;
        }

        ResultOutcome(AlvoVik.CheckScanError[] errors) {
            checkResult = null;
            scanErrors = errors;
        }

        ResultOutcome(ResultCode errorCode) {
            super(errorCode);
            checkResult = null;
            scanErrors = null;
        }
    }
}
