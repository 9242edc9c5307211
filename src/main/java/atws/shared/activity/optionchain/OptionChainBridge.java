/*
 * Declares everything the shared chain logic needs from its screen, with no state of its own. It
 * gives access to the host activity, views, adapter, record listeners, swiper and subscription. It
 * has commands to show or dismiss the combo, leg and option pickers. It also has callbacks for
 * when expiries or exchange choices load, and when the exchange or settings change.
 */
package atws.shared.activity.optionchain;

import android.app.Activity;
import android.view.View;

import app.core.ExpiryData;
import app.prompt.Side;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.SwipeFlipper;
import combo.LegContract;

import java.util.List;

/**
 * The option chain screen as the shared chain logic drives it.
 */
public interface OptionChainBridge {
    Activity getActivity();

    void subscribe();

    void onModeChanged(boolean isComboMode);

    void reportFail();

    boolean hasTargetActivity();

    void dismissComboOptions();

    void showLegsSelection();

    void dismissLegsSelection();

    void showOptionsSelection();

    void selectPage(String secType);

    /**
     * All four expiry sets arrive in one call, so the screen can update them together.
     */
    void onExpiriesLoaded(ExpiryData cboeExpiries, ExpiryData cmeExpiries, ExpiryData putExpiries, ExpiryData callExpiries);

    void onExchangeChoicesLoaded(ExpiryData exchanges);

    boolean onExchangeChanged(String exchange);

    void onSettingsChanged();

    OptionChainAdapterBase adapter();

    void refreshAdapter();

    RecordListener headerListener();

    RecordListener pricePanelListener();

    /**
     * Hands back the subscription type declared in this package, which ties the screen to its mode
     * and picked legs.
     */
    OptionChainListener getSubscription();

    View findView(int resId);

    void onComboBuilder();

    void runOnUi(Runnable runnable);

    /**
     * Takes the expanded legs as a List of strings, while the subscription's requestLegDetails
     * takes an ObjectList, so a caller passing them on must convert.
     */
    void requestLegDetails(DataDeliveryResult request, List<String> expandedLegs);

    boolean onLegClick(LegContract data, Side side, String secondaryFields, boolean conditional);

    SwipeFlipper getSwiper();

    HeartbeatResponse getPageTracker();

    void swipeAnimationEnded();

    void refreshStockLeg();

    void openSettings(String secType);
}
