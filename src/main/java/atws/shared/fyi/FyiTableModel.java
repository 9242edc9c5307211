/*
 * Holds the FYI rows shown in the list and keeps them in step with the FYI engine. While attached,
 * its private TableFyiListener receives engine callbacks, looks up type configurations and posts
 * its row changes. Rows stay sorted newest first. A single load-more row, present only while the
 * engine has more, is kept last: each update removes it, changes the rows and adds it back. The
 * model also keeps the id of the FYI to open and its expand state, taken from Control's login
 * token or from the newest undismissed notification.
 */
package atws.shared.fyi;

import atws.shared.R;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;
import app.fyi.config.ConfigurationsListener;
import app.fyi.config.FyiConfiguration;
import app.fyi.model.ConfigType;
import app.fyi.lib.model.Disclaimers;
import app.fyi.lib.model.NotificationData;
import app.fyi.lib.model.TypeCallback;
import app.control.Control;
import app.core.AppLog;
import fyi.FyiEngine;
import fyi.FyiListener;
import fyi.FyiNotification;

import java.util.Date;
import java.util.List;

public class FyiTableModel extends PausableTableModel {

    /**
     * Id of the FYI to show open; onNotifications compares notification ids against it.
     */
    String expandedFyiId;
    private FyiItem.FyiExpandState expandState = FyiItem.FyiExpandState.CLOSED;
    /**
     * One item reused as the load-more row; only its view type changes.
     */
    private final FyiItem loadMoreRow = new FyiItem();
    private String subtitle;
    private final FyiListener subscriptionListener = new TableFyiListener();

    public FyiTableModel(BindableTableAdapter adapter) {
        super(adapter);
    }

    public String getExpandedFyiId() {
        return expandedFyiId;
    }

    public FyiItem.FyiExpandState getExpandState() {
        return expandState;
    }

    public void setExpandedFyiId(String id) {
        expandedFyiId = id;
    }

    public void setExpandState(FyiItem.FyiExpandState state) {
        expandState = state;
    }

    static FyiEngine getSubscriptionService() {
        return Providers.getAppFacade().getFyiEngine();
    }

    /**
     * Drives the subtitle through setExpandState(ExpandState). It is separate from the
     * FyiItem.FyiExpandState held in expandState.
     */
    public enum ExpandState {
        LOADING, NO_NOTIFICATIONS
    }

    public FyiTableModel() {
        this(null);
    }

    /**
     * Walks back from the last row while the new date is not before the row's date, then inserts
     * after the stop point. Rows stay newest first, and a new item goes ahead of rows with an
     * equal date. Example: rows dated 3, 2, 1 and a new date of 2 stop at the row dated 3 (i = 0),
     * so the item lands at index 1, giving 3, 2(new), 2, 1. With no rows, i ends at -1 and the
     * item goes first.
     */
    private void insertSorted(FyiItem item) {
        // insert by date sorted way
        Date date = item.getDate();
        int i = getRows().size() - 1;
        while (i >= 0 && !date.before(((FyiItem) getRows().get(i)).getDate())) {
            i--;
        }
        getRows().add(i + 1, item);
    }

    /**
     * Added only while the engine reports more to load. The label is reset to LOAD_MORE, so a
     * LOADING label from an earlier request is cleared.
     */
    final void addLoadMoreRow() {
        if (getSubscriptionService().hasMore()) {
            loadMoreRow.viewType = R.string.LOAD_MORE;
            getRows().add(loadMoreRow);
        }
    }

    /**
     * Only the last row is checked, so this relies on the load-more row always being added last.
     */
    final void removeLoadMoreRow() {
        int index = getRows().size() - 1;
        if (index >= 0 && ((FyiItem) getRows().getRow(index)).isLoadMore()) {
            getRows().removeElementAt(index);
        }
    }

    /**
     * Starts the rows over: only the load-more row stays, and the notifications fill the rows again.
     */
    public void refreshRows() {
        getRows().removeAllElements();
        addLoadMoreRow();
        notifyRowsChanged();
    }

    @Override
    public void onAttach() {
        // The row reset is posted, while the listener is added and loading starts at once.
        post(new Runnable() {
            @Override
            public void run() {
                refreshRows();
            }
        });
        getSubscriptionService().addFetchListener(subscriptionListener);
        getSubscriptionService().loadMore();
    }

