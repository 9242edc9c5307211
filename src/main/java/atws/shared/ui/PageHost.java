package atws.shared.ui;

import android.app.Activity;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuoteTableAdapter;

/**
 * Host contract for a {@link PageSwiper}-driven adapter: resolves page indexes
 * and creates {@link QuoteTableAdapter}s and {@link PageSwiper.PageHolder}s.
 *
 * @param <T> the {@link QuoteTableAdapter} subtype this host produces.
 */
public interface PageHost<T extends QuoteTableAdapter> {
    /** Resolves {@code pageIndex} to a concrete position. */
    int resolveIndex(PageSwiper.PageIndex pageIndex);

    /**
     * Creates a new {@link QuoteTableAdapter} for {@code page}.
     */
    T createQuotesAdapter(QuotePage page, boolean multiHost);

    /** Creates a page holder for the given adapter. */
    PageSwiper.PageHolder<T> createPageViewHolder(T adapter);

    /** Activity context the hosting screen lives in. */
    Activity activity();

    /** Returns the host's {@link QuotesPageTracker}. */
    QuotesPageTracker pageTracker();
}
