/*
 * Contract a screen implements to receive download results and sync list events: UI-thread
 * posting, download progress and dialogs, rebuilding watchlists, and the watchlist limit check.
 */
package atws.shared.activity.watchlist;

import android.app.Activity;

import atws.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

public interface WatchlistView {
    void runOnUiThread(Runnable runnable);

    boolean isFinishing();

    void setDownloadProgress(int progress);

    void handleRebuildWatchlists(Vector<QuotePagePersistentItem> watchlists, boolean truncate);

    void dismissDownloadProgressDialog(boolean withError);

    void showNotFoundInfo();

    void checkMergeStartButtonEnabled();

    boolean numWatchlistsExceeded();

    Activity getActivity();
}
