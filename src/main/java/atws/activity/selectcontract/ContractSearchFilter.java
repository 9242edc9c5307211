/*
 * Works out whether a selection tab has something to offer for a search query, and reports the
 * answer through the callback given at construction. The answer is delivered synchronously, and
 * each path calls onResult exactly once and then returns. Only the watchlist tab looks at data: it
 * scans the rows of every watchlist page for a case-insensitive prefix match. The portfolio,
 * order, trade, calendar and combined tabs always succeed, and any other tab fails.
 */
package atws.activity.selectcontract;

import app.core.AppLog;
import app.core.ChangeTrackingList;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

import data.quote.Quote;

public class ContractSearchFilter {
    public enum SelectTab {
        WATCHLIST,
        PORTFOLIO,
        PARTITIONED_PORTFOLIO,
        ORDERS,
        CALENDAR,
        TRADES,
        ORDERS_AND_TRADES
    }

    private final ResultCallback callback;

    public interface ResultCallback {
        void onResult(boolean success);
    }

    public ContractSearchFilter(ResultCallback callback) {
        this.callback = callback;
    }

    public void resolveTab(SelectTab tab, String query) {
        switch (tab) {
            case WATCHLIST:
                // Trimming first means a query made only of spaces counts as empty and fails at
                // once, without scanning any page.
                String trimmed = query.trim();
                if (trimmed.length() == 0) {
                    callback.onResult(false);
                    return;
                }
                // Both the query and each row field are upper-cased, which makes the prefix test
                // case-insensitive; e.g. the query " ab " becomes "AB" and matches a symbol "abc"
                // upper-cased to "ABC".
                String upper = trimmed.toUpperCase();
                // Matches if any watchlist row starts with the query by display name, symbol or description
                for (QuotePage page : new QuotesPageTracker().getPages()) {
                    ChangeTrackingList<Quote> rows = page.getRows();
                    for (int i = 0; i < rows.size(); i++) {
                        Quote row = rows.get(i);
                        // The display name is tested only when it is not blank, while symbol and
                        // description go through nullToEmpty. Each later field is checked only if
                        // the earlier ones missed.
                        boolean match = AppLog.isNotBlank((CharSequence) row.getDisplayName()) && row.getDisplayName().toUpperCase().startsWith(upper);
                        if (!match) {
                            match = AppLog.nullToEmpty(row.getSymbol()).toUpperCase().startsWith(upper);
                        }
                        if (!match) {
                            match = AppLog.nullToEmpty(row.getDescription()).toUpperCase().startsWith(upper);
                        }
                        if (match) {
                            // The first matching row ends the whole scan, so the callback fires
                            // once and the remaining pages are never read.
                            callback.onResult(true);
                            return;
                        }
                    }
                }
                // Reached only when no row on any page matched, which includes the case of no
                // pages or no rows at all.
                callback.onResult(false);
                return;
            case PORTFOLIO:
            case PARTITIONED_PORTFOLIO:
            case ORDERS:
            case TRADES:
            case ORDERS_AND_TRADES:
            case CALENDAR:
                // These tabs report success without looking at the query.
                callback.onResult(true);
                return;
            default:
                callback.onResult(false);
        }
    }
}
