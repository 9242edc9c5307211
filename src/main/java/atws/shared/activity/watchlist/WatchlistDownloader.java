/*
 * Routes cloud storage download callbacks to whichever WatchlistView is attached, so progress and
 * results survive the screen being recreated. Each callback is wrapped in a ViewAction and posted
 * to the view's UI thread. When no usable view is attached, or the operation is cancelled, the
 * action is parked in pendingAction and attachView replays it. Only the most recent parked action
 * is kept.
 */
package atws.shared.activity.watchlist;

import app.cloud.s3.CloudStorage;

import app.core.AppLog;

public class WatchlistDownloader extends CloudStorage.StorageOperation {

    /**
     * A single shared instance, so a download outlives any one view.
     */
    private static WatchlistDownloader INSTANCE = new WatchlistDownloader();
    private WatchlistView view;
    private volatile ViewAction pendingAction;

    public static WatchlistDownloader getInstance() {
        return INSTANCE;
    }

    private WatchlistDownloader() {
    }

    @Override
    public final void onProgress(final int progress) {
        runAction(new ViewAction() {
            @Override
            public void apply(WatchlistView view) {
                view.setDownloadProgress(progress);
            }
        });
    }

    @Override
    public final void onError(String message) {
        runAction(new ViewAction() {
            @Override
            public void apply(WatchlistView view) {
                view.dismissDownloadProgressDialog(true);
            }
        });
        AppLog.logAlert("Watchlist download failed: " + message);
    }

    @Override
    protected void onComplete() {
        runAction(new ViewAction() {
            @Override
            public void apply(WatchlistView view) {
                view.dismissDownloadProgressDialog(false);
                // Completion without a chunk is treated as the remote file not being found.
                view.showNotFoundInfo();
            }
        });
        AppLog.info("Remote watchlist file not found");
    }

    @Override
    protected final void onChunk(final byte[] data) {
        runAction(new ViewAction() {
            @Override
            public void apply(WatchlistView view) {
                try {
                    view.setDownloadProgress(getProgress() + 5);
                    view.dismissDownloadProgressDialog(false);
                    // Cancellation is checked again on the UI thread, since it may happen after
                    // the action was posted.
                    if (!isCancelled()) {
                        view.handleRebuildWatchlists(QuotesPageManager.fromBytes(data), false);
                    }
                } catch (Exception e) {
                    view.dismissDownloadProgressDialog(true);
                    AppLog.logError("Storage activity failed: ", e);
                }
            }
        });
        AppLog.info("Watchlist download completed");
    }

    private void runAction(ViewAction val) {
        WatchlistView view = this.view;
        // A finishing view is treated like no view, so the action waits for the next attach.
        if (view == null || view.isFinishing() || isCancelled()) {
            synchronized (this) {
                pendingAction = val;
            }
        } else {
            view.runOnUiThread(val);
        }
        // A cancelled operation drops whatever was just parked, so attachView finds nothing to
        // replay.
        if (isCancelled()) {
            pendingAction = null;
        }
    }

    public void attachView(WatchlistView view) {
        this.view = view;
        if (view != null) {
            ViewAction a;
            synchronized (this) {
                a = pendingAction;
                pendingAction = null;
            }
            // Replays on the calling thread rather than through runOnUiThread.
            if (a != null && !isCancelled()) {
                a.run();
            }
        }
    }

    public abstract class ViewAction implements Runnable {

        public final void run() {
            WatchlistView view = WatchlistDownloader.this.view;
            if (view != null) {
                apply(view);
            } else {
                // Posting through runOnUiThread leaves time for the view to detach; in that case
                // the action parks itself for the next attach.
                pendingAction = this;
            }
        }

        public abstract void apply(WatchlistView view);
    }
}
