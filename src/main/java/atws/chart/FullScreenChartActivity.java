/*
 * Shows a contract chart full screen, with most of the work done by a FullScreenChartActLogic
 * object. onCreateGuarded creates that object and hands it the window's decor view. Dialogs, state
 * save and restore, contract record updates and chart teardown are then passed on to it. The
 * chart's data comes from a FullScreenChartSubscription, which is found again or created on first
 * use under a key built from the contract index in the launching intent. openOrderEditActivity is
 * the way out of the chart into order entry, and createIntent builds the intent that starts this
 * activity.
 */
package atws.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.control.ContractRecord;
import app.control.MessageType;
import app.core.AppLog;
import app.order.ContractSummary;

import atws.activityhelper.ActivityHelper;
import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.chart.ChartActivityHost;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartSubscriptionSource;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.FullScreenChartActLogic;
import atws.shared.util.UiUtils;

/**
 * Full screen chart Activity
 */
public class FullScreenChartActivity extends BaseActivity<FullScreenChartSubscription> implements ChartActivityHost {

    /**
     * Created in onCreateGuarded; getSubscription reads the contract from it when it has to build
     * a new subscription, so that path needs onCreateGuarded to have run first.
     */
    private FullScreenChartActLogic m_logic;

    /**
     * Cached after the first getSubscription call, so the lookup and creation below happen at most
     * once per activity instance.
     */
    private FullScreenChartSubscription m_subscription;

    @Override
    public SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.fullScreenChartKey;
    }

    @Override
    protected FullScreenChartSubscription getSubscription() {
        if (m_subscription == null) {
            Intent intent = getIntent();
            // -1 when the launcher put no index; the subscription's clearState treats -1 as "no
            // contract details chart to borrow state from".
            int contractIndex = intent.getIntExtra("atws.contractdetails.index", -1);

            SubscriptionKey subscriptionKey = createSubscriptionKey();

            final FullScreenChartSubscription.ContractIndexKey k = new FullScreenChartSubscription.ContractIndexKey(subscriptionKey, contractIndex);

            // An existing subscription found under this key is reused unchanged, so the
            // price-select flag below only takes effect when a new subscription is created.
            FullScreenChartSubscription s = locateSubscription(k);
            if (s != null) {
                m_subscription = s;
            } else {
                m_subscription = new FullScreenChartSubscription(m_logic.getContract(), k);
                if (intent.getBooleanExtra("atws.chart.price_select", false)) {
                    // Launched through createIntent with selectLastPriceForChartTrader set, so the
                    // chart controller starts with the automatic price line switched on.
                    m_subscription.getChartActivity().getChartController().setAutoPriceLine(true);
                }
            }
        }
        return m_subscription;
    }

    @Override
    public boolean inPortraitNow() {
        return super.inPortraitNow();
    }

    @Override
    public ChartSubscriptionSource getISubscription() {
        return getSubscription();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setContentView(R.layout.full_screen_chart);
        m_logic = new FullScreenChartActLogic();
        //noinspection ConstantConditions
        m_logic.init(this, getWindow().getDecorView());
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume, so the chart's order lines are rebuilt each time the activity
        // comes back to the front.
        getSubscription().getChartActivity().getChartController().resetOrderLines();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args) {
        // The logic object gets the first chance at every dialog id; only a null result falls
        // through to the base activity.
        Dialog dialog = m_logic.createDialog(dialogId, args);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(dialogId, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        FullScreenChartActLogic.prepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onDestroyGuarded() {
        // The chart is torn down before the base class finishes its own destroy handling.
        m_logic.destroyChart();
        super.onDestroyGuarded();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    public void updateFromRecord(ContractRecord rec) {
        m_logic.updateContract(rec);
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public ChartHost getChartPaintCallback() {
        return m_logic.getChartView();
    }

    @Override
    public void baseNotifyOnData() {
        notifyOnData();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean darkTheme() {
        // supportsTheming is always true here, so the result follows UiUtils.isDarkTheme alone.
        return supportsTheming() && UiUtils.isDarkTheme();
    }

    @Override
    public void updateChartSize() {
        // NOOP.
    }

    @Override
    public void openOrderEditActivity(Double changedPrice, ContractSummary record, MessageType newOrderSide) {

        if (ChartTraderModel.isDebug()) {
            AppLog.warn(" openOrderEditActivity: changedPrice=" + changedPrice + "; record=" + record + "; newOrderSide=" + newOrderSide);
        }

        // When a full authentication has to be started first, the order screen is not opened at
        // all.
        if (startFullAuthIfNeeded()) {
            return;
        }

        // With a contract summary the order editor is opened from it; this activity stays open in
        // that case.
        if (record != null) {
            OrderEditActivity.startOrderEditActivity(this, record, true, changedPrice);
        } else {
            // Without a summary the contract is rebuilt from this activity's own launching intent.
            ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntent(getIntent());

            // A missing side is sent as the code of MessageType.UNKNOWN rather than failing.
            char side = (newOrderSide != null) ? newOrderSide.getCode() : MessageType.UNKNOWN.getCode();

            OrderEditActivity.startOrderEditActivity(this, true, changedPrice, contract, side, null, "ChrtTr");
            // Only this branch closes the full-screen chart after opening the order editor.
            finish();
        }
    }

    public static Intent createIntent(Activity activity, boolean selectLastPriceForChartTrader) throws PackageManager.NameNotFoundException {
        // The intent targets this class inside the package named by ActivityHelper.appPackage;
        // createPackageContext throws NameNotFoundException when that package cannot be found, and
        // that exception is passed to the caller.
        Intent intent = new Intent(activity.createPackageContext(ActivityHelper.appPackage, 0), FullScreenChartActivity.class);
        if (selectLastPriceForChartTrader) {
            intent.putExtra("atws.chart.price_select", true);
        }
        return intent;
    }
}
