/*
 * Ties a BaseSubscription to its owner through the owner's start and stop calls: start binds the
 * owner and marks it subscribed, and stop saves the owner's state before unbinding. resume unbinds
 * the owner and destroys its state, and each of these steps is skipped when the owner has no
 * subscription.
 */
package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

public class SubscriptionLifecycle {
    private final ActivityHost owner;

    public SubscriptionLifecycle(ActivityHost owner) {
        this.owner = owner;
    }

    public void start() {
        final BaseSubscription subscription = owner.getSubscription();
        if (subscription != null) {
            subscription.bindFragment(owner);
            subscription.setSubscribed(true);
        }
    }

    /**
     * Like start and resume, a missing subscription is skipped.
     */
    public void stop() {
        BaseSubscription subscription = owner.getSubscription();
        if (subscription != null) {
            subscription.saveForFragment(owner);
            subscription.unbindFragment(owner);
        }
    }

    public void resume() {
        BaseSubscription subscription = owner.getSubscription();
        if (subscription != null) {
            subscription.unbindFragment(owner);
            subscription.destroyForFragment(owner);
        }
    }

    /**
     * Does nothing; release and destroy leave the subscription as the earlier steps left it.
     */
    public void release() {
    }

    public void destroy() {
    }
}