    @Override
    public void onDetach() {
        // Stops engine callbacks first, then posts the reset of the rows.
        getSubscriptionService().removeListener(subscriptionListener);
        post(new Runnable() {
            @Override
            public void run() {
                refreshRows();
            }
        });
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The subtitle last set, or the default one until one is set.
     */
    @Override
    public String getSubtitle() {
        return subtitle != null ? subtitle : super.getSubtitle();
    }

    @Override
    public String getHeader() {
        return AppResources.getString(R.string.FYI_NO_NOTIFICATIONS);
    }

    /**
     * LOADING clears the subtitle so the default one shows again; NO_NOTIFICATIONS shows the
     * no-notifications text as subtitle. Either way, an attached listener is told the data was
     * reset.
     */
    public void setExpandState(ExpandState state) {
        switch (state) {
            case LOADING:
                setSubtitle(null);
                if (getListener() != null) {
                    getListener().onDataReset();
                }
                break;
            case NO_NOTIFICATIONS:
                setSubtitle(getHeader());
                if (getListener() != null) {
                    getListener().onDataReset();
                }
                break;
        }
    }

    /**
     * The view type is always stored, but the row is redrawn only while the engine has more to load and an
     * adapter is attached.
     */
    public void setLoadMoreViewType(int viewType) {
        loadMoreRow.viewType = viewType;
        TableHolder l = getListener();
        if (getSubscriptionService().hasMore() && l != null) {
            l.notifyRowChanged(loadMoreRow);
        }
    }

    /**
     * Receives engine updates. Each callback that changes rows posts its work, taking the
     * load-more row off before editing and adding it back afterwards.
     */
    private class TableFyiListener implements FyiListener {

        @Override
        public void onCount(int count) { /* Do nothing, calls Count API */
        }

        @Override
        public void onNotifications(final List<NotificationData> notifications) {
            // A null or empty list only switches the subtitle to the no-notifications text; rows
            // already shown are kept.
            if (notifications == null || notifications.isEmpty()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setExpandState(ExpandState.NO_NOTIFICATIONS);
                        notifyRowsChanged();
                    }
                });
                return;
            }

