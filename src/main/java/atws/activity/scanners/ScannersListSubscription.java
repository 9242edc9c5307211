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

    private ActivityStateBinder<ScannersListActivity>.MessageState retryHelper = new MessageState();
    private ActivityStateBinder<ScannersListActivity>.DefaultProgressState dataHelper = new DefaultProgressState();

    protected void destroy(ScannersListActivity activity) {
        super.destroy(activity);
        // Destroying the binding also stops the scanner data.
        logic.unsubscribe();
    }

    protected void bind(ScannersListActivity activity) {
        activity.bindTable();
        // When an activity binds again, the table is refreshed so that it shows data that arrived
        // while it was unbound.
        logic.getTable().refresh();
    }

    protected void unbind(ScannersListActivity activity) {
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
    public void onFailed(String messageRows) {
        AppLog.logAlert("Failed to receive scanners!" + messageRows);
        // The failure text is shown through the message state. finishIfNeeded decides whether the
        // screen closes.
        retryHelper.showMessage(messageRows, finishIfNeeded);
    }

    @Override
    public void onLoadingStarted() {
        dataHelper.showProgress();
    }

    @Override
    public void onLoadingFinished() {
        // Hiding the progress and scheduling the check run on the worker thread, not on the
        // caller's thread.
        WorkerThread.getInstance().submit(refreshRunnable);
    }

    @Override
    protected void onSubscribe() {
        logic.subscribe();
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("Scanners list subscribed", true);
        // The cache listener is added and removed only when loadRecords() is true, so both calls
        // must see the same value for the pair to match.
        if (ScannerManager.loadRecords()) ScannerCache.getInstance().setListener(this);
    }

    @Override
    protected void onUnsubscribe() {
        logic.unsubscribe();
        AppLog.logWithFlag("Scanners list unsubscribed", true);
        if (ScannerManager.loadRecords()) ScannerCache.getInstance().removeListener(this);
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            dataHelper.hideProgress();
            scheduleCheck();
        }
    };

    @Override
    public void onStarted() {
        logic.getTable().refresh();
    }

    @Override
    public void onStopped() {
        // A stop is logged as a failure, but the table is still refreshed so that it shows
        // whatever did load.
        AppLog.logAlert("Failed loading cloud scanners");
        logic.getTable().refresh();
    }
}
