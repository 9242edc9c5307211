/*
 * Keeps one process-wide registry of screen subscriptions, keyed by SubscriptionKey and held in a
 * static concurrent map, and runs bulk lifecycle actions over it. Screens register with
 * addSubscription and read back through getSubscription or the typed getters. Releasing a key does
 * not delete it; instead it stores the BaseSubscription.running marker, which getSubscription
 * reports as null and which is compacted away once the map passes 50 keys. The bulk operations
 * (unsubscribe, unbind, suspend, hide, visibility) walk every stored value, skip an optional
 * excluded subscription, and act according to each subscription's retention mode.
 * startAutoUnsubscriber uses the inherited timer to schedule a runnable that unsubscribes
 * everything after 45 seconds, or once after five minutes when extendAutoUnsubscribeTimeout was
 * called first.
 */
package atws.app;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.AlertsListController;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.activity.ccpcloud.ScannersLibraryWebAppFragment;
import atws.activity.ccpcloud.WatchlistLibraryWebAppFragment;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.columnchooser.WebAppColumnsChooserFragment;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainController;
import atws.activity.converter.CloseCurrenciesFragment;
import atws.activity.converter.ConverterFragment;
import atws.activity.debug.DebugActivity;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.fyi.FyiSettingsActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.ibbot.IBBotFragment;
import atws.activity.raltara.TwsPushFragment;
import atws.activity.links.AboutLinksActivity;
import atws.activity.image.StartupActivity;
import atws.activity.liveorders.OrdersFragment;
import atws.activity.liveorders.OrdersTradesFragment;
import atws.activity.mta.MtaActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.news.NewsListLogic;
import atws.activity.news.NewsSubscription;
import atws.activity.orderpresets.OrderPresetsActivity;
import atws.activity.orders.ChartPriceSelectFragment;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.pdf.PdfChartActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioSubscription;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannerQuotesSubscription;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListSubscription;
import atws.activity.selectcontract.AbstractContractSelectActivity;
import atws.activity.selectcontract.ContractSelectController;
import atws.activity.swiftorder.SwiftOrderFragment;
import atws.activity.trades.TradeDetailsActivity;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradingSettingsFragment;
import atws.activity.video.VideoFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.app.BaseLoginManager;
import atws.shared.fyi.FyiActivityBase;

import app.control.ContractRecord;
import app.prompt.SecType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends BaseLoginManager for isAutoUnsubscribePending and scheduleAutoUnsubscribe, which
 * startAutoUnsubscriber relies on; everything else here is static.
 */
public class SubscriptionManager extends BaseLoginManager {

    /**
     * The map is static and shared by all callers. Each value is either a live subscription or the
     * shared BaseSubscription.running marker left behind by a release. ConcurrentHashMap lets the
     * loops below put or remove entries while iterating without a ConcurrentModificationException.
     */
    private static ConcurrentHashMap<SubscriptionKey, BaseSubscription<? extends Activity>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Handed to scheduleAutoUnsubscribe. Passing null as the exclusion means subscriptions with
     * UNSUBSCRIBE_ON_DISCONNECT retention are unsubscribed along with NORMAL ones.
     */
    private static final Runnable autoUnsubscribeRunnable = new Runnable() {
        @Override
        public void run() {
            unsubscribeAllExcept(null);
        }
    };
    /**
     * One-shot flag set by extendAutoUnsubscribeTimeout and cleared only by the next
     * startAutoUnsubscriber call that actually schedules a timer.
     */
    private static boolean extendedTimeout;

    /**
     * The typed getters cast whatever getSubscription returns for a fixed key. They yield null
     * when the key was never added or has been released, and throw ClassCastException if a
     * different subscription type is stored under that key.
     */
    public static ScannerQuotesSubscription getScanner() {
        return (ScannerQuotesSubscription) getSubscription(scannerKey);
    }

    public static ScannersListSubscription getScannersList() {
        return (ScannersListSubscription) getSubscription(scannersListKey);
    }

    public static PortfolioSubscription getPortfolio() {
        return (PortfolioSubscription) getSubscription(portfolioKey);
    }

    public static NewsListLogic getNews() {
        return (NewsListLogic) getSubscription(newsListKey);
    }

    public static QuotesSubscription getQuotes() {
        return (QuotesSubscription) getSubscription(quotesKey);
    }

    /**
     * Unlike the other getters, the key depends on id and is built by
     * AbstractContractSelectActivity.createSubsKey, so each id reads its own entry.
     */
    public static ContractSelectController getContractSelect(int id) {
        return (ContractSelectController) getSubscription(AbstractContractSelectActivity.createSubsKey(id));
    }

