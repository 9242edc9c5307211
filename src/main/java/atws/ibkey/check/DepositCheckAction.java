/*
 * Submits a scanned check deposit on the ApiSession for the owning model and reports the outcome
 * through a DepositCheckListener. perform starts the capture in sandbox mode when the app
 * environment is a test one, passing the decrypted account with the reference, amount, image data
 * and signature. The callback turns success or a ResultCode error into an ActionResult before
 * finishing the action, and the notifier from createNotifier forwards to listener.onNotify.
 */
package atws.ibkey.check;

import AlvoVik.ActionCallback;
import AlvoVik.ApiSession;
import AlvoVik.ResultCode;

import com.ib.settings.AppContext;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.util.NamedRunnable;

public class DepositCheckAction extends IbKeyModel.ModelAction {
    private final AppLogger logger;
    private final DepositCheckListener listener;
    private final byte[] data;
    private final byte[] signature;
    private final SecureString account;
    private final double amount;
    private final String reference;

    public DepositCheckAction(ApiSession apiSession, SecureString account, String reference, double amount, byte[] data, byte[] signature, IbKeyModel model, DepositCheckListener listener) {
        super("IbKeyCheckDepositAction", apiSession, model);
        // The log prefix comes from the listener, so the listener must be non-null at
        // construction.
        logger = new AppLogger(listener.getLogPrefix() + " IBK:");
        this.listener = listener;
        this.account = account;
        this.reference = reference;
        this.amount = amount;
        this.data = data;
        this.signature = signature;
    }

    @Override
    protected final NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyCheckDepositAction notify") {
            @Override
            public void run() {
                DepositCheckAction.this.listener.onNotify();
            }
        };
    }

    @Override
    protected void perform(ApiSession apiSession) {
        logger.logFlagged("***" + "IbKeyCheckDepositAction" + " started***", true);
        boolean isSandbox = AppContext.getEnvironment().isTest();

        ActionCallback actionCallback = new ActionCallback() {
            @Override
            public void onDone() {
                logger.logFlagged("***" + "IbKeyCheckDepositAction" + " success***", true);
                deliverResult(new IbKeyModel.ActionResult());
                // onSuccess runs after finish(), with the account decrypted again.
                listener.onSuccess(account.getDecryptedValue());
            }

            @Override
            public void onError(ResultCode errorCode) {
                logger.emitError("***IbKeyCheckDepositAction failed*** error: " + errorCode);
                deliverResult(new IbKeyModel.ActionResult(errorCode));
            }
        };
        apiSession.startCheckScanCapture(isSandbox, account.getDecryptedValue(), reference, amount, data, signature, actionCallback);
    }

    /**
     * Both callback paths go through here, so every outcome is stored on the listener before the
     * action is finished.
     */
    private void deliverResult(IbKeyModel.ActionResult result) {
        listener.setResult(result);
        finish();
    }

    /**
     * Extends ResultCallback, which supplies the onSuccess(String) that the success path calls.
     */
    interface DepositCheckListener extends IbKeyModel.ResultCallback {
        public String getLogPrefix();

        public void setResult(IbKeyModel.ActionResult result);

        public void onNotify();
    }
}
