/*
 * Adapts an OptionChainActivity to the OptionChainBridge interface, so the shared option chain
 * logic can drive the screen through that interface. Every method forwards to one activity method,
 * often under another name: reportFail calls onFail and refreshStockLeg calls
 * refreshStockLegButton, for example. The only state is the wrapped activity reference. adapter()
 * and refreshAdapter both go through the activity's current adapter at call time, so each call
 * reaches whichever adapter the activity reports at that moment.
 */
package atws.activity.combo;

import android.app.Activity;
import android.view.View;

import app.core.ExpiryData;
import app.prompt.Side;
import atws.shared.activity.optionchain.DataDeliveryResult;
import atws.shared.activity.optionchain.OptionChainAdapterBase;
import atws.shared.activity.optionchain.OptionChainBridge;
import atws.shared.activity.optionchain.OptionChainListener;
import atws.shared.activity.optionchain.HeartbeatResponse;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.SwipeFlipper;
import combo.LegContract;

import java.util.List;

public  class OptionChainActivityBridge implements OptionChainBridge {
    /**
     * Fixed at construction; the controller builds a new bridge each time an activity binds,
     * instead of retargeting an existing one.
     */
    private final OptionChainActivity activity;

    public OptionChainActivityBridge(OptionChainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        // The activity is returned as a plain Activity, so callers of the interface see only the
        // Android type.
        return activity;
    }

    @Override
    public void subscribe() {
        activity.subscribe();
    }

    @Override
    public void onModeChanged(boolean isComboMode) {
        activity.onModeChanged(isComboMode);
    }

    @Override
    public void reportFail() {
        activity.onFail();
    }

    @Override
    public boolean hasTargetActivity() {
        // True when the activity reports that a target activity is defined, which the controller
        // checks before handing selected contracts back.
        return activity.targetActivityIsDefined();
    }

    @Override
    public void dismissComboOptions() {
        activity.dismissComboOptionsSelection();
    }

    @Override
    public void showLegsSelection() {
        activity.showComboLegsSelection();
    }

    @Override
    public void dismissLegsSelection() {
        activity.dismissComboLegsSelection();
    }

    @Override
    public void showOptionsSelection() {
        activity.showComboOptionsSelection();
    }

    @Override
    public void selectPage(String secType) {
        activity.selectPage(secType);
    }

    @Override
    public void onExpiriesLoaded(ExpiryData cboeExpiries, ExpiryData cmeExpiries, ExpiryData putExpiries, ExpiryData callExpiries) {
        activity.onExpiriesLoaded(cboeExpiries,cmeExpiries,putExpiries,callExpiries);
    }

    @Override
    public void onExchangeChoicesLoaded(ExpiryData exchanges) {
        activity.onExchangeChoicesLoaded(exchanges);
    }

    @Override
    public boolean onExchangeChanged(String exchange) {
        return activity.onExchangeChanged(exchange);
    }

    @Override
    public void onSettingsChanged() {
        activity.onSettingsChanged();
    }

    @Override
    public OptionChainAdapterBase adapter() {
        // Returns the concrete OptionChainAdapter typed as OptionChainAdapterBase;
        // getCurrentAdapter below gives the same object with its concrete type.
        return getCurrentAdapter();
    }

    @Override
    public void refreshAdapter() {
        // refreshData is called on whichever adapter the activity reports as current at the time
        // of the call.
        activity.getCurrentAdapter().refreshData();
    }

    @Override
    public RecordListener headerListener() {
        return activity.headerListenable();
    }

    @Override
    public RecordListener pricePanelListener() {
        return activity.pricePanelListenable();
    }

    @Override
    public OptionChainListener getSubscription() {
        return activity.getSubscription();
    }

    @Override
    public View findView(int resId) {
        // Delegates to Activity.findViewById, which returns null when no view with that id is in
        // the activity's layout.
        return activity.findViewById(resId);
    }

    @Override
    public void onComboBuilder() {
        activity.onComboBuilder();
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Uses Activity.runOnUiThread, which runs the runnable at once when already on the UI
        // thread and queues it on the main thread otherwise.
        activity.runOnUiThread(runnable);
    }

    @Override
    public void requestLegDetails(DataDeliveryResult request, List<String> expandedLegs) {
        activity.requestLegDetails(request,expandedLegs);
    }

    @Override
    public boolean onLegClick(LegContract data, Side side, String secondaryFields, boolean conditional) {
        // Returns the activity's own answer unchanged, with the four arguments in the same order.
        return activity.onLegClick(data,side,secondaryFields,conditional);
    }

    @Override
    public SwipeFlipper getSwiper() {
        return activity.swiper();
    }

    @Override
    public HeartbeatResponse getPageTracker() {
        // The page tracker comes from the activity; the controller's getPageTracker returns the
        // logic's row model instead.
        return activity.pageTracker();
    }

    public OptionChainAdapter getCurrentAdapter() {
        return activity.getCurrentAdapter();
    }

    @Override
    public void swipeAnimationEnded() {
        activity.swipeAnimationEnded();
    }

    @Override
    public void refreshStockLeg() {
        // Maps the interface name onto the activity's stock leg button refresh.
        activity.refreshStockLegButton();
    }

    @Override
    public void openSettings(String secType) {
        activity.openChainSettings(secType);
    }
}
