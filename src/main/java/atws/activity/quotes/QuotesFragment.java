/*
 * Hosts the main quotes screen, built on the shared quotes fragment. It adds a floating trade
 * launchpad button, its own adapter subclass, and handlers that reorder rows or copy them into
 * other watchlist pages. Creation records the fragment as the last active one, view creation wires
 * up the button, and the first resume initializes the pages of the page swiper. Each time a cell
 * is bound, the inner adapter picks which placeholder rows to show (loading, add, empty or copy).
 * It decides from the page's more-data flag, its filtered rows and the subscription's reload flag.
 * Row edits work on the current adapter's live page rows.
 */
package atws.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connection.util.BaseUtils;

import app.control.Control;
import app.core.AppLog;
import app.core.ChangeTrackingList;
import data.quote.Quote;

import atws.activity.base.BaseRootFragment;
import atws.activity.base.TradeLaunchpadActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.localization.AppResources;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subscription type comes from the base class; this class itself builds a plain
 * QuotesSubscription keyed by SubscriptionManager.quotesKey.
 */
public class QuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> implements QuotesScreen {

    /**
     * Bound to the looper of the thread that constructs the fragment, so posted runnables run on
     * it; used to defer the scroll nudge in restoreScrollState.
     */
    private final Handler m_handler = new Handler();
    /**
     * Set in onCreateViewGuarded and null before then; getTradeLaunchpadFAB and snackBarView both
     * return it.
     */
    private FloatingActionButton m_tradeLaunchpadFAB;

    public FloatingActionButton getTradeLaunchpadFAB() {
        return m_tradeLaunchpadFAB;
    }

    @Override
    protected void onCreateGuarded(Bundle savedState) {
        // Records this class as the last active root fragment before delegating creation.
        BaseRootFragment.saveLastActiveFragment(getClass());

        super.onCreateGuarded(savedState);
    }

    @Override
    protected View onCreateViewGuarded(final LayoutInflater inflater,
                                       final ViewGroup container, final Bundle savedInstanceState) {
        final View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);

