/*
 * Binder that owns a ConditionModel and exposes its price rules, percent, price, symbol key and
 * contract id to the condition edit screen. The constructor registers the binder with
 * SubscriptionManager, creates the model with the view and subscribes it at once. For that reason,
 * the lifecycle hooks below are empty. Contract selection, percent updates and messages are
 * forwarded to the model. setActivity rebinds the model when a new screen instance reuses this
 * binder.
 */
package atws.activity.alerts;

import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertView;
import atws.shared.activity.alert.ComboLegView;
import atws.shared.activity.alert.ConditionModel;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;

import app.control.PriceRule;

/**
 * Obtain display/model data from subscription
 */
public class ConditionEditSubscription extends ActivityStateBinder<ConditionEditActivity> implements ComboLegView {

    /**
     * One model per binder, created in the constructor and never replaced.
     */
    private final ConditionModel subscriptionLogic;

    @Override
    protected void onSubscribed() {/* Subscribe to ConditionModel in the constructor */ }

    @Override
    protected void onUnsubscribe() { }

    /**
     * Valid means the model reports its price rules as applied. The activity fills the price row
     * only in that case.
     */
    public boolean isValid() {
        return subscriptionLogic.isPriceRulesApplied();
    }

    public PriceRule getPriceRules() {
        return subscriptionLogic.getOrderRules();
    }

    public int getPercent() {
        return subscriptionLogic.getPercentValue();
    }

    @Override
    public String getSymbol() {
        // The symbol shown for combo legs is the model's key.
        return subscriptionLogic.getKey();
    }

    public double getPrice() {
        return subscriptionLogic.getPriceValue();
    }

    @Override
    public String getContractId() {
        return subscriptionLogic.getContractId();
    }

    public ConditionEditSubscription(BaseSubscription.SubscriptionKey subscriptionKey, AlertView activity) {
        super(subscriptionKey);
        // Registration comes before the model is created, so the model field is still null at that
        // point.
        SubscriptionManager.addSubscription(this);
        subscriptionLogic = new ConditionModel(this, activity);
        // Subscribing at construction means model data starts flowing as soon as the activity
        // creates this binder.
        subscriptionLogic.subscribe();
    }

    public double getPriceFor(double price) {
        return subscriptionLogic.getPriceFor(price);
    }

    @Override
    public void setPercentValue(int percent) {
        subscriptionLogic.setPercentValue(percent);
    }

    @Override
    public void startWith(final String conidexch, final String secType, final String underConid) {
        subscriptionLogic.startWith(conidexch, secType, underConid);
    }

    @Override
    public void applyResult(ContractSelectedParcelable parcelable) {
        subscriptionLogic.applyResult(parcelable);
    }

    @Override
    public void sendMessage(final String message) {
        subscriptionLogic.sendMessage(message);
    }

    /**
     * Called when the activity reuses an existing binder, so model callbacks go to the current
     * view.
     */
    public void setActivity(AlertView activity) {
        subscriptionLogic.setActivity(activity);
    }
}
