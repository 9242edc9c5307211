/*
 * Declares the state one chain subscription keeps: combo mode, an active flag, a pending flag, the
 * picked legs and their combo model, and a record dispatcher for each of calls and puts. It also
 * issues requests for strikes, leg details and a snapshot, and reports an error message with the
 * action to take after it.
 */
package atws.shared.activity.optionchain;

import app.core.ObjectList;
import app.prompt.Side;
import atws.shared.recordupdate.RecordDispatcher;
import combo.ComboModel;
import combo.LegContract;
import data.quote.Quote;

import java.util.List;

/**
 * The subscription of an option chain screen: its mode, the picked legs and the requests for
 * strikes and leg details.
 */
public interface OptionChainListener {
    /**
     * Returns a boolean, as does setPendingExpiry; what true means is left to the implementation.
     */
    boolean setComboMode(boolean isComboMode);

    boolean isActive();

    void setActive(boolean active);

    OptionChainData getOptionChainData();

    boolean isComboMode();

    boolean isPending();

    List<Quote> getLegs();

    ComboModel getComboModel();

    boolean onLegClick(LegContract legInfo, Side side, String legDetails, boolean isLongSelected);

    HeartbeatResponse getPageTracker();

    RecordDispatcher getCallSubscription();

    /**
     * The call and put dispatchers are set and read separately, so each side's record subscription
     * can be swapped on its own.
     */
    void setCallSubscription(RecordDispatcher subscription);

    RecordDispatcher getPutSubscription();

    void setPutSubscription(RecordDispatcher subscription);

    void requestLegDetails(DataDeliveryResult request, ObjectList expandedLegs);

    void requestStrikes(DataDeliveryResult request);

    boolean setPendingExpiry(String expiry);

    String getErrorMessage();

    /**
     * Read together with getErrorMessage; the action type is nested in
     * OptionChainSubscriptionLogic.
     */
    OptionChainSubscriptionLogic.PostAction getErrorAction();

    boolean isFuture();

    void changeUnderlying(String symbol);

    void requestSnapshot();
}
