/*
 * Supplies the quote page holders and the quotes subscription controller.
 */
package atws.shared.activity.quotes;

import java.util.ArrayList;

public interface QuotesProvider {
    ArrayList<QuotePageHolder> getIQuotesAdapters();

    QuotesController quotesSubscription();
}
