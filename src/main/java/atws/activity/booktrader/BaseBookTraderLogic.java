/*
 * Shared subscription logic for the order entry and modify screens. It leaves the subscribe,
 * preview and refresh hooks empty, starts the finish helper when an order is requested, and
 * releases the activity's transmit lock on each state change.
 */
package atws.activity.booktrader;

import atws.app.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderparam.AbstractDialogActivity;
import atws.shared.localization.AppResources;

public abstract class BaseBookTraderLogic<T extends BaseBookTraderActivity> extends AbstractDialogActivity<T> {

    private ActivityStateBinder<T>.ActivityFinishState helper = new ActivityFinishState();

    protected BaseBookTraderLogic(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public void onStateChanged() {
        // The runnable is queued with post, so the activity may be gone by the time it runs; hence
        // the null check.
        post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().clearTransmitLock();
                }
            }
        });
    }

    @Override
    protected final void onSubscribed() {
        // no need
    }

    @Override
    protected final void onUnsubscribe() {
        // no need
    }

    @Override
    protected final void requestPreview(Long orderId, boolean prevReviewMode) {
    }

    @Override
    protected void requestOrderRefresh(Long contractId, Long lastMktDataUpdateTime, boolean askAllowed) {
    }

    @Override
    protected void requestOrder(Long contractId, Long lastMktDataUpdateTime) {
        helper.start();
    }

    public boolean isValidPrice(double limitPrice) {
        // Only exactly zero fails: 0.0 shows the message and returns false, while 0.25 or a
        // negative price returns true. onStateChanged frees the lock so the user can retry.
        if (limitPrice == 0) {
            onMessage(AppResources.getString(R.string.INVALID_PRICE));
            onStateChanged();
            return false;
        }
        return true;
    }
}