            getSubscriptionService().listConfigurations(new ConfigurationsListener() {
                @Override
                public void onCount(int unreadCount) { /* Do nothing to count API */
                }

                @Override
                public void onConfigurations(final int count, final List<FyiConfiguration> configurations) {
                    // Control's login token names an FYI to open; it is used once and then
                    // cleared. Without it, a ready list logic picks the newest undismissed
                    // notification and then stops expanding the latest unread.
                    String id = Control.getInstance().getLoginToken();

                    if (id != null) { // clear setting since we open only one FYI at a time
                        Control.getInstance().setLoginToken(null);
                    } else if (getListener() != null) {

                        FyiListLogic2 listener2 = (FyiListLogic2) getListener();
                        if (listener2.isReady()) {
                            id = findLatestId(notifications);
                            listener2.setExpandLatestUnread(false);
                        }
                    }

                    // When no id is found, an expand state left OPENED from before still applies
                    // to the earlier expandedFyiId.
                    if (id != null) {
                        setExpandedFyiId(id);
                        setExpandState(FyiItem.FyiExpandState.OPENED);
                    }

                    if (getExpandState().isOpened()) {
                        // Searches from the end for the expanded notification; only that one can
                        // hold up the update.
                        int i = notifications.size() - 1;
                        while (i >= 0) {
                            NotificationData temp = notifications.get(i);
                            if (temp.getId().equals(expandedFyiId)) {
                                final ConfigType type = temp.getType();
                                FyiConfiguration config = FyiEngine.findByType(configurations, type.getTypeName());

                                // When its type is not NULL and has a configuration with mta
                                // false, the disclaimer text is fetched first, and the rows are
                                // built in the callback with the text attached at index. The early
                                // return keeps the rows from being built twice.
                                if (type != ConfigType.NULL && config != null && !config.getMta()) {
                                    final int index = i;
                                    getSubscriptionService().requestType(type, new TypeCallback() {
                                        public void onCount(int unreadCount) { /* Do nothing to count API */
                                        }

                                        @Override
                                        public void onError(String errMsg) {
                                            AppLog.logAlert(errMsg);
                                        }

                                        @Override
                                        public void onDisclaimers(Disclaimers disclaimer) {
                                            updateRows(configurations, notifications, index, FyiEngine.getDisclaimer(disclaimer, type));
                                        }
                                    });
                                    return;
                                }
                                // Found, but no fetch is needed: stop searching and build the rows
                                // plainly.
                                break;
                            }
                            i--;
                        }
                    }
                    updateRows(configurations, notifications);
                }

                // Picks the undismissed notification with the latest publish date; on equal dates
                // the first in the list wins, because after is strict. Returns null when every
                // notification is dismissed.
                private String findLatestId(List<NotificationData> notifications) {
                    String result;
                    if (notifications.isEmpty()) {
                        result = null;
                    } else {
                        NotificationData lastNav = null;
                        for (NotificationData data : notifications) {
                            if (!data.isDismissed() && (lastNav == null || data.getPublishDate().after(lastNav.getPublishDate()))) {
                                lastNav = data;
                            }
                        }
                        result = lastNav != null ? lastNav.getId() : null;
                    }
                    return result;
                }

                @Override
                public void onError(String errMsg) {
                    AppLog.logAlert(errMsg);
                }
            });
        }

        private void updateRows(List<FyiConfiguration> configurations, final List<NotificationData> notifications) {
            updateRows(configurations, notifications, -1, null);
        }

        /**
         * index and disclaimer go together: the disclaimer is set only on the notification at
         * index, and -1 with null adds none. Notifications already in the rows are skipped, so
         * repeated deliveries add no duplicate rows.
         */
        private void updateRows(final List<FyiConfiguration> configurations, final List<NotificationData> notifications, final int index, final String disclaimer) {
            post(new Runnable() {
                @Override
                public void run() {
                    removeLoadMoreRow();
                    for (int i = 0; i < notifications.size(); i++) {
                        NotificationData n = notifications.get(i);
                        if (!containsNotification(n)) {
                            if (disclaimer == null || i != index) {
                                addNotification(n, false, configurations, null);
                            } else {
                                addNotification(n, false, configurations, disclaimer);
                            }
                        }
                    }

                    // The list logic's pending skips are cleared once the new rows are in.
                    TableHolder l = getListener();
                    if (l instanceof FyiListLogic2) {
                        ((FyiListLogic2) l).resetPendingSkips();
                    }
                    addLoadMoreRow();
                    notifyRowsChanged();
                }
            });
        }

        /**
         * Without a configuration, the item counts as enabled and read (mta) and cannot be
         * disabled. With one, enabled comes from the configuration only when the type can be
         * disabled; for example, canDisable false with enabled false still gives an enabled item.
         * Both callers pass notify false and notify once after all rows are added.
         */
        private void addNotification(NotificationData n, boolean notify, List<FyiConfiguration> configurations, String disclaimer) {
            FyiConfiguration config = FyiEngine.findByType(configurations, n.getType().getTypeName());

            boolean isEnabled;
            boolean isMta;
            boolean isDisabled;
            boolean hasConfig = config != null;

            isDisabled = hasConfig ? config.getCanDisable() : false;
            isEnabled = isDisabled ? config.getEnabled() : true;
            isMta = hasConfig ? config.getMta() : true;

            FyiItem item = new FyiItem(new FyiNotification(n, isEnabled, isMta, isDisabled), hasConfig);
            if (disclaimer != null) {
                item.getData().setDetails(disclaimer);
            }
            insertSorted(item);
            if (notify) notifyRowsChanged();
        }

        /**
         * Scans every row using AppLog.isEqual, so adding m notifications to n rows takes about n
         * times m comparisons.
         */
        private boolean containsNotification(NotificationData n) {
            for (FyiItem data : (Iterable<FyiItem>) getRows()) {
                if (AppLog.isEqual(data.getData().getNotification(), n)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onNotificationUpdated(final NotificationData n, final List<FyiConfiguration> configurations) {
            post(new Runnable() {
                @Override
                public void run() {
                    removeLoadMoreRow();
                    for (FyiItem data : (Iterable<FyiItem>) getRows()) {
                        NotificationData node = data.getData().getNotification();
                        ConfigType type = node.getType();
                        if (type.equals(n.getType())) {
                            boolean filter = isEnabledFor(type, configurations);
                            if (node.equals(n)) {
                                data.matchesFilter(n, filter);
                            }
                        }
                    }
                    addLoadMoreRow();
                    notifyRowsChanged();
                }
            });
        }

        /**
         * A type with no configuration counts as disabled.
         */
        private boolean isEnabledFor(ConfigType type, List<FyiConfiguration> configurations) {
            for (FyiConfiguration config : configurations) {
                if (config.getType().equals(type)) {
                    return config.getEnabled();
                }
            }
            return false;
        }

        /**
         * Only drops the load-more row; it returns with the next update that calls addLoadMoreRow.
         */
        @Override
        public void onReset() {
            post(new Runnable() {
                @Override
                public void run() {
                    removeLoadMoreRow();
                    notifyRowsChanged();
                }
            });
        }

        @Override
        public void onSaved(final List<FyiConfiguration> configurations) {
            post(new Runnable() {
                @Override
                public void run() {
                    removeLoadMoreRow();
                    for (FyiItem i : (Iterable<FyiItem>) getRows()) {
                        ConfigType type = i.getData().getType();
                        for (FyiConfiguration config : configurations) {
                            if (AppLog.isEqual(type, config.getType())) {
                                i.getData().setRead(config.getEnabled());
                                break;
                            }
                        }
                    }
                    addLoadMoreRow();
                    notifyRowsChanged();
                }
            });
        }
    }
}
