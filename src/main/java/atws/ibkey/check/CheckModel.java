/*
 * Drives a check deposit in two phases for a CheckListener. startDepositCheck runs a
 * DepositCheckAction whose outcome is parked in pendingDeposit and pushed to the listener on
 * notify. getDepositResult then polls the server with repeated ResultAction runs, each triggered
 * by a Handler message with what 1, until an outcome lands in pendingResult. Outcomes that arrive
 * while no listener is set stay in the atomic holders until setListener hands them over. The
 * resultRequested flag keeps at most one poll loop active.
 */
package atws.ibkey.check;

import AlvoVik.ApiSession;

import android.os.Handler;
import android.os.Message;

import atws.directdebit.DirectDebitAccount;

import com.connection.util.AppLog;
import com.ib.settings.SecureString;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;

import java.util.concurrent.atomic.AtomicReference;

public class CheckModel extends IbKeyModel {
    public static final String TYPE = registerId("CHECK");

    /**
     * Deposit outcome waiting for a listener; getAndSet(null) hands it over at most once.
     */
    private final AtomicReference<ActionResult> pendingDeposit = new AtomicReference<>();
    /**
     * Latest ResultAction outcome, filled by setResult2 and cleared when pollResult or setListener
     * delivers it.
     */
    private final AtomicReference<ResultAction.ResultOutcome> pendingResult = new AtomicReference<>();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the model must be
     * created on a thread that has one.
     */
    private final Handler handler = new CheckHandler();

    private CheckListener listener;
    /**
     * Counts down the short-delay retries; see pollResult.
     */
    private int retryCount;
    /**
     * True while a poll loop started by getDepositResult is active, so a second call only logs an
     * error.
     */
    private boolean resultRequested;

    public CheckModel(ModelProvider provider, String id) {
        super(provider, id);
    }

    @Override
    protected String getModelName() {
        return TYPE;
    }

    @Override
    public void onFinish2() {
        // Drops a queued poll so requestResult does not fire after the model has finished.
        handler.removeMessages(1);
        super.onFinish2();
    }

    public void setListener(CheckListener listener) {
        this.listener = listener;

        // A newly attached listener first gets any parked deposit outcome, then the parked result
        // outcome, which is null when none was waiting.
        if (this.listener != null) {
            notifyDepositResult();
            ResultAction.ResultOutcome resultOutcome = pendingResult.getAndSet(null);
            this.listener.onDepositResult(resultOutcome);
        }
    }

    public DirectDebitAccount[] getAccounts() {
        // Returns null when the local lookup yields null; each account is wrapped using only its
        // ibAccountId, with the other AccountInfo2 fields set to null, false or Integer.MAX_VALUE.
        AlvoVik.IbAccount[] ibAccounts = ApiSession.getCheckScanAccountsLocal2(AppLog.isTrace(), getStorage());

        DirectDebitAccount[] accounts = null;
        if (ibAccounts != null) {
            accounts = new DirectDebitAccount[ibAccounts.length];

            for (int i = 0; i < accounts.length; i++) {
                AlvoVik.IbAccount ibAccount = ibAccounts[i];
                AlvoVik.AccountInfo2 accountInfo2 = new AlvoVik.AccountInfo2(null, ibAccount.ibAccountId, null, false, false, Integer.MAX_VALUE, null, null);
                accounts[i] = new DirectDebitAccount(accountInfo2);
            }
        }

        return accounts;
    }

    private void notifyDepositResult() {
        if (listener != null) {
            ActionResult actionResult = pendingDeposit.getAndSet(null);
            listener.onUploadResult(actionResult);
        }
        else if (pendingDeposit.get() != null) {
            log.debug("notifyDepositCheckResult skipped due to missing listener" + getWorker());
        }
    }

    public boolean startDepositCheck(SecureString account, String reference, double amount, byte[] data, byte[] signature) {
        isCanceled();

        // The action's listener stores the result first, then onNotify pushes it to the
        // CheckListener; on success execute(account, false) receives the decrypted account.
        return startAction(new DepositCheckAction(getServerReporter(), account, reference, amount, data, signature, this, new DepositCheckAction.DepositCheckListener() {
            @Override
            public String getLogPrefix() {
                return getModelName();
            }

            @Override
            public void setResult(ActionResult result) {
                pendingDeposit.set(result);
            }

            @Override
            public void onNotify() {
                notifyDepositResult();
            }

            @Override
            public void onSuccess(String account) {
                execute(account, false);
            }
        }));
    }

    public interface CheckListener {
        public void onUploadResult(ActionResult result);

        public void onDepositResult(ResultAction.ResultOutcome result);
    }

    private class CheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                requestResult();
            }
            else {
                log.emitError("Unknown Message.what ( == " + msg
                        .what + ") arrived to the handler in IbKeyCheckModel.");
            }
        }
    }

    private void setResult2(ResultAction.ResultOutcome result) {
        ResultAction.ResultOutcome prev = pendingResult.getAndSet(result);
        // The previous outcome is overwritten anyway; the log only flags that one was never
        // consumed.
        if (prev != null) {
            log.emitError("IbKeyCheckGetResultAction called setResult(...) while result was not null in the model. It should not happen. Maybe getDepositResult() has been called multiple times. Please investigate.");
        }
    }

    private void pollResult() {
        // No outcome yet, for example after onScanComplete finished the action without one, so
        // another request is scheduled. With retryCount 8 the first eight retries wait 1000 ms and
        // every later one 3000 ms. The loop ends only when an outcome arrives, the model is no
        // longer live, startAction refuses, or onFinish2 removes the message.
        if (pendingResult.get() == null) {
            int pause = retryCount-- > 0 ? 1000 : 3000;
            handler.sendEmptyMessageDelayed(1, pause);
        }
        else {
            // Without a listener the outcome stays in pendingResult until setListener delivers it.
            if (listener != null) {
                ResultAction.ResultOutcome resultOutcome = pendingResult.getAndSet(null);
                listener.onDepositResult(resultOutcome);
            }
            resultRequested = false;
        }
    }

    private void requestResult() {
        // A model that is no longer live, or startAction returning false, ends the poll loop here
        // by clearing resultRequested.
        if (isLive()) {
            if (startAction(new ResultAction(getServerReporter(), this, new ResultAction.ResultListener() {

                @Override
                public String getLogPrefix() {
                    return getModelName();
                }

                @Override
                public void setResult(ResultAction.ResultOutcome result) {
                    setResult2(result);
                }

                @Override
                public void onNotify() {
                    pollResult();
                }
            }))) {
                return;
            }
            log.emitError("IbKeyCheckModel.getDepositResultInternal() is not stared, so another Action is running in the Model, but is impossible.  Something is not ok.");
        }
        else {
            log.info("IbKeyCheckModel.getDepositResultInternal() is called, but Model is already deactivated.");
        }
        resultRequested = false;
    }

    public void getDepositResult() {
        // The first request waits 1000 ms; retryCount 8 sets how many follow-ups use the short
        // delay.
        if (isRunning()) {
            if (!resultRequested) {
                resultRequested = true;
                retryCount = 8;
                handler.sendEmptyMessageDelayed(1, 1000);
            }
            else {
                log.emitError("getDepositResult() is already running.");
            }
        }
        else {
            log.emitError("getDepositResult() is called on a not started model.");
        }
    }
}
