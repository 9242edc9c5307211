/*
 * Shared activity-side handling of FYI disclaimers. Each public method finds an FyiItem through
 * the FyiListLogic2 held as listener by the subclass's table model, then asks the FYI engine for
 * type data or configurations. Depending on the reply, it hands the event to the list logic,
 * updates the row in place, or starts a DisclaimerTask or ExtendedHtmlTask to fetch missing text.
 * Engine replies arrive through callbacks, so each step runs only after the previous request
 * answers, and every error callback here only logs an alert.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.connection.Providers;
import app.fyi.lib.base.FyiResponseCallback;
import app.fyi.config.ConfigurationsListener;
import app.fyi.config.FyiConfiguration;
import app.fyi.model.ConfigType;
import app.core.AppLog;

import java.util.List;

public abstract class FyiActivityBase<T extends Activity> extends ActivityStateBinder<T> {

    protected FyiActivityBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Supplies the model whose listener is the FyiListLogic2 that the other methods use to look up
     * items and redraw rows.
     */
    protected abstract FyiTableModel getTableModel();

    /**
     * Takes two engine round trips: the type request must answer with a version before
     * configurations are listed, and only then is the item's type flagged as read (mta) and the
     * row redrawn. If the subscription is no longer active by then, nothing changes in the UI.
     */
    public void markDisclaimerRead(final FyiItem item) {
        Providers.getAppFacade().getFyiEngine().requestTypeCallback(item.getData().getType(),
                new FyiResponseCallback() {

                    @Override
                    public void onVersion(int version) {
                        Providers.getAppFacade().getFyiEngine().listConfigurations(new ConfigurationsListener() {
                            @Override
                            public void onCount(int unreadCount) { /* Do nothing to count API */
                            }

                            @Override
                            public void onConfigurations(int count, List<FyiConfiguration> configurations) {
                                if (isSubscribed()) {
                                    ConfigType configType = item.getData().getType();
                                    // Only the first configuration with the item's type is
                                    // flagged.
                                    for (FyiConfiguration config : configurations) {
                                        if (configType.equals(config.getType())) {
                                            config.setMta(true);
                                            break;
                                        }
                                    }

                                    item.getData().setExpanded(true);
                                    item.getData().markDismissed();
                                    Providers.getAppFacade().getFyiEngine().markSeen(item.getSymbol());

                                    // The row is redrawn by its index in the list logic, so a
                                    // listener of any other type gets no row refresh.
                                    if (getTableModel().getListener() instanceof FyiListLogic2) {
                                        int index = ((FyiListLogic2) getTableModel().getListener()).indexOfFyi(item.getData().getId());
                                        getTableModel().notifyRowChanged(index);
                                    }

                                } else {
                                    AppLog.info("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                                }
                            }

                            @Override
                            public void onError(String errMsg) {
                                AppLog.logAlert(errMsg);
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        AppLog.logAlert(errMsg);
                    }
                });
    }

    /**
     * Opens the row straight away when it is already open, when its type's disclaimer has been
     * read, or when its details text is present; otherwise a DisclaimerTask fetches the disclaimer
     * first. Returns without action when there is no listener or no item for the id.
     */
    public void showDisclaimer(final FyiListLogic2.ListEvent event, final String id) {
        final FyiListLogic2 listLogic = ((FyiListLogic2) getTableModel().getListener());
        if (listLogic == null) return;
        final FyiItem item = listLogic.layoutKey(id);
        if (item == null) return;

        Providers.getAppFacade().getFyiEngine().listConfigurations(new ConfigurationsListener() {
            @Override
            public void onCount(int unreadCount) { /* Do nothing to count API */
            }

            @Override
            public void onConfigurations(int count, List<FyiConfiguration> configurations) {
                // Stays true when no configuration matches the item's type, so such items open
                // without a disclaimer fetch.
                boolean isDisclaimerRead = true;
                for (FyiConfiguration config : configurations) {
                    if (item.getData().getType().equals(config.getType())) {
                        isDisclaimerRead = config.getMta();
                        item.getData().setExpanded(isDisclaimerRead);
                        break;
                    }
                }

                if (item.getExpandState().isOpened() || isDisclaimerRead || AppLog.isNotEmptyText(item.getData().getDetails())) {
                    listLogic.handleEvent(event, id);
                } else {
                    // The task starts only while getCurrentState() returns null; otherwise the
                    // request is dropped without handling the event.
                    if (getCurrentState() == null) {
                        new DisclaimerTask(event, id, FyiActivityBase.this).start();
                    }
                }
            }

            @Override
            public void onError(String errMsg) {
                AppLog.logAlert(errMsg);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void showExtendedHtml(String id) {
        final FyiListLogic2 listLogic = ((FyiListLogic2) getTableModel().getListener());
        if (listLogic == null) return;
        final FyiItem item = listLogic.layoutKey(id);
        if (item == null) return;

        // An empty title starts a task to fetch the text. Otherwise the title goes to the
        // activity's dialog 99 under the key extended_html, and nothing is shown when there is no
        // activity.
        if (AppLog.isEmptyText(item.getData().getTitle())) {
            new ExtendedHtmlTask(id, this).start();
        } else {
            Bundle data = new Bundle();
            data.putString("extended_html", item.getData().getTitle());

            T fragment = getActivity();
            if (fragment != null) {
                fragment.showDialog(99, data);
            }
        }
    }

    /**
     * Records the user's choice on the item. Accepting an item whose details are still empty
     * fetches the disclaimer first; every other case hands USER_REQUESTED_DISCLAIMER straight to
     * the list logic.
     */
    public void setDisclaimerAccepted(String id, boolean accepted) {
        FyiListLogic2 listLogic = ((FyiListLogic2) getTableModel().getListener());
        if (listLogic == null) return;

        FyiItem item = listLogic.layoutKey(id);
        if (item == null) return;

        item.setAccepted(accepted);
        if (accepted && AppLog.isEmptyText(item.getData().getDetails())) {
            new DisclaimerTask(FyiListLogic2.ListEvent.USER_REQUESTED_DISCLAIMER, id, this).start();
        } else {
            listLogic.handleEvent(FyiListLogic2.ListEvent.USER_REQUESTED_DISCLAIMER, id);
        }
    }

}
