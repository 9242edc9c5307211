/*
 * Connects the launchpad's recent-items list and its four counter strings plus flag to live data
 * while the subscription is active. On subscribe it turns the recently visited contract ids in the
 * local database into ContractRecords and adds one shared RecordDispatcher to each record, so
 * record updates reach the attached fragment. A listener on LaunchpadSubscription forwards each
 * counter update to the fragment's CounterCallback and caches it, so a fragment that attaches
 * later can be shown the last values. Attaching sets the fragment as dispatcher listener and
 * callback, unbinding clears both, and unsubscribing detaches the records and clears the cache.
 */
package atws.activity.portfolio;

import fields.FieldIds;
import fields.FieldSet;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.fix.UpdateListener;

import atws.activity.base.ActivityHost;
import atws.app.TwsApp;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.LaunchpadSubscription;
import atws.shared.recent.visited.RecentVisitedDatabase;
import atws.shared.recent.visited.RecentVisitedItem;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter layer of Trade Launchpad's recent items section
 * Populates the recent items list and subscribes them to updates
 */

public class LaunchpadPresenter extends ActivityStateBinder {

    /**
     * Fields requested for the recent items
     */
    private static final FieldSet columns = new FieldSet(FieldIds.SYMBOL, FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT, FieldIds.DESCRIPTION, FieldIds.MARKET_DATA_AVAILABILITY, FieldIds.PRICE_RENDERING);
    /**
     * Filled in onSubscribed and kept so onUnsubscribe removes the dispatcher from the same record
     * instances it was added to.
     */
    private List<ContractRecord> items;
    /**
     * Non-null exactly between onSubscribed and onUnsubscribe, so it also serves as the subscribed
     * guard.
     */
    private RecordDispatcher dataModel;
    private RecordListener fragment2;
    private CounterCallback counterCallback;
    /**
     * Last counter values, replayed by refreshCounters; null until the first update and after
     * unsubscribe, and passed through AppLog.notNull before delivery.
     */
    private String lastValue0, lastValue1, lastValue2, lastValue3;
    private boolean lastFlag;
    private RecentVisitedDatabase storage;

    private UpdateListener dataListener = new UpdateListener() {
        @Override
        public void onUpdate(String value0,
                             String value1,
                             String value2,
                             String value3,
                             boolean value4) {
            notifyCounters(value0,
                    value1,
                    value2,
                    value3,
                    value4);
            // Cached after notifying so that a fragment attaching later gets these values through
            // refreshCounters.
            lastValue0 = value0;
            lastValue1 = value1;
            lastValue2 = value2;
            lastValue3 = value3;
            lastFlag = value4;
        }

        @Override
        public void onNotice(String notice) {
            // A notice blanks the shown counters with empty strings but leaves the cache as it
            // was, so a later refreshCounters shows the last real update again.
            notifyCounters("", "", "", "", false);
        }
    };

    LaunchpadPresenter(BaseSubscription.SubscriptionKey key) {
        super(key);
        storage = new RecentVisitedDatabase(TwsApp.getInstance().getApplicationContext());
    }

    @Override
    protected void onSubscribed() {
        // Repeated subscribe calls do nothing while a dispatcher already exists.
        if (dataModel == null) {
            items = loadPortfolioItems();
            // fragment2 is null if no fragment has attached yet; onAttachBase then sets the
            // listener on this dispatcher.
            dataModel = new RecordDispatcher(fragment2, columns, null);
            for (ContractRecord item : items) {
                item.addList(dataModel, true);
            }
            Control.getInstance().requestAccountSummary();
            LaunchpadSubscription.getInstance().addListener(dataListener);
        }
    }

    @Override
    protected void onUnsubscribe() {
        if (dataModel != null) {
            for (ContractRecord portfolioTriangleModel : items) {
                portfolioTriangleModel.removeList(dataModel, true);
            }
            Control.getInstance().requestAccountSummary();
            LaunchpadSubscription.getInstance().removeListener(dataListener);
            // Cache cleared so a fragment attaching after resubscribe does not see values from the
            // earlier session.
            lastValue0 = lastValue1 = lastValue2 = lastValue3 = null;
            lastFlag = false;
            if (dataModel != null) {
                dataModel.setListener((RecordListener) null);
                dataModel = null;
            }
        }
    }

    @Override
    protected void onAttachBase(ActivityHost host) {
        super.onAttachBase(host);
        // The host must be a TradeLaunchpadFragment; any other host type throws ClassCastException
        // here.
        TradeLaunchpadFragment fragment = (TradeLaunchpadFragment) host;
        this.fragment2 = fragment;
        if (dataModel != null) {
            dataModel.setListener(fragment);
        }
        counterCallback = fragment.getCounterCallback();
        // Replays the cached counters at once so a new or recreated fragment does not wait for the
        // next update.
        refreshCounters();
    }

    void refreshCounters() {
        notifyCounters(lastValue0,
                lastValue1,
                lastValue2,
                lastValue3,
                lastFlag);
    }

    private void notifyCounters(String value0,
                                String value1,
                                String value2,
                                String value3,
                                boolean value4) {
        // Null between unbind and the next attach; updates in that window are only cached by the
        // listener.
        if (counterCallback != null) {
            counterCallback.onCountersChanged(AppLog.notNull(value0),
                    AppLog.notNull(value1),
                    AppLog.notNull(value2),
                    AppLog.notNull(value3), value4);
        }
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost host) {
        super.onUnbindBaseHook(host);
        if (dataModel != null) {
            // Only the listener is detached; the dispatcher and subscription stay, so records keep
            // updating and the next attach picks them up.
            dataModel.setListener((RecordListener) null);
        }
        counterCallback = null;
    }

    public List<ContractRecord> loadPortfolioItems() {
        // One requestContract call per stored item, in the order getAll returns them; the trim
        // runs after reading, so it shapes only later loads.
        final ArrayList<RecentVisitedItem> allItems = storage.getAll();
        ArrayList<ContractRecord> portfolioItems = new ArrayList<>();
        for (RecentVisitedItem item : allItems) {
            portfolioItems.add(Control.getInstance().requestContract(item.getContractId()));
        }
        storage.trimToLimit();
        storage.close();
        return portfolioItems;
    }

    public interface CounterCallback {
        void onCountersChanged(String value0,
                               String value1,
                               String value2,
                               String value3,
                               boolean value4);
    }

}
