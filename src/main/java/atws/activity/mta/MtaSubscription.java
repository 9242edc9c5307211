/*
 * Backs the alert screen as an AlertsBaseActivity bound to MtaActivity. It registers itself with
 * SubscriptionManager on construction and keeps one MtaAlertState. Alert info, flags, message
 * building, saving and the future-roll dialog are all forwarded to that state. Subscribe and
 * unsubscribe events start and stop the state, and resubscribeAll tells it the alert was closed.
 */
package atws.activity.mta;

import android.app.Dialog;

import alerts2.AlertInfo;
import atws.activity.alerts.AlertsBaseActivity;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertSubmitController;
import atws.shared.activity.alert.OrdersCallback;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.mta.MtaAlertState;

public class MtaSubscription extends AlertsBaseActivity<MtaActivity> implements atws.shared.activity.mta.MtaSubscription {

    private final MtaAlertState alertState;

    public MtaSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // Registration happens before alertState is assigned, so the object is visible to
        // SubscriptionManager while its final field is still unset.
        SubscriptionManager.addSubscription(this);
        // The state finds its MtaView through the bound activity, so none is passed here.
        alertState = new MtaAlertState(this, null);
    }

    @Override
    protected OrdersCallback createCallback(ActivityStateBinder<?> stateBinder) {
        // AlertsBaseActivity keeps the callback as a ConverterSubscription.
        return new AlertSubmitController(stateBinder);
    }

    @Override
    public AlertInfo getAlertInfo() {
        return alertState.getAlertInfo();
    }

    protected boolean isEditable() {
        // Always false, so this subscription reports its alert as not editable whatever the state
        // holds.
        return false;
    }

    @Override
    protected void onSubscribed() {
        // The alert state's own subscription follows this subscription's lifecycle; onUnsubscribe
        // below undoes it.
        alertState.subscribe();
    }

    @Override
    protected void onUnsubscribe() {
        alertState.unsubscribe();
    }

    @Override
    public void resubscribeAll() {
        // The state is read before super.resubscribeAll(), which may detach it, so onAlertClosed
        // still gets the activity state.
        ActivityStateBinder<MtaActivity>.AbstractState state = getCurrentState();

        super.resubscribeAll();

        alertState.onAlertClosed(state);
    }

    @Override
    public Boolean getFlag(int flag) {
        return alertState.getFlag(flag);
    }

    @Override
    public void setFlag(int flag, Boolean value) {
        alertState.setFlag(flag, value);
    }

    @Override
    public void buildAlertMessage(ContractSelectedParcelable contract) {
        alertState.buildAlertMessage(contract);
    }

    @Override
    public void saveAlert(boolean validateOnly, Runnable callback) {
        alertState.saveAlert(validateOnly, callback);
    }

    @Override
    public void showFutureRoll() {
        alertState.showFutureRoll();
    }

    @Override
    public Dialog createFutureRollDialog() {
        return alertState.createFutureRollDialog();
    }
}
