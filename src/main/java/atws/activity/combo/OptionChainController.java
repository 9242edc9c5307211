/*
 * Owns one OptionChainSubscriptionLogic and ties it to the ActivityStateBinder lifecycle. Binding
 * an activity gives the logic a fresh bridge and resumes it, and unbinding pauses it. The
 * subscribe and unsubscribe events start and stop its data subscriptions. Most public methods
 * simply forward to that logic, which holds the chain data, legs, combo model and error state. The
 * only state kept here is the RecordDispatcher passed to setRecordDispatcher, which also becomes
 * the logic's put subscription. Contract selection ends in the anonymous showContracts override:
 * it either returns the chosen contracts to a registered listener and closes the screen, or shows
 * dialog 37.
 */
package atws.activity.combo;

import android.app.Activity;

import app.control.ContractRecord;
import app.core.ObjectList;
import app.prompt.SecType;
import app.prompt.Side;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.contracts.ContractSelectionListener;
import atws.shared.activity.optionchain.DataDeliveryResult;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.activity.optionchain.OptionChainListener;
import atws.shared.activity.optionchain.OptionChainScreen;
import atws.shared.activity.optionchain.OptionChainSubscriptionLogic;
import atws.shared.activity.optionchain.HeartbeatResponse;
import atws.shared.connection.Providers;
import atws.shared.recordupdate.RecordDispatcher;
import combo.SelectedLeg;
import data.quote.Quote;
import combo.ComboModel;
import combo.LegContract;
import fields.FieldIds;
import fields.FieldSet;

import java.util.List;

/**
 * Binds the option chain subscription logic to the activity lifecycle.
*/
public class OptionChainController extends ActivityStateBinder<Activity> implements OptionChainListener, OptionChainScreen {
    /**
     * Created once in the constructor and never replaced; only its chain view changes when a new
     * activity binds.
     */
    private final OptionChainSubscriptionLogic subscriptionController;
    /**
     * Null until setRecordDispatcher is called; getRecordDispatcher returns whatever was set last.
     */
    private RecordDispatcher recordDispatcher;

    public OptionChainController(OptionChainActivity activity, String symbol, String defaultSecType, String conid, ContractRecord record) {
        // The binder base is keyed by the result of the activity's createSubscriptionKey.
        super(activity.createSubscriptionKey());
        // The first bridge wraps the constructing activity; setActivity swaps in a new bridge on
        // each later bind.
        subscriptionController = new OptionChainSubscriptionLogic(OptionChainController.this,new OptionChainActivityBridge(activity),symbol, conid, defaultSecType, record){
            @Override
            protected void showContracts(ContractSelectedParcelable[] contracts){
                // legList is rebuilt from scratch with one quote per selected contract, in array
                // order; an empty array leaves it empty.
                legList.clear();
                for(int i=0; i < contracts.length; i++) {
                    legList.add(contracts[i].getQuote());
                }

                // This local shadows the logic's baseActivity field and holds the currently bound
                // Activity, which can be null; with no bound activity, only legList is updated.
                Activity baseActivity = this.baseActivity.getBoundActivity();
                if(baseActivity != null && (chainView.hasTargetActivity())) {
                    // The intent's counter extra, or -1 when it is absent, is the key for looking
                    // up a ContractSelectionListener in the activity provider's view registry.
                    int counter = baseActivity.getIntent().getIntExtra("atws.intent.counter",-1);
                    ContractSelectionListener listener = Providers.getActivityProvider().getViewRegistry(counter);
                    if(listener != null) {
                        // One contract is passed as a single child; any other count, including
                        // zero, goes through onContractsSelected with the whole array.
                        if (contracts.length == 1) {
                            listener.addChild(contracts[0]);
                        } else {
                            listener.onContractsSelected(contracts);
                        }
                        // The result is set and the screen finished only after the hand-off to the
                        // listener, so the caller receives RESULT_OK.
                        baseActivity.setResult(Activity.RESULT_OK);
                        baseActivity.finish(); // finish option chain screen
                    } else {
                        // Without a registered listener the screen stays open and dialog 37 is
                        // shown.
                        baseActivity.showDialog(37);
                    }
                } else if(baseActivity != null) {
                    // Without a defined target activity the same dialog is shown, and legList
                    // still holds the new quotes.
                    baseActivity.showDialog(37);
                }
            }

            @Override
            protected void onDetailsLoaded(String message) {
                // Detail messages reach the timing log only while OptionChainDebugLog.enabled is
                // true.
                OptionChainDebugLog.logIfEnabled(message);
            }
        };
        // The toolbar's subscription to the underlying: its last price and change.
        subscriptionController.setCallSubscription(new RecordDispatcher(null, new FieldSet(FieldIds.LAST, FieldIds.CHANGE)));
    }

    @Override
    protected void onUnbindActivity(final Activity activity) {
        // Unbinding pauses the logic; the cast needs the bound activity to be an
        // OptionChainActivity.
        detachActivity((OptionChainActivity)activity);
    }

    @Override
    protected void onBindActivity(final Activity activity) {
        // The cast needs an OptionChainActivity; the work happens in setActivity.
        setActivity((OptionChainActivity)activity);
    }