    public static OptionChainController getOptionChain() {
        return (OptionChainController) getSubscription(optionChainKey);
    }

    public static AlertsListController getAlerts() {
        return (AlertsListController) getSubscription(alertsListKey);
    }

    public static FyiActivityBase getNotifications() {
        return (FyiActivityBase) getSubscription(notificationKey);
    }

    public static NewsSubscription getNewsAndVideo() {
        return (NewsSubscription) getSubscription(newsAndVideoKey);
    }

    /**
     * Restarts (pause, then resume) every running delegate whose key matches SecType.FOREX.
     */
    public static void unsubscribeInactive() {
        // Only DelegatingActivityHelper values are examined, and only their delegates that exist
        // and report isRunning. Chart delegates are matched by contract sec type; expanded-row
        // delegates are matched by their key's host.
        for (BaseSubscription subscription : subscriptions.values()) {
            if (subscription instanceof DelegatingActivityHelper) {
                KeyParamSubscription source = ((DelegatingActivityHelper) subscription).getDelegate();
                boolean match = false;

                if (source != null && source.isRunning()) {
                    if (source instanceof ChartSubscription) {
                        ChartSubscription cs = (ChartSubscription) source;
                        // The contract must be a ContractRecord, otherwise this cast throws. Only
                        // its sec type code is checked against FOREX.
                        match = SecType.FOREX.matchesCode(((ContractRecord) cs.getParam()).getSecTypeCode());

                    } else if (source instanceof ExpandedRowSubscription) {
                        ExpandedRowSubscription exps = (ExpandedRowSubscription) source;
                        // For expanded rows the subscription key, a ConnectionInfo, has its host
                        // code matched.
                        match = SecType.FOREX.matchesCode(exps.getSubscriptionKey().getHost());
                    }
                }

                // Pause runs before resume so that a matching delegate is restarted. Delegates
                // that are not running, are of another type, or do not match FOREX are left as
                // they are.
                if (match) {
                    source.pause();
                    source.resume();
                }
            }
        }
    }

    /**
     * Schedules autoUnsubscribeRunnable at most once at a time. A call made while a timer is
     * pending is only logged.
     */
    public void startAutoUnsubscriber() {
        // Returning here leaves extendedTimeout untouched, so an extension requested while a timer
        // is pending applies to the next timer instead.
        if (isAutoUnsubscribePending()) {
            AppLog.logWithFlag("AutoUnsubscriber already set, ignoring", true);
            return;
        }
        // The default 45000 ms is logged as "45 sec". The extended 5 * 60000 is int arithmetic
        // widened to long, giving 300000 ms, which is logged as "300 sec".
        long timeoutMs = 45000L;
        if (extendedTimeout) {
            timeoutMs = 5 * 60000; // 5 min, used once after extendAutoUnsubscribeTimeout()
            extendedTimeout = false;
        }
        AppLog.logWithFlag("AutoUnsubscriber timer set for " + timeoutMs / 1000 + " sec", true);

        scheduleAutoUnsubscribe(timeoutMs, autoUnsubscribeRunnable);
    }

    /**
     * Only sets the flag; it has no effect until startAutoUnsubscriber next schedules a timer.
     */
    public static void extendAutoUnsubscribeTimeout() {
        extendedTimeout = true;
    }

    public static void addSubscription(BaseSubscription<?> subscription) {
        // The key is compared with != (identity, not equals), so only the shared EMPTY_KEY
        // instance is rejected; such a subscription is neither stored nor logged. put replaces any
        // earlier value under the key, including the released marker.
        if (subscription.getKey() != SubscriptionKey.EMPTY_KEY) {
            subscriptions.put(subscription.getKey(), subscription);

            AppLog.logWithFlag("Set Subscription " + subscription.toString(), true);
        }
    }

    /**
     * Delegates to releaseSubscription with the subscription's own key, so the key stays in the
     * map holding the marker rather than being removed.
     */
    public static void removeSubscription(BaseSubscription<?> subscription) {
        releaseSubscription(subscription.getKey());
    }

