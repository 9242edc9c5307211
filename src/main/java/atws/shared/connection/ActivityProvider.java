/*
 * Declares what shared code needs from the current screen: one getter each for its scanner, quote,
 * option-chain, alert-host and FYI objects, plus a registry of BaseSubscription activities keyed
 * by SubscriptionKey. Callers add, look up, release, clear and refresh entries in that registry.
 */
package atws.shared.connection;

import atws.shared.activity.alert.SubscriptionHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectionListener;
import atws.activity.combo.OptionChainController;
import atws.shared.activity.scanner.ScannerQuoteSubscription;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.scanner.ScannerSubscription;
import atws.shared.fyi.FyiActivityBase;

public interface ActivityProvider {
    ScannerSubscription getLayoutProvider();
    ScannerQuoteSubscription getListProvider();
    QuotesController getCacheProvider();
    SubscriptionHost getStateProvider();
    OptionChainController getFooterProvider();
    FyiActivityBase getFyiProvider();
    ContractSelectionListener getViewRegistry(int type);

    BaseSubscription.SubscriptionKey getActivityKey();

    void releaseSubscription(BaseSubscription.SubscriptionKey key);

    /**
     * The wildcard type lets one registry hold subscriptions of any row type, so callers that need
     * a specific one must cast the result.
     */
    BaseSubscription<?> findActivityBase(BaseSubscription.SubscriptionKey key);

    void clearActivities();

    void addActivity(BaseSubscription<?> activity);

    void removeActivity(BaseSubscription<?> activity);

    void refreshAll();
}
