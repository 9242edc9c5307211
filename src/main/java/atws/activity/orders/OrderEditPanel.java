/*
 * Activity helper that delegates to a ChartSubscription in price-select mode for one contract
 * record. For contracts that ChartTraderModel supports, it also keeps a live-orders model with a
 * fixed set of columns, tied to an account. The constructor subscribes the chart delegate at once.
 * Every activity or host attach resets the live-orders selection. Subscribing applies the current
 * account, defaulting to the selected one, and unsubscribing disconnects live orders. setAccount
 * switches accounts by disconnecting first and then reapplying.
 */
package atws.activity.orders;

import android.app.Activity;

import account.Account;

import columns.ColumnId;

import app.control.Control;
import app.control.ContractRecord;

import app.core.AppLog;

import app.prompt.ContractSpec;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderEditPanel<PA extends BaseActivity> extends DelegatingActivityHelper<PA, ContractSpec, ContractRecord> {

    /**
     * Null for unsupported contracts; every use checks for null first.
     */
    private final atws.shared.activity.liveorders.LiveOrdersModel liveOrders;

    private Account currentAccount;
    private boolean active;

    /**
     * Arrays.asList is fixed-size and shared, so the constructor copies it into a new ArrayList
     * that belongs to the model.
     */
    private static final List<Integer> liveOrderColumns = Arrays.asList(ColumnId.status, ColumnId.qty, ColumnId.side,
            ColumnId.position, ColumnId.type, ColumnId.close_asof_price);

    /**
     * Routes the unchecked cast through attachActivity so that the live-orders refresh follows the
     * base attach.
     */
    @Override
    protected void onActivityAttached(Activity activity) {
        //noinspection unchecked
        attachActivity((PA) activity);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    OrderEditPanel(ContractRecord containerData) {
        super(new BaseSubscription.SubscriptionKey(OrderEditPanel.class.getSimpleName()));
        //noinspection unchecked
        ChartSubscription<PA> childDelegate = getContentController();

        // Subscribes the chart delegate at construction, using the record's live records.
        childDelegate.subscribe(containerData.getLiveRecords(), containerData);

        if (ChartTraderModel.isSupportedContract(containerData)) {
            liveOrders = new atws.shared.activity.liveorders.LiveOrdersModel(containerData.getLiveRecords(), new ArrayList<Integer>(liveOrderColumns)) {

                @Override
                protected long getCapabilities() {
                    // Adds a fixed bit mask on top of the inherited capabilities.
                    return super.getCapabilities() | 0x1800000L;
                }

                @Override
                protected String getSubtitle2() {
                    return "ps";
                }

            };
            // Auto-update is off, so the list only refreshes through resetSelection() when an activity or
            // host attaches.
            liveOrders.getModel().setActive(false);
            //noinspection unchecked
            childDelegate.onPause(liveOrders);
        } else {
            liveOrders = null;
        }
    }

    /**
     * Runs the base attach before the refresh, so resetSelection() sees the attached activity.
     */
    protected void attachActivity(PA activity) {
        super.onActivityAttached(activity);
        // Runs only after the base attach, per the note above.
        refreshPreview();
    }

    @Override
    protected void onAttachBase(ActivityHost activity) {
        super.onAttachBase(activity);
        // Host attach also refreshes, so both attach paths leave the live-orders selection reset.
        refreshPreview();
    }

    private void refreshPreview() {
        if (liveOrders != null) {
            liveOrders.resetSelection();
        }
    }

    @Override
    protected void onSubscribed() {
        // The account is applied before the base subscribe logic runs, so the model already holds
        // its pending account at that point.
        applyAccountToLiveOrders();
        super.onSubscribed();
    }

    @Override
    protected ChartSubscription<PA> createDelegate() {
        return new ChartSubscription<>(this, true, ChartView.ChartMode.priceSelect);
    }

    @SuppressWarnings("unchecked")
    public ChartSubscription<PA> getContentController() {
        return (ChartSubscription<PA>) getDelegate();
    }

    @Override
    protected void onUnsubscribe() {
        // The base unsubscribe runs first, then live orders are dropped.
        super.onUnsubscribe();
        disconnectLiveOrders();
    }

    private void applyAccountToLiveOrders() {
        // Applies only when the model exists and is not yet subscribed; a subscribed model keeps
        // its current account.
        if (liveOrders != null && !liveOrders.isSubscribed()) {
            // The selected account is only a default. An account passed to setAccount takes
            // precedence and is kept.
            if (currentAccount == null) {
                currentAccount = Control.instance().getSelectedAccount();
            }
            liveOrders.getModel().setPendingUpdate(currentAccount);
        }
    }

    private void disconnectLiveOrders() {
        if (liveOrders != null && liveOrders.isSubscribed()) {
            liveOrders.unsubscribe();
        }
    }

    public void setAccount(Account account) {
        // The same account is a no-op. A different one unsubscribes first, so
        // applyAccountToLiveOrders passes its not-subscribed check. Passing null makes it fall
        // back to the selected account.
        if (!AppLog.areEqual(currentAccount, account)) {
            disconnectLiveOrders();
            currentAccount = account;
            applyAccountToLiveOrders();
        }
    }
}
