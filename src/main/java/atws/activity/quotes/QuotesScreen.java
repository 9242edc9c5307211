package atws.activity.quotes;

import atws.shared.watchlist.WatchlistLibrary;

/**
 * Operations that quotes screens expose to their subscriptions.
 */
public interface QuotesScreen {

    void refreshIfNeeded();

    void hideProgressBar();

    void showProgressBar();

    void openWatchlistLibrary(WatchlistLibrary.WatchlistSource source);
}
