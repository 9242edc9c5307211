/*
 * One watchlist subscription entry as read by the request builders; the defaults take the id from
 * the symbol, the page type from the kind, and emptiness as the negation of isValid.
 */
package app.request;

import atws.shared.activity.quotes.PageType;

import data.summary.SummaryItem;

import java.util.List;

public interface SubscriptionItem {
    String getSymbol();

    PageType getKind();

    String getParams();

    String getField();

    String getConid();

    List<SummaryItem> getRows();

    boolean isValid();

    default String getId() {
        return getSymbol();
    }

    default PageType getPageType() {
        return getKind();
    }

    default boolean isEmpty() {
        return !isValid();
    }
}
