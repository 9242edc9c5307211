/*
 * Runs the three server operations shared by the card screens, each on its own action thread:
 * preauthorization, card enable or disable, and the spending balance check. Their results are
 * routed to one listener. Each action's callback first stores its result in a per-operation atomic
 * slot; its onFinished then reads the slot, passes the result to the listener and clears it. If no
 * listener is attached, the result waits in its slot until setResult attaches one. After a
 * successful server call, the action returns its auth request to this model's execute.
 */
package atws.ibkey.debitcard;

import java.util.concurrent.atomic.AtomicReference;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;

/**
 * Base class for debit card operations
 */
public abstract class DebitCardActionBase<T extends DebitCardActionBase.ResultListener> extends IbKeyModel {

    /**
     * Debit card result listener
     */
    public interface ResultListener {
        void onPreauthorize(final PreauthorizeAction.PreauthorizeResult result);
        void onDisableEnableResult(final DisableEnableCardAction.DisableEnableCardResult result);
        void onHowMuchCanISpendResult(final HowMuchCanISpendAction.HowMuchCanISpendResult result);
    }

    /**
     * The current listener; while it is null, results stay pending.
     */
    private T result;

    /**
     * One slot per operation. A newer result replaces an undelivered older one, and
     * getAndSet(null) delivers each result at most once.
     */
    private AtomicReference<PreauthorizeAction.PreauthorizeResult> pendingPreauthResult =
            new AtomicReference<PreauthorizeAction.PreauthorizeResult>();
    private AtomicReference<DisableEnableCardAction.DisableEnableCardResult> pendingDisableResult =
            new AtomicReference<DisableEnableCardAction.DisableEnableCardResult>();
    private AtomicReference<HowMuchCanISpendAction.HowMuchCanISpendResult> pendingSpendResult =
            new AtomicReference<HowMuchCanISpendAction.HowMuchCanISpendResult>();

    DebitCardActionBase(ModelProvider provider, String name) {
        super(provider, name);
    }

    protected T getResult() {
        return result;
    }

    /**
     * Attaching a listener flushes all three slots, so the listener gets one call per operation,
     * with null for any operation that has nothing pending.
     */
    public void setResult(T result) {
        this.result = result;
        if (result != null) {
            notifyPreauthResult();
            notifyDisableResult();
            notifyHowMuchCanISpendResult();
        }
    }

    private void notifyPreauthResult() {
        final T l = result;
        if (l != null) {
            // Clearing the slot while reading it keeps a later setResult from delivering the same
            // result again.
            l.onPreauthorize(pendingPreauthResult.getAndSet(null));
        } else if (pendingPreauthResult.get() != null) {
            log.logInfo("notifyAuthorizeDebitCardResult skipped due to missing listener" + getWorker());
        }
    }

    /**
     * Authorizes merchant.
     *
     * @param accountId   - account id
     * @param cardDetails - card details
     * @param authRequest - auth request
     */
    public void startPreauthorize(final String accountId, final CardDetails cardDetails, final String authRequest) {
        isCanceled();
        new PreauthorizeAction(getServerReporter(), accountId, cardDetails, authRequest,
                new PreauthorizeAction.PreauthorizeCallback() {
                    @Override
                    public String getLogPrefix() {
                        // Log lines from the action carry this model's registered tag.
                        return getModelName();
                    }

                    @Override
                    public void onResult(PreauthorizeAction.PreauthorizeResult result) {
                        // Only stores the result; the listener is called later, from onFinished.
                        pendingPreauthResult.set(result);
                    }

                    @Override
                    public void onFinished() {
                        notifyPreauthResult();
                    }

                    @Override
                    public void onSuccess(String authRequest) {
                        // Runs only after a successful server call, handing back the same auth
                        // request with false.
                        execute(authRequest, false);
                    }
                }).start();
    }

    private void notifyDisableResult() {
        final T l = result;
        if (l != null) {
            l.onDisableEnableResult(pendingDisableResult.getAndSet(null));
        } else if (pendingDisableResult.get() != null) {
            log.logInfo("notifyDisableResult skipped due to missing listener" + getWorker());
        }
    }

    /**
     * Disables/enables the card
     *
     * @param cardNumber  - card number
     * @param authRequest - auth request
     * @param enable      - flag to designate if the card should be enabled or disabled
     */
    public void startDisableEnable(final String cardNumber,
                                   final String authRequest,
                                   final boolean enable) {
        isCanceled();
        new DisableEnableCardAction(getServerReporter(), cardNumber, authRequest, enable,
                new DisableEnableCardAction.DisableEnableCardCallback() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void onResult(DisableEnableCardAction.DisableEnableCardResult result) {
                        pendingDisableResult.set(result);
                    }

                    @Override
                    public void onFinished() {
                        // The subclass hook receives the result before the slot is cleared, so it
                        // sees it even when no listener is attached; get leaves the slot in place
                        // for notifyDisableResult.
                        onDisableEnableResult(pendingDisableResult.get());
                        notifyDisableResult();
                    }

                    @Override
                    public void onSuccess(String authRequest) {
                        execute(authRequest, false);
                    }
                }).start();
    }

    private void notifyHowMuchCanISpendResult() {
        final T l = result;
        if (l != null) {
            l.onHowMuchCanISpendResult(pendingSpendResult.getAndSet(null));
        } else if (pendingSpendResult.get() != null) {
            log.logInfo("notifyHowMuchCanISpendResult skipped due to missing listener" + getWorker());
        }
    }

    /**
     * Same flow as startPreauthorize, for the spending balance check of one account.
     */
    public void startHowMuchCanISpend(String accountId, String authRequest) {
        isCanceled();
        new HowMuchCanISpendAction(getServerReporter(), accountId, authRequest,
                new HowMuchCanISpendAction.HowMuchCanISpendCallback() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void onResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
                        pendingSpendResult.set(result);
                    }

                    @Override
                    public void onFinished() {
                        notifyHowMuchCanISpendResult();
                    }

                    @Override
                    public void onSuccess(String authRequest) {
                        execute(authRequest, false);
                    }
                }).start();
    }

    /**
     * Empty hook, called for every finished enable or disable request before the listener is
     * notified.
     */
    protected void onDisableEnableResult(DisableEnableCardAction.DisableEnableCardResult r) {
    }
}