    public static void releaseSubscription(SubscriptionKey key) {
        // put returns the previous value, so storage is logged when the key was absent (null) or
        // held a live subscription. A second release of the same key finds the marker and logs
        // nothing.
        if (subscriptions.put(key, BaseSubscription.running) != BaseSubscription.running) {
            logStorage();
        }
        // Released markers pile up one per key, so the map is compacted once it grows past 50
        // entries. For example, with 51 keys of which 30 hold the marker, the marker entries are
        // removed and the 21 live entries remain.
        if (subscriptions.size() > 50) {
            // Drop released entries once the map holds more than 50 keys
            int before = subscriptions.size();
            for (Map.Entry<SubscriptionKey, BaseSubscription<? extends Activity>> e : subscriptions.entrySet()) {
                if (e.getValue() == BaseSubscription.running) {
                    subscriptions.remove(e.getKey(), BaseSubscription.running);
                }
            }
            AppLog.logWithFlag("Subscription map reduced from " + before + " to " + subscriptions.size(), true);
            // Entries are removed in place, and only while they still hold the marker, so a
            // subscription stored under the same key meanwhile is kept.
        }
    }

    /**
     * Unbinds all subscriptions, except the given one, whose retention drops them on disconnect.
     */
    public static void unbindAll(BaseSubscription<?> excludeSubscription) {

        // For every value other than the excluded one, restore() is called when the retention
        // reports dropsOnDisconnect; all other values are untouched and no entry is removed.
        AppLog.logWithFlag("Unbind All", true);
        for (BaseSubscription<?> subscription : subscriptions.values()) {
            unbindSubscription(excludeSubscription, subscription);
        }

    }

    /**
     * Suspends all subscribed subscriptions whose retention keeps them alive.
     */
    static void suspendAll() {
        // Only values that report isSubscribed and whose retention keepsAlive get
        // resubscribeAll(); unsubscribed values are skipped.
        for (BaseSubscription<?> subscription : subscriptions.values()) {
            suspendSubscription(subscription);
        }
    }

    /**
     * Notify the children of all subscriptions about visibility.
     *
     * @param visible if true - notify all children that parent become visible, otherwise - hidden
     */
    public static void notifyAllVisibility(boolean visible) {
        // Calls setChildrenActive(visible) on every stored value; the map is left unchanged.
        for (BaseSubscription<?> subscription : subscriptions.values()) {
            if (subscription != null) {
                subscription.setChildrenActive(visible);
            }
        }
    }


    /**
     * Unsubscribe all subscriptions except the given one, including saved ones.
     *
     * @param excludeSubscription subscription that should be excluded from unsubscribe. It can be null.
     */
    public static void unsubscribeOthersForced(BaseSubscription<?> excludeSubscription) {
        // Passes withSaved as true, so saved subscriptions are released as well.
        unsubscribeOthers(excludeSubscription, true);
    }

    // withSaved: release saved subscriptions too
    public static void unsubscribeOthers(BaseSubscription<?> excludeSubscription, boolean withSaved) {

        // First sets subscribed to false on the eligible values (see unsubscribeIfNormal). The
        // loop below then replaces qualifying entries with the marker.
        unsubscribeAllExcept(excludeSubscription);

        boolean changed = false;
        // An entry is replaced when it is not the excluded subscription, its retention isNormal,
        // it is not already the marker, and either withSaved is true or it is not saved. For
        // example, a saved normal subscription is kept when withSaved is false and replaced when
        // it is true.
        for (Map.Entry<SubscriptionKey, BaseSubscription<? extends Activity>> e : subscriptions.entrySet()) {
            BaseSubscription<? extends Activity> subs = e.getValue();

            if (subs != null &&
                    subs != excludeSubscription &&
                    subs.getRetention().isNormal() &&
                    subs != BaseSubscription.running && (withSaved || !subs.isSaved())) {
                // The key stays present holding the marker, so getSubscription returns null for it
                // from now on while the map size does not shrink.
                subscriptions.put(e.getKey(), BaseSubscription.running);
                changed = true;
            }
        }
        // The storage dump is logged once per call, and only when at least one entry was replaced.
        if (changed) {
            logStorage();
        }
    }

    /**
     * Both an absent key and a released key (holding the marker) give null, so callers cannot tell
     * the two apart.
     */
    public static BaseSubscription<? extends Activity> getSubscription(SubscriptionKey baseSubscriptionKey) {
        BaseSubscription<? extends Activity> subscription = subscriptions.get(baseSubscriptionKey);
        if (subscription == BaseSubscription.running) {
            subscription = null;
        }
        return subscription;
    }

    /**
     * Same as unsubscribeAllExcept(null), which is also the action autoUnsubscribeRunnable
     * performs.
     */
    public static void unsubscribeAll() {
        unsubscribeAllExcept(null);
    }

    /**
     * Changes only each subscription's subscribed state; every map entry stays in place.
     */
    public static void unsubscribeAllExcept(BaseSubscription<?> excludeSubscription) {
        AppLog.logWithFlag("Unsubscribe All", true);
        for (BaseSubscription<? extends Activity> subscription : subscriptions.values()) {
            unsubscribeIfNormal(excludeSubscription, subscription);
        }
    }

