/*
 * Operations a quotes screen offers for refreshing, progress display and opening the watchlist
 * library.
 */
package atws.activity.quotes;

import atws.shared.scanner.WatchlistToCcpStorageMgr;

public interface QuotesScreen {

    void refreshIfNeeded();

    void hideProgressBar();

    void showProgressBar();

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.WatchlistSource source);
}
