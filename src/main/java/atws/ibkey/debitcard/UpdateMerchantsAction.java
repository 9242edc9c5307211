/*
 * Asks the server to refresh the stored debit cards and merchants, and reports whether anything
 * changed. Unlike the other card actions, it keeps the result in its own atomic slot. The notifier
 * runnable is what hands the result to the callback and clears the slot, and the callback has no
 * onFinished or onSuccess step.
 */
package atws.ibkey.debitcard;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import java.util.concurrent.atomic.AtomicReference;

import app.core.PrefixedLogger;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;
import com.ib.util.NamedRunnable;

/**
 * The class is to update available merchants
 */
public class UpdateMerchantsAction extends IbKeyModel.ActionThread {

    private final UpdateMerchantsCallback listener;
    /**
     * Set by the server callback and read once by the notifier through getAndSet(null).
     */
    private final AtomicReference<UpdateMerchantsResult> pendingResult
            = new AtomicReference<>();
    private final PrefixedLogger logger;

    interface UpdateMerchantsCallback {
        void onResult(UpdateMerchantsResult result);
    }

    public static class UpdateMerchantsResult extends IbKeyModel.ActionResult {
        private final boolean updated;

        public boolean isUpdated() {
            return updated;
        }

        UpdateMerchantsResult(boolean updated) {
            // Carries the server's boolean, which CardsAction reads as whether the merchant list
            // changed.
            this.updated = updated;
        }

        UpdateMerchantsResult(ResultCode error) {
            super(error);
            // An error never reports a change.
            this.updated = false;
        }
    }

    /**
     * Creates instance.
     *
     * @param api    - opened activation API
     * @param logPrefix - log prefix
     */
    UpdateMerchantsAction(ApiSession api, String logPrefix, UpdateMerchantsCallback callback) {
        super("UpdateMerchantsAction", api);
        this.listener = callback;
        logger = new PrefixedLogger(logPrefix + " IBK:");
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("UpdateMerchantsAction notify") {
            @Override
            public void run() {
                listener.onResult(pendingResult.getAndSet(null));
            }
        };
    }

    /**
     * Execute after opening API.
     *
     * @param api - opened API.
     */
    @Override
    protected void perform(final ApiSession api) {
        // The trace flag comes from ModelProvider.isFeatureEnabled instead of AppLog.isTrace.
        final boolean isTrace = ModelProvider.isFeatureEnabled();
        api.refreshDebitCards(isTrace, new DebitCardCallback() {
            @Override
            public void onResult(boolean result) {
                logger.logWithFlag("***updateMerchants() success!", true);
                deliverResult(new UpdateMerchantsResult(result));
            }



            @Override
            public void onError(ResultCode error) {
                logger.logFatal("***updateMerchants() fail: " + error);
                deliverResult(new UpdateMerchantsResult(error));
            }

            void deliverResult(UpdateMerchantsResult result) {
                // The result must be stored before notifyListener so the notifier has something to
                // deliver.
                pendingResult.set(result);
                notifyListener();
            }
        });
    }
}