        // The layout must contain quick_trade_button, since the listener is set on the result
        // without a null check.
        m_tradeLaunchpadFAB = (FloatingActionButton) v.findViewById(R.id.quick_trade_button);
        m_tradeLaunchpadFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a host implementing TradeLaunchpadActivity can open the launchpad; under
                // any other host the click does nothing.
                final FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).openTradeLaunchpad();
                }
            }
        });

        // The button is made visible only when auto-login is enabled; otherwise it keeps the
        // visibility the layout gives it.
        if (UiUtils.isAutoLoginEnabled()) {
            m_tradeLaunchpadFAB.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    protected void onResumeGuarded() {
        // A null swiper before the base resume marks the first resume, so pages are initialized
        // once, relying on the base resume to have created the swiper.
        final boolean isFirstRun = pageSwiper() == null;
        super.onResumeGuarded();
        if (isFirstRun) {
            pageSwiper().initPages();
        }
    }

    @Override
    protected void onSymbolsEdited(Intent returnData) {
        // Passing false clears the adapter's scrollAdjusted flag so the next restoreScrollState
        // may nudge the scroll again; the cast holds because createQuotesAdapter returns only
        // QuotesFragmentAdapter.
        super.onSymbolsEdited(returnData);
        ((QuotesFragmentAdapter) getCurrentAdapter()).subscribeData(false);
        restoreCurrentPage();
    }

    @Override
    protected QuotesSubscription createQuotesSubscription() {
        // A subscription already registered under quotesKey is reused; a new one is created only
        // when none is found.
        final QuotesSubscription subs = (QuotesSubscription) locateSubscription(SubscriptionManager.quotesKey);
        return subs != null ? subs : new QuotesSubscription(SubscriptionManager.quotesKey);
    }

    /**
     * Factory method for creating QuoteAdapter.
     */
    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean subscribed) {
        return new QuotesFragmentAdapter(page, subscribed);
    }

    @Override
    public void addOrRemoveFabPlaceHolder() {
        // Rebinding every cell makes onCellBound recompute the placeholder rows and their FAB
        // spacing; it does nothing when no page adapter exists yet.
        final QuotesAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for one quote page: logging around the base hooks, a one-time landscape scroll
     * nudge, and placeholder row visibility.
     */
    private class QuotesFragmentAdapter extends QuotesAdapter {

        /**
         * Keeps the landscape scroll nudge to at most one run until subscribeData(false) clears
         * it.
         */
        private boolean scrollAdjusted = false;
        private final QuotePage page;

        QuotesFragmentAdapter(QuotePage page, boolean subscribed) {
            super(QuotesFragment.this, page, subscribed, m_tableRowListener, m_quotesSubscription);
            this.page = page;
        }

        /**
         * Only stores the given value in scrollAdjusted; nothing is subscribed here.
         */
        void subscribeData(boolean scrollAdjusted) {
            this.scrollAdjusted = scrollAdjusted;
        }

        /**
         * This and the next three overrides log the page, and for some the sortingEnabled flag,
         * through QuotesTableRow.logError, then delegate unchanged.
         */
        @Override
        public void enableSorting() {
            QuotesTableRow.logError("OnResume->IntQuotesAdapter.setSubscribed:" + page);
            super.enableSorting();
        }

        @Override
        public void resumeQuotes() {
            QuotesTableRow.logError(String.format("IntQuotesAdapter.subscribe: %s (prev subscribed=%s)", page, sortingEnabled));
            super.resumeQuotes();
        }

        @Override
        protected void setRefreshing(boolean isRefresing) {
            QuotesTableRow.logError(String.format("IntQuotesAdapter.unsubscribeData: %s, prev subscribed=%s", page, sortingEnabled));
            super.setRefreshing(isRefresing);
        }

        @Override
        public void refresh() {
            QuotesTableRow.logError("IntQuotesAdapter.reloadCurrentPage:" + page);
            super.refresh();
        }

        @Override
        public void restoreScrollState(final RecyclerView recycler) {
            super.restoreScrollState(recycler);
            // Posted so it runs after the base restore finishes; by then the fragment may no
            // longer be resumed, which isResumed guards against.
            m_handler.post(new Runnable() {
                @Override
                public void run() {

                    if (isResumed()) {
                        // Only an empty page whose recycler has at least two children qualifies;
                        // the child at index 1 is taken as the placeholder row.
                        if (getQuotePage().getRows().isEmpty() && recycler.getChildCount() > 1) {
                            final View placeholderRow = recycler.getChildAt(1);

                            if (placeholderRow != null) {
                                // Only in landscape and only once, the current page's recycler is
                                // scrolled down by half its height, e.g. 200 px for a 400 px tall
                                // recycler.
                                if (!scrollAdjusted && !UiUtils.isPortrait(getContext())) {
                                    scrollAdjusted = true;
                                    final PageSwiper.PageHolder currentPage = pageSwiper().currentPage();
                                    if (currentPage != null) {
                                        final RecyclerView recycler = currentPage.getRecycler();
                                        recycler.smoothScrollBy(0, recycler.getHeight() / 2);
                                    }
                                }
                            } else {
                                AppLog.logAlert("no ADD contract row found to adjust for page " + getQuotePage());
                            }
                        }
                    } else {
                        AppLog.debug("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        @Override
        public void onCellBound(final View containerView) {
            // These views exist only in the placeholder cell layout; for an ordinary quote row
            // they are null and the placeholder block below is skipped.
            final TextView fakeLoadingRow = (TextView) containerView.findViewById(R.id.FAKE_ROW_LOADING);
            final View fakeAddRow = containerView.findViewById(R.id.FAKE_ROW_ADD);
            final View fakeEmptyRow = containerView.findViewById(R.id.FAKE_ROW_EMPTY);
            final View fakeCopyRow = containerView.findViewById(R.id.FAKE_ROW_COPY);

            final View addSymbolsLayout = containerView.findViewById(R.id.gfis);

            if (Control.isAuthenticating()) {
                AppLog.info("Quotes row inflate fake views container:" + containerView + " add:" + fakeAddRow + " empty:" + fakeEmptyRow);
            }

            // With all four placeholder views present, one of three cases applies: the page has
            // more data, some rows pass the filter, or none do.
            if (fakeLoadingRow != null && fakeAddRow != null && fakeEmptyRow != null && fakeCopyRow != null) {
                // More data pending: the add and empty rows are hidden, and loading shows only
                // while the page has no rows and no reload is needed.
                if (page.hasMore()) {
                    fakeAddRow.setVisibility(View.GONE);
                    fakeEmptyRow.setVisibility(View.GONE);
                    addSymbolsLayout.setVisibility(View.VISIBLE);
                    fakeCopyRow.setVisibility(Control.getInstance().stopAuth().getDefaultAppName()
                            ? View.VISIBLE : View.GONE);
                    fakeLoadingRow.setVisibility((m_quotesSubscription.isReloadNeeded()
                            || !page.getRows().isEmpty()) ? View.GONE : View.VISIBLE);
                } else {
                    // When rows pass quoteFilter, the add row is shown; with auto-login on, its
                    // bottom margin and minimum height reserve room so the floating button does
                    // not cover it.
                    if (hasFilteredRows()) {
                        fakeAddRow.setVisibility(View.VISIBLE);
                        fakeEmptyRow.setVisibility(View.GONE);
                        fakeLoadingRow.setVisibility(View.GONE);
                        addSymbolsLayout.setVisibility(View.VISIBLE);

                        // adjust bottom margin of FAB for Watchlists
                        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) fakeAddRow.getLayoutParams();
                        marginLayoutParams.bottomMargin = UiUtils.isAutoLoginEnabled() ? AppResources.getDimensionPixels(R.dimen.design_fab_size_normal) : 0;
                        fakeAddRow.setMinimumHeight(UiUtils.isAutoLoginEnabled() ? AppResources.getDimensionPixels(R.dimen.fab_margin_bottom) : 0);
                    } else {
                        // No row passes the filter: without a pending reload the page counts as
                        // still loading and the loading row shows; with one, the empty row shows
                        // instead.
                        final boolean isLoadingState = !m_quotesSubscription.isReloadNeeded();
                        fakeAddRow.setVisibility(View.GONE);
                        fakeEmptyRow.setVisibility(isLoadingState ? View.GONE : View.VISIBLE);
                        fakeLoadingRow.setVisibility(isLoadingState ? View.VISIBLE : View.GONE);
                        addSymbolsLayout.setVisibility(View.GONE);
                    }

                    // The copy row can appear only in the more-data case.
                    fakeCopyRow.setVisibility(View.GONE);
                }
                if (Control.isAuthenticating()) {
                    AppLog.info("Quotes row inflated fake views container:" + containerView + " add:" + fakeAddRow + " empty:" + fakeEmptyRow);
                }
            }

            // Scanner pages use a layout without the empty placeholder. There, an empty row list
            // shows LOADING, or NO_DATA once a reload is needed, and the spacer shows only when
            // rows exist.
            if (null == fakeEmptyRow && page.isScanner()) {
                boolean empty = page.getRows().size() == 0;
                TextView emptyListTextView = (TextView) containerView.findViewById(R.id.empty_list_view_text);
                if (emptyListTextView != null) {
                    UiUtils.setVisibleOrGone(emptyListTextView, empty);
                    emptyListTextView.setText(m_quotesSubscription.isReloadNeeded() ? R.string.NO_DATA : R.string.LOADING);
                    UiUtils.setVisibleOrGone(containerView.findViewById(R.id.scanner_fakerow_spacer), !empty);
                }
            }
        }

        @Override
        protected int computeColumnInset() {
            // Narrows the base inset by twice the activity inset, e.g. a base of 40 and an inset
            // of 8 give 24; any fraction is truncated by the int cast.
            return (int) (super.computeColumnInset() - 2 * ActivityHelper.getInset());
        }

        private boolean hasFilteredRows() {
            // True when at least one page row passes quoteFilter.
            return !UiUtils.filterList(page.getRows(), quoteFilter).isEmpty();
        }

    }

    /**
     * Reorders the rows of the current page by the saved row keys.
     */
    @Override
    protected void onPageContentChanged(String[] names) {
        // This is the live page row list, so the removals and inserts below change the page in
        // place.
        final List<Quote> rows = getCurrentAdapter().getQuotePage().getRows();

        // iterate over a copy since rows are removed and re-added below
        final List<Quote> rowsCopy = new ArrayList<>(rows);

        final List<String> namesList = Arrays.asList(names);
        for (final Quote row : rowsCopy) {
            final String rowId = row.getKey();

            // Target index in the saved order, or -1 when the key is null or not listed in names.
            final int savedRowIndex = BaseUtils.isNotNull(rowId) ? namesList.indexOf(rowId) : -1;

            // Keyed rows are removed and put back at their saved index, and keyed rows not in
            // names stay removed, while null-key rows stay put. E.g. rows A,B,C with names C,A end
            // as C,A.
            if (BaseUtils.isNotNull(rowId)) {
                rows.remove(row);
            }

            if (savedRowIndex >= 0) {
                rows.add(savedRowIndex, row);
            }
        }
        // The tracker saves only if the page changed; the refresh then redraws the reordered rows.
        pageTracker().saveIfChanged();
        getCurrentAdapter().refresh();
    }

    /**
     * Adds the current page rows whose keys are listed in data[i] to the watchlist named names[i].
     */
    @Override
    protected void moveQuoteRows(final String[] names, final Object[] data) {
        // The source page is only read here, so moved rows are added to the target page while also
        // staying in the current page.
        final ChangeTrackingList<Quote> targetRows = getCurrentAdapter().getQuotePage().getRows();

        // names and data are parallel arrays: data[i] must be a String[] of row keys meant for the
        // watchlist named names[i].
        for (int i = 0; i < names.length; i++) {
            final String target = names[i];
            final List<String> rowsList = Arrays.asList((String[]) data[i]);

            final List<Quote> filteredRows = UiUtils.filterList(targetRows, new RowMatcher<Quote>() {
                @Override
                public boolean matches(Quote row) {
                    return rowsList.contains(row.getKey());
                }
            });

            // A page matches by its quote id when that is set, and by its name otherwise; only the
            // first matching page receives rows.
            final List<QuotePage> pages = UiUtils.filterList(pageTracker().getPages(), new RowMatcher<QuotePage>() {
                @Override
                public boolean matches(QuotePage page) {
                    final String watchlistName = page.getQuoteId();
                    return BaseUtils.isNotNull(watchlistName) ? BaseUtils.areEqual(watchlistName, target) : BaseUtils.areEqual(page.getName(), target);
                }
            });

            if (!BaseUtils.isEmptyCollection(pages)) {
                final QuotePage page = pages.get(0);
                final List<Quote> pageRows = page.getRows();

                // Rows whose id already occurs in the target page are skipped, so repeating a move
                // adds no duplicates.
                final List<Quote> nonExistingRows = UiUtils.filterList(filteredRows, new RowMatcher<Quote>() {
                    @Override
                    public boolean matches(Quote row) {
                        for (Quote pageRow : pageRows) {
                            if (BaseUtils.areEqual(pageRow.getId(), row.getId())) {
                                return false;
                            }
                        }
                        return true;
                    }
                });
                page.getRows().addAll(nonExistingRows);

                AppLog.info(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", filteredRows, page));
            } else {
                // An unmatched target is logged, and the loop goes on with the next name.
                AppLog.logAlert(String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", target));
            }
        }
    }

    @Override
    public View snackBarView() {
        return m_tradeLaunchpadFAB;
    }
}