    @Override
    protected void onSubscribed() {
        // Called by the binder base when its subscription starts; data subscription is left
        // entirely to the logic.
        subscriptionController.subscribe();
    }

    @Override
    protected void onUnsubscribe() {
        subscriptionController.unsubscribe();
    }

    @Override
    public void resubscribeAll() {
        // After the base resubscribes, a refresh is scheduled so data reloads.
        super.resubscribeAll();
        subscriptionController.scheduleRefresh();
    }

    protected void setActivity(OptionChainActivity activity) {
        // The chain view is repointed at the newly bound activity before onResume runs, so the
        // resumed logic reports to that activity.
        subscriptionController.setChainView(new OptionChainActivityBridge(activity));
        subscriptionController.onResume(activity);
    }

    protected void detachActivity(OptionChainActivity activity) {
        // Only the logic is paused; the bridge to this activity stays in place until the next bind
        // replaces it.
        subscriptionController.onPause(activity);
    }

    public void addToWatchlist() {
        subscriptionController.addToWatchlist();
    }

    /**
     * Drops the selected legs unless the combo is being built.
     */
    public void resetState() {
        subscriptionController.resetState();
    }

    public void order() {
        subscriptionController.order();
    }

    public void requestQuoteDetails() {
        subscriptionController.requestQuoteDetails();
    }

    @Override
    public boolean setComboMode(boolean isComboMode) {
        // Returns the logic's answer, so the caller learns whether the mode switch was accepted.
        return subscriptionController.setComboMode(isComboMode);
    }

    @Override
    public boolean isActive() {
        return subscriptionController.isActive();
    }

    @Override
    public void setActive(boolean active) {
        subscriptionController.setActive(active);
    }

    public void requestSnapshot() {
        subscriptionController.requestSnapshot();
    }

    @Override
    public OptionChainData getOptionChainData() {
        return subscriptionController.getOptionChainData();
    }

    @Override
    public boolean isComboMode() {
        return subscriptionController.isComboMode();
    }

    @Override
    public boolean isPending() {
        return subscriptionController.isPending();
    }

    @Override
    public List<Quote> getLegs() {
        return subscriptionController.getLegs();
    }

    @Override
    public ComboModel getComboModel() {
        return subscriptionController.getComboModel();
    }

    @Override
    public boolean onLegClick(LegContract legInfo, Side side, String legDetails, boolean isLongSelected) {
        // The listener's leg click becomes addLeg on the logic, with isLongSelected passed as the
        // last argument and addLeg's result returned.
        return subscriptionController.addLeg(legInfo, side, legDetails, isLongSelected);
    }

    @Override
    public HeartbeatResponse getPageTracker() {
        // The page tracker is the logic's row model.
        return subscriptionController.getRowModel();
    }

    @Override
    public RecordDispatcher getRecordDispatcher() {
        // Returns the dispatcher stored by setRecordDispatcher, not one read back from the logic.
        return recordDispatcher;
    }

    @Override
    public void setRecordDispatcher(RecordDispatcher recordDispatcher) {
        this.recordDispatcher = recordDispatcher;
        // The price panel's subscription is the one the logic keeps for it.
        subscriptionController.setPutSubscription(recordDispatcher);
    }

    @Override
    public RecordDispatcher getCallSubscription() {
        return subscriptionController.getCallSubscription();
    }

    @Override
    public void setCallSubscription(RecordDispatcher subscription) {
        subscriptionController.setCallSubscription(subscription);
    }

    @Override
    public RecordDispatcher getPutSubscription() {
        return subscriptionController.getPutSubscription();
    }

    @Override
    public void setPutSubscription(RecordDispatcher subscription) {
        subscriptionController.setPutSubscription(subscription);
    }

    @Override
    public void requestLegDetails(DataDeliveryResult request, ObjectList expandedLegs) {
        subscriptionController.requestLegDetails(request,expandedLegs);
    }

    @Override
    public void requestStrikes(DataDeliveryResult request) {
        subscriptionController.requestStrikes(request);
    }

    @Override
    public boolean setPendingExpiry(String expiry) {
        return subscriptionController.setPendingExpiry(expiry);
    }

    public void viewQuoteDetails() {
        subscriptionController.viewQuoteDetails();
    }

    @Override
    public String getErrorMessage() {
        return subscriptionController.getErrorMessage();
    }

    @Override
    public OptionChainSubscriptionLogic.PostAction getErrorAction() {
        return subscriptionController.getErrorAction();
    }

    public boolean changeExchange(String exchange) {
        return subscriptionController.changeExchange(exchange);
    }

    public void loadSettings() {
        // Loads the chain settings, passing false as the logic's flag argument.
        subscriptionController.loadSettings(false);
    }

    @Override
    public boolean isFuture() {
        // True only when the logic's security type string equals the string form of
        // SecType.FUTURE; String.equals compares case-sensitively.
        return subscriptionController.getSecType().equals(SecType.FUTURE.toString());
    }

    @Override
    public void changeUnderlying(String symbol) {
        subscriptionController.changeUnderlying(symbol);
    }

    public String getSymbol() {
        return subscriptionController.getSymbol();
    }

    public boolean isDisplay() {
        return subscriptionController.isDisplay();
    }

}
