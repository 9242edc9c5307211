/*
 * Holds the scanners list table across activity lifecycles and feeds it refreshes. Binding an
 * activity binds its table and refreshes it, and unregistering detaches the logic. Subscribing
 * attaches the logic and, when ScannerManager.loadRecords() is true, listens to ScannerCache,
 * whose load results refresh the table. Failure messages go to a message state that then runs
 * finishIfNeeded. unsubscribe shows progress, and reload hides it on the worker thread and
 * schedules a check.
 */
package atws.activity.scanners;

import app.core.AppLog;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.scanner.ScannerCache;
import atws.shared.activity.scanner.ScannerManager;
import atws.shared.activity.scanner.ScannerSubscription;
import atws.shared.activity.scanner.ScannerTable2;
import atws.shared.app.WorkerThread;

import alerts.ScannerLifecycleListener;

public class ScannersListSubscription extends ActivityStateBinder<ScannersListActivity> implements ScannerLifecycleListener, ScannerSubscription {

    private ScannerTable2 logic;

    /**
     * Two activity states from ActivityStateBinder: one shows messages, the other shows and hides
     * progress.
     */
    private ActivityStateBinder<ScannersListActivity>.MessageState retryHelper = new MessageState();
    private ActivityStateBinder<ScannersListActivity>.DefaultProgressState dataHelper = new DefaultProgressState();

    @Override
    protected void unregisterActivity(ScannersListActivity activity) {
        super.unregisterActivity(activity);
        logic.onDetach();
    }

    @Override
    protected void onBindActivity(ScannersListActivity activity) {
        activity.bindTable();
        logic.getListener().refresh();
    }

    @Override
    protected void onUnbindActivity(ScannersListActivity activity) {
        activity.unbindTable();
    }

    ScannersListSubscription(ScannerTable2 logic, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.logic = logic;
        SubscriptionManager.addSubscription(this);
    }

    @Override
    public ScannerTable2 getModel() {
        return logic;
    }

    @Override
    public void updateFilter(String messageRows) {
        AppLog.logAlert("Failed to receive scanners!" + messageRows);
        // The message is shown first, then finishIfNeeded runs.
        retryHelper.showMessageThen(messageRows, finishIfNeeded);
    }

    @Override
    public void unsubscribe() {
        dataHelper.showProgress();
    }

    @Override
    public void reload() {
        // The refresh runs on the shared WorkerThread rather than on the caller's thread.
        WorkerThread.getInstance().submit(refreshRunnable);
    }

    @Override
    protected void onSubscribed() {
        logic.onAttached();
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("Scanners list subscribed", true);
        // The ScannerCache listener is added and removed under the same loadRecords() check, so
        // they pair up as long as that result does not change between the two calls.
        if (ScannerManager.loadRecords()) ScannerCache.getInstance().setListener(this);
    }

    @Override
    protected void onUnsubscribe() {
        logic.onDetach();
        AppLog.logWithFlag("Scanners list unsubscribed", true);
        if (ScannerManager.loadRecords()) ScannerCache.getInstance().removeListener(this);
    }

    /**
     * Ends a reload: hides the progress that unsubscribe shows and schedules a check.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            dataHelper.hideProgress();
            scheduleCheck();
        }
    };

    @Override
    public void onLoaded() {
        logic.getListener().refresh();
    }

    @Override
    public void onLoadFailed() {
        // The failure is logged, but the table is still refreshed so that it shows whatever did
        // load.
        AppLog.logAlert("Failed loading cloud scanners");
        logic.getListener().refresh();
    }
}
