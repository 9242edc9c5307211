/*
 * Drives an FYI table model from the subscription lifecycle. On subscribe it shows a loading state
 * and asks the alert service's server config for the configuration list. It attaches the model
 * only if the answer arrives while still subscribed and not logged out. Unsubscribing detaches the
 * model. Attaching a host binds its table and sets the no-notifications state, and unbinding
 * unbinds the table.
 */
package atws.activity.fyi;

import app.fyi.config.ConfigurationsListener;
import app.fyi.config.FyiConfiguration;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.app.ClientManager;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AutoLogoutManager;
import atws.shared.fyi.FyiActivityBase;
import atws.shared.fyi.FyiTableModel;
import atws.ui.table.TableListFragment;

import java.util.List;

/**
 * Subscription gets Fyi notifications and provides them to UI
 * via table model.
 */
public class FyiSubscription<T extends NotificationActivity>
        extends FyiActivityBase<T> {
    private final FyiTableModel model = new FyiTableModel();

    /**
     * Constructor.
     *
     * @param key - subscription key.
     */
    protected FyiSubscription(final BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(FyiSubscription.this);
    }

    @Override
    protected void onSubscribed() {
        SubscriptionManager.addSubscription(this);
        // The loading state is set and redrawn before the asynchronous request, so the table shows
        // it until a reply arrives.
        model.setExpandState(FyiTableModel.ExpandState.LOADING);
        model.refreshRows();

        ClientManager.initAlertService().getServerConfig().listConfigurations(new ConfigurationsListener() {
            @Override
            public void onError(String reason) {
                // Errors are only logged, and the model is not attached on this path.
                AppLog.logAlert(reason);
            }

            @Override
            public void onConfigurations(int status, List<FyiConfiguration> configurations) {
                // The reply can come after unsubscribe or logout. The model is then left
                // unattached, so a detached model is not reattached by a late answer.
                if (isSubscribed() && !AutoLogoutManager.isLoggedOut()) {
                    model.onAttach();
                    AppLog.logWithFlag("FyiSubscription subscribed", true);
                } else {
                    AppLog.logWithFlag("FyiSubscription subscribe cancelled", true);
                }
            }

            @Override
            public void onProgress(int status) {
            }
        });
    }

    @Override
    protected void onUnsubscribe() {
        model.onDetach();
        AppLog.logWithFlag("FyiSubscription unsubscribed", true);
    }

    @Override
    protected void onAttachBase(final ActivityHost fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).bindTable();
        }
        // Runs for any host type, even one that is not a TableListFragment.
        model.setExpandState(FyiTableModel.ExpandState.NO_NOTIFICATIONS);
    }

    @Override
    protected void onUnbindBaseHook(final ActivityHost fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).unbindTable();
        }
    }

    @Override
    public FyiTableModel getTableModel() {
        return model;
    }
}