    /**
     * Calls refresh() on every value other than the excluded one whose retention reports
     * dropsOnLogout.
     */
    public static void hideAllExcept(BaseSubscription<?> excludeSubscription) {
        AppLog.logWithFlag("processOnHideAll", true);

        for (BaseSubscription<? extends Activity> subscription : subscriptions.values()) {
            onHideSubscription(excludeSubscription, subscription);
        }
    }

    private static void onHideSubscription(BaseSubscription<?> excludeSubscription, BaseSubscription<?> subscription) {
        if (subscription != null && subscription != excludeSubscription) {
            if (subscription.getRetention().dropsOnLogout()) {
                subscription.refresh();
            }
        }
    }

    /**
     * A NORMAL subscription is always unsubscribed. An UNSUBSCRIBE_ON_DISCONNECT one is
     * unsubscribed only when no exclusion was given, as in unsubscribeAll or the auto-unsubscribe
     * timer. Any other retention is left subscribed.
     */
    private static void unsubscribeIfNormal(BaseSubscription<?> excludeSubscription, BaseSubscription<?> subscription) {
        if (subscription != null && subscription != excludeSubscription) {
            if (subscription.getRetention() == BaseSubscription.RetentionMode.NORMAL ||
                    (subscription.getRetention() == BaseSubscription.RetentionMode.UNSUBSCRIBE_ON_DISCONNECT && excludeSubscription == null)) {
                subscription.setSubscribed(false);
            }
        }
    }

    /**
     * The excluded subscription is skipped; restore() is called only when the retention
     * dropsOnDisconnect.
     */
    private static void unbindSubscription(BaseSubscription<?> excludeSubscription, BaseSubscription<?> subscription) {
        if (subscription != null && subscription != excludeSubscription) {
            if (subscription.getRetention().dropsOnDisconnect()) {
                subscription.restore();
            }
        }
    }

    /**
     * Both conditions must hold: the subscription is currently subscribed and its retention
     * keepsAlive.
     */
    private static void suspendSubscription(BaseSubscription<?> subscription) {
        if (subscription != null && subscription.isSubscribed()) {
            if (subscription.getRetention().keepsAlive()) {
                subscription.resubscribeAll();
            }
        }
    }


    /**
     * Writes at warn level with an "sMgr:" prefix, and only when trace logging is enabled.
     */
    private static void logSubscriptionEvent(String msg) {
        if (AppLog.isTraceEnabled()) {
            AppLog.warn("sMgr:" + msg);
        }
    }

    /**
     * Dumps every key with its live value between two banner lines, leaving out released entries
     * that hold the marker; it does nothing unless trace logging is enabled.
     */
    private static void logStorage() {
        if (AppLog.isTraceEnabled()) {
            logSubscriptionEvent("*************************** Storage *****************************************************************");
            for (Map.Entry<SubscriptionKey, BaseSubscription<? extends Activity>> e : subscriptions.entrySet()) {
                if (e.getValue() != BaseSubscription.running) {
                    logSubscriptionEvent("Key:" + e.getKey() + " Val:" + e.getValue());
                }
            }
            logSubscriptionEvent("*************************** Storage END *************************************************************");
        }
    }

