/*
 * Lifecycle controller for a portfolio screen: it owns a table presenter and an
 * ExpandedRowSubscription delegate. It wires activity attach, detach and destroy to binding,
 * unbinding and detaching the table. Subscribing attaches the presenter, cancels the pending
 * finish state and logs under the subclass's log name. Unsubscribing detaches the presenter and
 * cancels the finish state too.
 */
package atws.activity.portfolio;

import android.app.Activity;

import app.core.AppLog;

import ar.valsarex.ConnectionInfo;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;

import app.prompt.ContractSpec;

public abstract class PortfolioController<PA extends BasePortfolioActivity, PM extends PortfolioTablePresenter> extends DelegatingActivityHelper<PA, ContractSpec, ConnectionInfo> {
    /**
     * Progress-dialog state whose runnable finishes the current activity when one is attached;
     * cancelFinishHandler clears it.
     */
    private final ActivityStateBinder.ProgressDialogState finishHandler = new ActivityStateBinder.ProgressDialogState(true, new Runnable() {
        @Override
        public void run() {
            BasePortfolioActivity activity = (BasePortfolioActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    });

    private final PM model;

    @Override
    protected void onActivityDestroy(Activity activity) {
        // Each lifecycle callback casts to PA and routes through an overridable method, so
        // subclasses can extend binding while the base calls still happen.
        detachActivity((PA) activity);
    }

    @Override
    protected void onActivityDetached(Activity activity) {
        unbindTableActivity((PA) activity);
    }

    @Override
    protected void onActivityAttached(Activity activity) {
        bindTableActivity((PA) activity);
    }

    public PortfolioController(PM model, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.model = model;
        // Registers with SubscriptionManager under its subscription key as soon as it is built.
        SubscriptionManager.addSubscription(this);
    }

    public PM getModel() {
        return model;
    }

    public ActivityStateBinder<PA>.ProgressDialogState getFinishHandler() {
        return finishHandler;
    }

    public ExpandedRowSubscription getKeyedHolder() {
        // The cast holds because createDelegate builds an ExpandedRowSubscription.
        return (ExpandedRowSubscription) getDelegate();
    }

    @Override
    protected KeyParamSubscription<PA, ContractSpec, ConnectionInfo> createDelegate() {
        return new ExpandedRowSubscription<>(this);
    }

    protected abstract String getLogName();


    protected void bindTableActivity(PA activity) {
        // The activity binds its table before the base attach runs; unbinding likewise runs before
        // the base detach.
        activity.bindTable();
        super.onActivityAttached(activity);
    }

    protected void unbindTableActivity(PA activity) {
        activity.unbindTable();
        super.onActivityDetached(activity);
    }


    @Override
    protected void onSubscribed() {
        attachModelAndSubscribe();
    }

    private void attachModelAndSubscribe() {
        model.onAttach();
        SubscriptionManager.addSubscription(this);
        cancelFinishHandler();
        AppLog.logWithFlag(getLogName() + " subscribed", true);
        super.onSubscribed();
    }

    @Override
    protected void onUnsubscribe() {
        // The base unsubscribe runs first, then the presenter is detached.
        super.onUnsubscribe();
        model.onDetach();
        cancelFinishHandler();
        AppLog.logWithFlag(getLogName() + " unsubscribed", true);
    }

    protected void detachActivity(PA activity) {
        model.onDetach();
        super.onActivityDestroy(activity);
    }

    public void subscribeModel() {
        model.subscribe();
    }


    public void cancelFinishHandler() {
        clearState(finishHandler);
    }
}
