/*
 * Implements OrderEntryView by forwarding each callback to an OrderEditActivity, so order-entry
 * code can drive the edit screen through that interface. The adapter holds no state of its own,
 * and each method's effect is defined by the activity method it calls rather than by the interface
 * method's name. applyPreset and setSymbol post their work to the UI thread; every other method
 * runs on the caller's thread. clearErrors and setListener check for a missing subscription first,
 * while getOrderRecord assumes one exists.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

import alerts2.AlertInfo;

import app.control.ContractRecord;

import app.core.AppLog;

import app.order.ContractDetails;
import app.order.OrderChangeType;
import app.order.OrderRulesResponse;
import af.preview.OrderPreviewRequest;

import atws.shared.activity.mta.MtaAlertHelper;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.activity.orderparam.OrderEntryView;
import atws.shared.recordupdate.RecordListener;

import messages.InvalidDataException;

public class OrderEditActivityAdapter implements OrderEntryView {

    private final OrderEditActivity activity;

    /**
     * Package-private, so the adapter is built from within this package.
     */
    OrderEditActivityAdapter(OrderEditActivity activity) {
        this.activity= activity;
    }

    @Override
    public void reset() {
        activity.updateMainOrderFromOrderData();
    }

    @Override
    public RecordListener getBidQuote() {
        // The activity itself serves as the bid RecordListener, while ask and last return separate
        // listenables from it.
        return activity;
    }

    @Override
    public RecordListener getAskQuote() {
        return activity.buyingPowerRecordListenable();
    }

    @Override
    public RecordListener getLastQuote() {
        return activity.snapshotListenable();
    }

    @Override
    public void setPriceAndSide(OrderRulesResponse orr, char side) {
        activity.processOrderRules(orr, side);
    }

    @Override
    public void refreshForm() {
        activity.checkButtons();
    }

    @Override
    public void submitOrder() {
        activity.collapseOrderPreview();
    }

    @Override
    public void resetForm() {
        activity.resetSliders();
    }

    @Override
    public void validateForm() {
        // Only scrolls the data holder into view, and it assumes dataHolder() is non-null;
        // setSymbol, by contrast, checks for null.
        activity.dataHolder().scrollIntoView();
    }

    @Override
    public void setOrderId(Long orderId) {
        // The submitted order id is forwarded unchanged, null included.
        activity.onOrderSubmitted(orderId);
    }

    @Override
    public void applyUpdate(AlertInfo alertInfo) {
        MtaAlertHelper.show(alertInfo, activity.contractDetails());
    }

    @Override
    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public char getSide() {
        return activity.side();
    }

    @Override
    public void applyTemplate(OrderEntryDataHolder.TifConflictHolder tifConflictHolder) {
        activity.confirmTifConflictedOrderType(tifConflictHolder);
    }

    @Override
    public ContractRecord getOrderData() {
        return activity.record();
    }

    @Override
    public ContractRecord getOrigOrderData() {
        return activity.getRecordOrSnapshot();
    }

    @Override
    public void clearErrors() {
        // Requests a fresh order preview from the located subscription. When none exists, it only
        // logs an alert and requests nothing.
        OrderSubscription orderSubscription = activity.locateSubscription();
        if (orderSubscription != null) {
            orderSubscription.requestPreview();
        } else {
            AppLog.logAlert("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void applyPreset(final OrderPreviewRequest.Response response) {
        // Posts to the UI thread, so onOrderPreviewData runs there whichever thread delivers the
        // response.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onOrderPreviewData(response);
            }
        });
    }

    @Override
    public ContractDetails buildOrder(boolean showErrors) throws InvalidDataException {
        return activity.createOrderRequest(showErrors);
    }

    @Override
    public OrderRulesResponse getOrderRecord() {
        // Dereferences getSubscription() directly, so a subscription must already exist when this
        // is called.
        return activity.getSubscription().getOrderRules();
    }

    @Override
    public void applyQuote(OrderChangeType quoteType) {
        activity.requestSecondaryRules(quoteType, false);
    }

    @Override
    public void setPrice(Double quantity) {
        // The value passed in is handed over as the quantity.
        activity.onQuantityChanged(quantity);
    }

    @Override
    public Account getDialogTarget() {
        return activity.dataHolder().getOrderPresetHolder();
    }

    @Override
    public void setListener(Account account) {
        // Resets the account only on a subscription that was already created; if there is none,
        // the call does nothing and creates none.
        OrderSubscription orderSubscription = activity.getSubscriptionIfCreated();
        if (orderSubscription != null) {
            orderSubscription.resetAccount(account);
        }
    }
    
    @Override
    public void setSymbol(final String symbol) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The data holder is read inside the posted runnable, and the null check guards
                // the case where it is missing when the runnable runs.
                OrderEntryDataHolder dataHolder = activity.dataHolder();
                if (dataHolder != null) {
                    dataHolder.setPresetText(symbol);
                }
            }
        });
    }

    @Override
    public String getSymbol() {
       // Returns the same fixed string whatever the activity's state.
       return "o";
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        activity.openTradingSettingsActivity(readOnly);
    }

    @Override
    public void startEdit() {
        activity.openTradingSettingsOnDecisionMakerPage();
    }

    @Override
    public void stopEdit() {
        activity.invokeMidPriceHelpDialog();
    }

    @Override
    public void showPreview() {
        activity.showMidPriceHelpDialog();
    }

    @Override
    public void hidePreview() {
        activity.showPresetInfo();
    }

    @Override
    public boolean isEditable() {
        // Reports whether the activity's data is delayed.
        return activity.isDataDelayed();
    }

    @Override
    public void toggleAdvanced() {
        activity.updateSnapshotButton();
    }

    @Override
    public void addListener(Account account) {
        activity.showManualOrderTimeWarningDialog(account);
    }

    @Override
    public void setAccount(String message) {
        activity.setMessageState(message);
    }

    @Override
    public boolean isValid() {
        // True exactly when the activity has child orders.
        return activity.hasChildOrders();
    }

    @Override
    public void lock() {
        activity.updateFractionsAd();
    }

    @Override
    public void setPageIndex(int position) {
        activity.showFractionalSharesHelpDialog(position);
    }

    @Override
    public ViewGroup getContainer() {
        // Always returns null, so callers must handle a missing container.
        return null;
    }

    @Override
    public void unlock() {
        activity.syncPageConfigMenu();
    }
}
