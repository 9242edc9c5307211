/*
 * Exposes the quotes subscription state, its page tracker, the current quote rows and the
 * watchlist listener used as the subscription key.
 */
package atws.shared.activity.quotes;

import java.util.List;

import atws.shared.scanner.WatchlistToCcpStorageMgr;

public interface QuotesController {
    boolean isSubscribed();

    void setSubscribed2(boolean subscribed);

    QuotesPageTracker getSubscriptionRequest();

    List<QuotesTableRow> getQuoteRows();

    WatchlistToCcpStorageMgr.WatchlistListener getSubscriptionKey();
}
