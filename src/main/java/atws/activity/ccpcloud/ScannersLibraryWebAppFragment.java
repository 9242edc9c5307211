/*
 * Scanner variant of the watchlist library fragment: it supplies the scanners subscription key,
 * and when no subscription exists under that key, one is created with it.
 */
package atws.activity.ccpcloud;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;

public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment {
    @Override
    protected WatchlistLibraryWebAppSubscription subscriptionNewInstance() {
        return new ScannersLibraryWebAppSubscription(getSubscriptionKey());
    }

    @Override
    protected BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return SubscriptionManager.scannersLibraryKey;
    }
}
