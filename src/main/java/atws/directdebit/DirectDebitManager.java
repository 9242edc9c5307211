/*
 * Runs four direct debit server actions through the inherited startAction and hands each result to
 * one listener: the request list, a single request, a single check, and an authorize or deny
 * decision. Each public request method first passes canStart and then builds an action. The
 * action's callback first updates the shared hasSession flag through onSessionResult and then
 * stores the result in that action's AtomicReference slot. onNotify, or a later setListener,
 * forwards the stored result. A result that arrives while no listener is set waits in its slot
 * until setListener flushes all four slots.
 */
package atws.directdebit;

import AlvoVik.ResultCode;

import atws.app.R;
import atws.ibkey.check.DetailsByIdAction;
import atws.shared.localization.AppResources;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;
import com.ib.settings.SecureString;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Direct debit model: loads the accounts with their requests and checks, reloads one request or
 * check, and authorizes or denies a request. The first call takes the PIN and opens a server
 * session that later calls without a PIN reuse.
 */
public class DirectDebitManager extends IbKeyModel {

    /**
     * Registered model id; getModelName returns it, and every action listener below uses it as its
     * log prefix.
     */
    public static final String NAME = registerId("DD");

    /**
     * One callback per action kind, reached only through the notify methods below. When
     * setListener flushes a slot that holds nothing, the argument is null, so each callback must
     * accept null.
     */
    public interface DirectDebitListener {
        void onRequestsResult(DirectDebitGetRequestsAction.GetRequestsResult result);

        void onRequestByIdResult(DirectDebitGetRequestByIdAction.GetRequestByIdResult result);

        void onCheckByIdResult(DetailsByIdAction.DetailsResult result);

        void onAuthorizeDenyResult(DirectDebitAuthorizeDenyAction.AuthorizeDenyResult result);
    }

    /**
     * Error result of the direct debit calls; a missing session means the PIN is needed again.
     */
    public static class DirectDebitErrorResult extends ActionResult {
        protected DirectDebitErrorResult() {
        }

        protected DirectDebitErrorResult(ResultCode code) {
            super(code);
        }

        /**
         * True only for a result that carries an error whose code is
         * DIRECT_DEBIT_NO_EXISTING_SESSION; onSessionResult uses it to clear hasSession, after
         * which calls without a PIN return false.
         */
        public boolean isSessionMissing() {
            return hasError() && getError().getResultCode() == ResultCode.DIRECT_DEBIT_NO_EXISTING_SESSION;
        }

        /**
         * Null when there is no error, so callers either check hasError first or handle null.
         */
        public String getErrorMessage() {
            return hasError() ? getError().getDescription() : null;
        }
    }

    /**
     * One slot per action kind, holding the newest result not yet delivered. setResult overwrites
     * the slot, so a second result that arrives before delivery replaces the first.
     * getAndSet(null) in the notify methods empties the slot, so each stored result is delivered
     * at most once.
     */
    private final AtomicReference<DirectDebitGetRequestsAction.GetRequestsResult> requestsResult = new AtomicReference<>();
    private final AtomicReference<DirectDebitGetRequestByIdAction.GetRequestByIdResult> requestByIdResult = new AtomicReference<>();
    private final AtomicReference<DetailsByIdAction.DetailsResult> checkByIdResult = new AtomicReference<>();
    private final AtomicReference<DirectDebitAuthorizeDenyAction.AuthorizeDenyResult> authorizeDenyResult = new AtomicReference<>();
    /**
     * Plain field; each notify method reads it once into a local variable and uses only that copy.
     */
    private DirectDebitListener listener;
    /**
     * Volatile because the action callbacks write it in onSessionResult and canStart reads it.
     */
    private volatile boolean hasSession;

    public DirectDebitManager(ModelProvider provider, String name) {
        super(provider, name);
    }

    @Override
    protected String getModelName() {
        return NAME;
    }

    /**
     * A listener attached late still gets the results that arrived while none was set.
     */
    public void setListener(DirectDebitListener l) {
        // Assigned before the flush so that the notify calls below see the new listener rather
        // than the old one.
        listener = l;
        // A null listener leaves pending results stored. A non-null one receives all four
        // callbacks, with null for every empty slot.
        if (l != null) {
            notifyRequests();
            notifyRequestById();
            notifyCheckById();
            notifyAuthorizeDeny();
        }
    }

    public String getStatusText() {
        return AppResources.getString(R.string.LAUNCHING_ACCOUNT_MANAGEMENT);
    }

    /**
     * Without a PIN the call needs an open session; false when there is none or another action
     * of this model is still running.
     */
    private boolean canStart(SecureString pin) {
        // Example: a first call with a PIN starts even with no session. After it succeeds, a call
        // with a null PIN starts too, until a session-missing error clears the flag.
        return pin != null || hasSession;
    }

