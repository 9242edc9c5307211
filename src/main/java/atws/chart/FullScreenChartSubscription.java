/*
 * Provides the data side of the full-screen chart activity. It forwards record dispatching and
 * activity attach, detach, subscribe and unsubscribe to a shared-module
 * FullScreenChartSubscription, and builds a ChartSubscription delegate for the chart itself. The
 * calls to the shared subscription and to the superclass run in mirrored order: attach and
 * subscribe go in one order, detach and unsubscribe in the reverse. When a contract details screen
 * for the same contract index already has a chart subscription, the delegate reuses that screen's
 * chart controller and live orders model. Otherwise it starts with a new chart-trader model. The
 * instance registers itself with SubscriptionManager when it is built and again on every
 * subscribe.
 */
package atws.chart;

import android.app.Activity;

import app.control.ContractRecord;
import app.prompt.ContractSpec;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsSubscription2;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.chart.ChartActivityHost;
import atws.shared.chart.ChartSubscriptionSource;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.recordupdate.RecordDispatcher;

/**
 * Chart related subscription which uses ChartController
 */
public class FullScreenChartSubscription extends DelegatingActivityHelper<FullScreenChartActivity, ContractSpec, ContractRecord> implements ChartSubscriptionSource {

    /**
     * Owns the record dispatcher; getSubscription and setSubscription only pass through to it.
     */
    private final atws.shared.chart.FullScreenChartSubscription sharedSubscription;

    @Override
    protected void onActivityAttached(Activity activity) {
        // The cast means only a FullScreenChartActivity may attach; any other Activity type would
        // throw ClassCastException.
        attachChartActivity(((FullScreenChartActivity) activity));
    }

    @Override
    protected void onActivityDetached(Activity activity) {
        detachChartActivity(((FullScreenChartActivity) activity));
    }

    @Override
    public RecordDispatcher getSubscription() {
        return sharedSubscription.getSubscription();
    }

    @Override
    public void setSubscription(RecordDispatcher subscription) {
        sharedSubscription.setSubscription(subscription);
    }

    /**
     * The key carries the contract index that clearState later uses to look for a contract details
     * chart to reuse.
     */
    FullScreenChartSubscription(ContractRecord record, ContractIndexKey key) {
        super(key);
        sharedSubscription = new atws.shared.chart.FullScreenChartSubscription(this, record);
        // Registered at construction so the recreated activity finds this instance again.
        SubscriptionManager.addSubscription(this);
    }

    /**
     * The delegate is whatever createDelegate returned, which is always the ChartSubscription
     * built in clearState, so this cast holds.
     */
    public ChartSubscription<?> getChartActivity() {
        return (ChartSubscription<?>) getDelegate();
    }

    protected KeyParamSubscription<FullScreenChartActivity, ContractSpec, ContractRecord> clearState(SubscriptionKey neededKey) {

        // Expects the ContractIndexKey given to the constructor; any other key type would make
        // this cast fail.
        final ContractIndexKey k = (ContractIndexKey) neededKey;

        ChartTraderModel chartController = null;
        LiveOrdersModel liveOrdersModel = null;

        // -1 means the activity was launched without a contract index, so no contract details
        // subscription is looked up.
        if (k.contractIndex != -1) {
            String className = ContractDetailsActivity2.class.getName();

            // Rebuilds the key under which a contract details screen for the same index is
            // registered.
            SubscriptionKey key = new SubscriptionKey(className, k.contractIndex);

            ContractDetailsSubscription2 subscription = (ContractDetailsSubscription2) SubscriptionManager.getSubscription(key);

            if (subscription != null) {
                ChartSubscription<ContractDetailsActivity2> chartActivity = subscription.getChartSubscription();
                if (chartActivity != null) {
                    chartController = chartActivity.getChartController();
                    liveOrdersModel = chartActivity.getOrdersModel();
                }
            }
        }

        // Reached when there was no index, no matching contract details subscription, or that
        // subscription had no chart.
        if (chartController == null) {
            chartController = new ChartTraderModel(ChartView.ChartMode.chartTrader);
        }

        final ChartSubscription<FullScreenChartActivity> chartSubscription = new ChartSubscription<>(this, true, chartController);
        if (liveOrdersModel != null) {
            // Only a borrowed orders model is passed on; a freshly created chart has none to hand
            // over.
            chartSubscription.onPause(liveOrdersModel);
        }

        return chartSubscription;
    }

    @Override
    protected KeyParamSubscription<FullScreenChartActivity, ContractSpec, ContractRecord> createDelegate() {
        return clearState(getKey());
    }

    static final class ContractIndexKey extends SubscriptionKey {

        /**
         * Index from the launching intent, or -1 when it had none.
         */
        private final int contractIndex;

        ContractIndexKey(SubscriptionKey neededKey, int contractIndex) {
            super(neededKey);
            this.contractIndex = contractIndex;
        }
    }

    /**
     * Reversed order of attachChartActivity: the delegate lets go of the activity first, then the
     * shared subscription releases it.
     */
    protected void detachChartActivity(FullScreenChartActivity activity) {
        super.onActivityDetached(activity);
        sharedSubscription.detach(activity);
    }

    protected void attachChartActivity(FullScreenChartActivity activity) {
        // The shared subscription takes the activity before the delegate takes it over.
        sharedSubscription.attach((ChartActivityHost) activity);
        super.onActivityAttached(activity);
    }

    @Override
    protected void onSubscribed() {
        // Registered again on every subscribe, in addition to the registration in the constructor.
        SubscriptionManager.addSubscription(this);
        super.onSubscribed();
        // The shared subscription subscribes after the superclass has, and in onUnsubscribe it
        // unsubscribes before the superclass does.
        sharedSubscription.subscribe();
    }

    @Override
    protected void onUnsubscribe() {
        sharedSubscription.unsubscribe();
        super.onUnsubscribe();
    }

    @Override
    public DelegatingActivityHelper getConnection() {
        // The subscription is its own connection.
        return this;
    }
}