    /**
     * Each key wraps the fully qualified name from Class.getName() of the screen it serves, and is
     * the value passed to getSubscription by the typed getters above.
     */
    public static final SubscriptionKey aboutKey = new SubscriptionKey(AboutLinksActivity.class.getName());
    public static final SubscriptionKey accountKey = new SubscriptionKey(AccountActivity.class.getName());
    public static final SubscriptionKey alertsListKey = new SubscriptionKey(AlertsListActivity.class.getName());
    public static final SubscriptionKey alertEditKey = new SubscriptionKey(AlertEditActivity.class.getName());
    public static final SubscriptionKey bookTraderKey = new SubscriptionKey(BookTraderActivity.class.getName());
    public static final SubscriptionKey bookTraderModifyOrderKey = new SubscriptionKey(BookTraderModifyOrderActivity.class.getName());
    public static final SubscriptionKey bookTraderOrderEntryKey = new SubscriptionKey(BookTraderOrderEntryActivity.class.getName());
    public static final SubscriptionKey conditionEditKey = new SubscriptionKey(ConditionEditActivity.class.getName());
    public static final SubscriptionKey closeAllPositionsKey = new SubscriptionKey(CloseAllPositionsActivity.class.getName());
    public static final SubscriptionKey orderPresetsKey = new SubscriptionKey(OrderPresetsActivity.class.getName());
    public static final SubscriptionKey fullScreenChartKey = new SubscriptionKey(FullScreenChartActivity.class.getName());
    public static final SubscriptionKey mtaKey = new SubscriptionKey(MtaActivity.class.getName());
    public static final SubscriptionKey fyiSettingsKey = new SubscriptionKey(FyiSettingsActivity.class.getName());
    public static final SubscriptionKey notificationKey = new SubscriptionKey(NotificationActivity.class.getName());
    public static final SubscriptionKey twsPushKey = new SubscriptionKey(TwsPushFragment.class.getName());
    public static final SubscriptionKey newsListKey = new SubscriptionKey(NewsListActivity.class.getName());
    public static final SubscriptionKey optionChainKey = new SubscriptionKey(OptionChainActivity.class.getName());
    public static final SubscriptionKey portfolioKey = new SubscriptionKey(PortfolioActivity.class.getName());
    public static final SubscriptionKey partitionedPortfolioKey = new SubscriptionKey(PartitionedPortfolioActivity.class.getName());
    public static final SubscriptionKey optionExerciseListKey = new SubscriptionKey(OptionExerciseListActivity.class.getName());
    public static final SubscriptionKey optionExerciseKey = new SubscriptionKey(OptionExerciseActivity.class.getName());
    public static final SubscriptionKey quotesKey = new SubscriptionKey(QuotesFragment.class.getName());
    public static final SubscriptionKey scannerKey = new SubscriptionKey(ScannerActivity.class.getName());
    public static final SubscriptionKey scannersListKey = new SubscriptionKey(ScannersListActivity.class.getName());
    public static final SubscriptionKey startupKey = new SubscriptionKey(StartupActivity.class.getName());
    public static final SubscriptionKey tradeDetailsKey = new SubscriptionKey(TradeDetailsActivity.class.getName());
    public static final SubscriptionKey debugKey = new SubscriptionKey(DebugActivity.class.getName());
    public static final SubscriptionKey pdfChartKey = new SubscriptionKey(PdfChartActivity.class.getName());
    public static final SubscriptionKey pdfIntroKey = new SubscriptionKey(PdfIntroActivity.class.getName());
    /**
     * The class is named in full here because it is not among the imports; the key is built the
     * same way as the others.
     */
    public static final SubscriptionKey PDF_SUBSCRIPTION_KEY = new SubscriptionKey(atws.activity.pdf.PdfContractActivity.class.getName());
    public static final SubscriptionKey futureSpreadKey = new SubscriptionKey(FutureSpreadActivity.class.getName());
    public static final SubscriptionKey ibBotKey = new SubscriptionKey(IBBotFragment.class.getName());
    public static final SubscriptionKey swiftOrderKey = new SubscriptionKey(SwiftOrderFragment.class.getName());
    public static final SubscriptionKey tradingSettingsKey = new SubscriptionKey(TradingSettingsFragment.class.getName());
    public static final SubscriptionKey columnsChooserKey = new SubscriptionKey(WebAppColumnsChooserFragment.class.getName());
    public static final SubscriptionKey videoKey = new SubscriptionKey(VideoFragment.class.getName());
    public static final SubscriptionKey newsAndVideoKey = new SubscriptionKey(NewsAndVideoActivity.class.getName());
    public static final SubscriptionKey watchlistLibraryKey = new SubscriptionKey(WatchlistLibraryWebAppFragment.class.getName());
    public static final SubscriptionKey scannersLibraryKey = new SubscriptionKey(ScannersLibraryWebAppFragment.class.getName());
    public static final SubscriptionKey ordersTradesKey = new SubscriptionKey(OrdersTradesFragment.class.getName());
    public static final SubscriptionKey ordersKey = new SubscriptionKey(OrdersFragment.class.getName());
    public static final SubscriptionKey tradesKey = new SubscriptionKey(TradesFragment.class.getName());
    public static final SubscriptionKey chartPriceSelectKey = new SubscriptionKey(ChartPriceSelectFragment.class.getName());
    public static final SubscriptionKey converterKey = new SubscriptionKey(ConverterFragment.class.getName());
    public static final SubscriptionKey closeCurrenciesKey = new SubscriptionKey(CloseCurrenciesFragment.class.getName());
    public static final SubscriptionKey restWebAppKey = new SubscriptionKey(RestWebAppFragment.class.getName());
    public static final SubscriptionKey homepageKey = new SubscriptionKey(HomepageFragment.class.getName());
}