    /**
     * A call with a PIN opens the session; a missing session closes it.
     */
    private void onSessionResult(SecureString pin, DirectDebitErrorResult result) {
        // A session-missing error clears the flag whether or not a PIN was sent. Other errors
        // leave the flag as it was. Only a successful call made with a PIN sets it; a successful
        // call without a PIN leaves it unchanged.
        if (result.isSessionMissing()) {
            hasSession = false;
        } else if (pin != null && !result.hasError()) {
            hasSession = true;
        }
    }

    /**
     * Returns false without building an action when canStart refuses; otherwise returns whatever
     * startAction reports. count goes to the action unchanged.
     */
    public boolean requestGetRequests(int count, final SecureString pin) {
        if (!canStart(pin)) {
            return false;
        }
        return startAction(new DirectDebitGetRequestsAction(getServerReporter(), count, pin, this,
                new DirectDebitGetRequestsAction.GetRequestsListener() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void setResult(DirectDebitGetRequestsAction.GetRequestsResult result) {
                        // The session flag is updated before the result is stored, so the flag
                        // already reflects this result when the listener receives it.
                        onSessionResult(pin, result);
                        requestsResult.set(result);
                    }

                    @Override
                    public void onNotify() {
                        notifyRequests();
                    }
                }));
    }

    public boolean requestGetRequestById(long id, final SecureString pin) {
        if (!canStart(pin)) {
            return false;
        }
        return startAction(new DirectDebitGetRequestByIdAction(getServerReporter(), id, pin, this,
                new DirectDebitGetRequestByIdAction.GetRequestByIdListener() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void setResult(DirectDebitGetRequestByIdAction.GetRequestByIdResult result) {
                        onSessionResult(pin, result);
                        requestByIdResult.set(result);
                    }

                    @Override
                    public void onNotify() {
                        notifyRequestById();
                    }
                }));
    }

    /**
     * request must be non-null; only its id is sent to the action.
     */
    public boolean requestAuthorizeDeny(boolean authorize, DirectDebitRequest request, final SecureString pin) {
        if (!canStart(pin)) {
            return false;
        }
        return startAction(new DirectDebitAuthorizeDenyAction(getServerReporter(), authorize, request.getId(), pin, this,
                new DirectDebitAuthorizeDenyAction.AuthorizeDenyListener() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void setResult(DirectDebitAuthorizeDenyAction.AuthorizeDenyResult result) {
                        onSessionResult(pin, result);
                        authorizeDenyResult.set(result);
                    }

                    @Override
                    public void onNotify() {
                        notifyAuthorizeDeny();
                    }
                }));
    }

    public boolean requestCheckById(long id, final SecureString pin) {
        if (!canStart(pin)) {
            return false;
        }
        return startAction(new DetailsByIdAction(getServerReporter(), id, pin, this,
                new DetailsByIdAction.DetailsListener() {
                    @Override
                    public String getLogPrefix() {
                        return getModelName();
                    }

                    @Override
                    public void setResult(DetailsByIdAction.DetailsResult result) {
                        onSessionResult(pin, result);
                        checkByIdResult.set(result);
                    }

                    @Override
                    public void onNotify() {
                        notifyCheckById();
                    }

                    @Override
                    public void onSuccess(String value) {
                        // Passes the value on to the inherited execute with false; the other three
                        // actions have no such step.
                        execute(value, false);
                    }
                }));
    }

    private void notifyRequests() {
        // Local copy so that the null check and the call use the same listener, even if
        // setListener replaces it in between.
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onRequestsResult(requestsResult.getAndSet(null));
        } else if (requestsResult.get() != null) {
            log.log("notifyRequestsResult skipped due to missing listener" + getWorker(), true);
        }
    }

    private void notifyRequestById() {
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onRequestByIdResult(requestByIdResult.getAndSet(null));
        } else if (requestByIdResult.get() != null) {
            log.log("notifyRequestByIdResult skipped due to missing listener" + getWorker(), true);
        }
    }

    private void notifyCheckById() {
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onCheckByIdResult(checkByIdResult.getAndSet(null));
        } else if (checkByIdResult.get() != null) {
            log.log("notifyCheckByIdResult skipped due to missing listener" + getWorker(), true);
        }
    }

    private void notifyAuthorizeDeny() {
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onAuthorizeDenyResult(authorizeDenyResult.getAndSet(null));
        } else if (authorizeDenyResult.get() != null) {
            log.log("notifyAuthorizeDenyResult skipped due to missing listener" + getWorker(), true);
        }
    }
}
