/*
 * Exposes the subscription held by the implementing screen.
 */
package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHolder {

    public BaseSubscription getSubscription();
}
