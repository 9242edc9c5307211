/*
 * Drives a quotes screen made of watchlist pages, shown as a tab strip above a swipeable set of
 * fixed-column tables. The subscription made in onCreateGuarded is the hub: its subscription
 * request is the page tracker that every tab, page and search reads, and it also carries the row
 * listener and the row subscriptions. The first onResumeGuarded builds the swiper, and later
 * resumes refresh it when the subscription reports changed pages. Results from child screens are
 * stored as runnables and run only during resume or post-resume. While the table scrolls, a
 * listener marks a window of rows around the viewport as visible and then asks the subscription to
 * subscribe rows again.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.SimulationToggle;

import app.control.BaseItem;
import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;

import app.prompt.ContractSpec;

import alerts.FilterOption;

import atws.activityhelper.ActivityHelper;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.FragmentMode;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.ccpcloud.WatchlistNameFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailability;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.quotes.FakeQuotesTableRow;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.activity.quotes.QuoteTableAdapter;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.ui.PageHost;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.component.PerfStatsLogger;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.ItemSpacingDecoration;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.util.EntryValidator;
import atws.shared.util.ResultCallback;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;
import atws.ui.table.ColumnRegistry;

import data.quote.Quote;

import java.util.ArrayList;
import java.util.List;

/**
 * Quotes fragment shared by subclasses, which supply the concrete subscription through
 * createQuotesSubscription; the fragment is its own page host, data availability listener and
 * receiver of expanded row chart data.
 */
public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements QuotesScreen, ExpandedRowSubscription.ExpandedRowReceiver, DataAvailabilityListener, PageHost<QuotesAdapter> {
    /**
     * One click listener is shared by every page's recycler; QuotePageViewHolder installs it and
     * release removes it. It forwards to onListItemClick so subclasses can override the click
     * handling.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onRowClick(int pos, RecyclerView.Adapter adapter) {
            BaseQuotesFragment.this.onListItemClick(pos, adapter);
        }
    };

    private View m_quotesLayout;
    private View m_loadingLayout;
    private View m_rootView;
    private TabLayout m_tabView;

    private TextView m_loadingSign;
    /**
     * A search asked for before the swiper exists is parked here; searchForTickerIfNeeded replays
     * it once onResumeGuarded has built the swiper, and searchForTicker resets it to null after a
     * search runs.
     */
    private CharSequence m_toSearchFor = null;

    /**
     * Either taken from a subscription that is already ready, so the rows keep their existing
     * listener, or newly made and registered; onPageSwitched applies it to the rows of each page
     * it shows.
     */
    protected QuotesRowListener m_tableRowListener;

    /**
     * Holds the vertical listener of the page holder made most recently; onQuotesAdapterChanged
     * uses it to force a new visible-row window.
     */
    private VScrollListener m_verticalScrollListener;
    /**
     * Set each time the add-page dialog is created; the validator reads and clears it.
     */
    private EditText m_pageNameEditor;
    /**
     * Set when the rename dialog is created; onPrepareDialog fills it with the current page title,
     * and the validator reads it.
     */
    private EditText m_pageRenameEditor;
    private QuotePageSwiper m_pageSwiper;

    private LayoutInflater m_inflater;
    /**
     * Chosen once in onCreateGuarded from the fragment mode. Both implementations start activities
     * through the host activity with the same request codes, so add-quote and contract-details
     * results both come back as ADD_CONTRACT.
     */
    private BehaviourIntents m_behaviour;

    protected QuotesSubscription m_quotesSubscription;

    /**
     * Pending result handler that onResumeGuarded runs after rows are subscribed; it sets itself
     * to null before doing its work, so it runs once.
     */
    private Runnable m_onActivityResultRunnable;
    /**
     * Pending result handler for a selected contract, run from onPostResumeGuarded after resume
     * has finished; it also sets itself to null before running.
     */
    private Runnable m_onActivityResultRunnableDelayed;


    /**
     * Collects market data availability entries for the dialog; it is parcelled in
     * onSaveInstanceGuarded and read back under the same key in onCreateGuarded, so it survives
     * recreation.
     */
    private DataAvailability m_dataAvailabilityStorage;
    /**
     * True when the fragment is recreated from saved state, or after the argument tab index has
     * been applied once; either way initTabs then selects the tracker's current page.
     */
    private boolean m_ignoreInitialTabIndex;
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";
    /**
     * If all pages together hold more quotes than this, only the current page is populated when
     * the swiper is built; for example 1200 quotes populate one page and 800 populate all of them.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;
    /**
     * Non-null while the market data dialog (id 6) exists, so new entries update its message
     * instead of showing it again; clearStorage sets it back to null.
     */
    private AlertDialog m_mktDataDialog;

    /**
     * Returns null until the first onResumeGuarded builds the swiper.
     */
    public QuotePageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    public QuotesSubscription quotesSubscription() {
        return m_quotesSubscription;
    }

    public DataAvailability marketDataAvailabilityStorage() {
        return m_dataAvailabilityStorage;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return m_quotesSubscription;
    }

    /**
     * A warning is logged when the fragment is constructed while the client is still
     * authenticating.
     */
    public BaseQuotesFragment() {
        if (Control.isAuthenticating()) {
            AppLog.warn("BaseQuotesFragment()");
        }
    }

    /**
     * Reads the index from the page tracker, which comes from the subscription, so it needs
     * onCreateGuarded to have run.
     */
    protected int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // A non-null bundle means recreation, so the tab index passed in the arguments must not be
        // applied again.
        m_ignoreInitialTabIndex = savedInstanceState != null;
        m_behaviour = FragmentMode.isMultiFragment() ? new FullIntentBehaviour() : new SimpleIntentBehaviour();
        m_quotesSubscription = createQuotesSubscription();
        // On recreation the stored entries come back from the bundle; otherwise the storage starts
        // empty.
        m_dataAvailabilityStorage = savedInstanceState != null ? (DataAvailability) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability") : new DataAvailability();

        // The inflater is kept because createPageViewHolder inflates page views later, outside
        // onCreateView.
        m_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout holds both the quotes layout and the loading layout; show and hide
        // progress toggle between them.
        View view = inflater.inflate(R.layout.quotes_new, container, false);
        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = (TextView) view.findViewById(R.id.loading_sign);
        return view;
    }

    /**
     * Lower bound on the rows kept subscribed above and below the viewport; updateVisibleRows uses
     * the larger of this and half the viewport.
     */
    public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;
    private int m_viewportRowsCount;

    /**
     * Computed on first use from the longer side of the screen and then cached; zero means it is
     * not computed yet, so a zero result is computed again on every call.
     */
    public int getViewportRowsCount() {
        if (m_viewportRowsCount == 0) {
            m_viewportRowsCount = UiUtils.getQuotesRowLimit(UiUtils.getLongerScreenSide(activity()), true);
        }
        return m_viewportRowsCount;
    }

    /**
     * If the launching intent names a newly added quote and the subscription is not paused, waits
     * for the first global layout, looks the quote up in the current adapter's rows, marks the
     * subscription as subscribed, then schedules the scroll. A quote that is not found is only
     * scheduled when the network identity reports rooted; otherwise an alert is logged.
     */
    private void applyScrollToItemIfNeeded() {
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("atws.quotes.addedquoteconidex") && !m_quotesSubscription.getPaused()) {
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //Do not handle dimension change after the layout set
                    m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Read again from the intent inside the callback, since the listener runs
                    // later than the check above.
                    String addedQuoteConidExch = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    Quote quote = getRowByConidFromRows(getCurrentAdapter().getRows(), addedQuoteConidExch);
                    m_quotesSubscription.propagateSubscribed(true);

                    if (quote != null || NetworkIdentity.getInstance().isRooted()) {
                        delayedScrollToItem(quote);
                    } else {
                        AppLog.logAlert("Failed to locate scroll to item for conid!" + addedQuoteConidExch);
                    }
                }
            });
        }
    }

    /**
     * Waits one second before acting so the page and its adapter can settle, then acts only if the
     * fragment is still attached and resumed. A found row is expanded without its own scroll when
     * it can expand, and then the current page's recycler smooth-scrolls to its position; an index
     * of -1 does nothing.
     */
    private void delayedScrollToItem(final Quote quote) {
        m_rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isResumed()) {
                    QuotesAdapter adapter = getCurrentAdapter();
                    int position = adapter.indexOfQuote(quote);
                    if (position != -1) {
                        QuotesTableRow row = adapter.getSortedRow(position);
                        if (row.canExpand()) {
                            String key = quote.getConidExch();
                            // Expanded with scroll false because the smooth scroll below positions
                            // the row.
                            expandRow(key, false);
                        }

                        PageSwiper.PageHolder page = m_pageSwiper.currentPage();
                        if (page != null) {
                            RecyclerView recycler = page.getRecycler();
                            recycler.smoothScrollToPosition(position);
                        }
                    }
                }
            }
        }, 1000);
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The tab strip is built before any page exists, so it stays disabled until onPageSwitched
        // enables it.
        createPageIndicator();
        if (m_pageSwiper == null || m_pageSwiper.currentPage() == null) {
            m_tabView.setEnabled(false);
        }
        m_rootView = view;
        // Must follow the assignment of m_rootView, since the layout listener is attached to the
        // root view.
        applyScrollToItemIfNeeded();
    }

    @Override
    protected void onResumeGuarded() {

        // The swiper is built only on the first resume of this view. A ready subscription hands
        // back its existing row listener, and otherwise a new listener is created and registered.
        if (m_pageSwiper == null) {
            if (quotesSubscription().isReady()) {
                m_tableRowListener = quotesSubscription().getDataAvailabilityListener();
                m_tableRowListener.setFragment(this);
            } else {
                m_tableRowListener = new QuotesRowListener(this);
                quotesSubscription().setDataAvailabilityListener(m_tableRowListener);
            }
            // Starts true and becomes false only when swiping is enabled and the total quote count
            // is at most the threshold; with swiping disabled only the current page is ever
            // populated here.
            boolean populateOnlyCurrentPage = true;

            if (PageSwiper.isSwipeEnabled()) {
                int allPagesItemsCount = pageTracker().countQuotes();
                // to populate only current page when totally too much quotes displayed
                if (allPagesItemsCount > ALL_PAGES_ITEMS_COUNT_THRESHOLD) {
                    AppLog.logWithFlag(String.format("QuotesActivity populating only one current page since all pages items %s > %s", allPagesItemsCount, ALL_PAGES_ITEMS_COUNT_THRESHOLD), true);
                } else {
                    populateOnlyCurrentPage = false;
                }
            } else {
                AppLog.logWithFlag("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }

            // Built after the row listener is set, so pages created by the swiper can get that
            // listener, and before the parked search is replayed, since searchForTicker needs the
            // swiper.
            m_pageSwiper = new QuotePageSwiper(this, R.id.swiper, populateOnlyCurrentPage);
            searchForTickerIfNeeded();
        }
        // Leaving watchlist mode repeats the steps of onTabsEdited: reload the tracker, mark the
        // subscription subscribed, clear the mode, then the refresh below rebuilds the pages.
        if (quotesSubscription().getWatchlistMode()) {
            pageTracker().reload(false);
            quotesSubscription().setSubscribed2(true);
            quotesSubscription().setWatchlistMode(false);
        }

        // The refresh may rebuild the swiper, so scroll restore and row notification come after it
        // to act on the final adapter.
        refreshIfNeeded();
        restoreCurrentPage();
        QuotesAdapter currentAdapter = getCurrentAdapter();
        currentAdapter.notifyRowsChanged();
        super.onResumeGuarded();
        /*
         * if logged out
         */
        if (!ClientManager.getInstance().isLoggedIn()) {
            // Without a login the adapter leaves the refreshing state, reloads the column layout
            // of its page, resumes its quotes and redraws.
            currentAdapter.setRefreshing(false);
            ColumnRegistry.getLayout(currentAdapter.getQuotePage()).reload();
            currentAdapter.resumeQuotes();
            currentAdapter.notifyRowsChanged();
        }
        currentAdapter.enableSorting();
        QuotesTableRow.logError("BaseQuotesFragment.onResumeGuarded: setSubscribed " + currentAdapter);
        // Sorting is enabled before resorting; updateVisibleRows subscribes rows only while
        // sorting is enabled.
        currentAdapter.resortAndNotify();
        m_pageSwiper.focusPage();

        checkDataAvailability();

        if (Control.isAuthenticating()) {
            AppLog.info("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }
        // Rows are subscribed before the pending result runs, so a result that adds contracts
        // works on a live page.
        quotesSubscription().subscribeRows2();

        if (m_onActivityResultRunnable != null) {
            m_onActivityResultRunnable.run();
        }

        // One-shot listener: after the next layout change it removes itself and subscribes rows
        // again, so the visible-row window is worked out from the laid-out sizes.
        m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                m_rootView.removeOnLayoutChangeListener(this);
                quotesSubscription().subscribeRows2();
            }
        });
    }

    @Override
    protected void onPostResumeGuarded() {
        if (m_onActivityResultRunnableDelayed != null) {
            m_onActivityResultRunnableDelayed.run();
        }
    }

    @Override
    public void onPause() {
        // The tracker is null when there is no subscription; otherwise page changes are saved
        // before pausing.
        QuotesPageTracker tracker = pageTracker();
        if (tracker != null) {
            tracker.saveIfChanged();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle b) {
        super.onSaveInstanceGuarded(b);
        // Same key that onCreateGuarded reads back.
        b.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
        QuotesAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            OneWayScrollPaceableRecyclerView current = getCurrentRecyclerView();
            if (current != null) {
                // Scroll position is kept in the adapter, not in the bundle, and
                // restoreCurrentPage restores it later.
                currentAdapter.saveScrollState(current);
                currentAdapter.getSortKey();
            }
        }
    }

    /**
     * Returns null before the swiper is built or when it has no current page; several callers use
     * the result without a check, so they depend on onResumeGuarded having run.
     */
    public QuotesAdapter getCurrentAdapter() {
        if (m_pageSwiper != null) {
            PageSwiper.PageHolder current = m_pageSwiper.currentPage();
            return current != null ? (QuotesAdapter) current.getAdapter() : null;
        }
        return null;
    }

    public View snackBarView() {
        return m_rootView;
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        // Shows the loading view and starts the dot animation, which re-posts itself every
        // ANIMATION_DELAY ms until the watchlist is ready.
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.WatchlistSource source) {
        // Hides the loading view and applies any pending page refresh before starting the
        // watchlist library screen for the given source.
        AppLog.info(" openWatchlistLibrary:" + source);
        hideProgressBar();
        refreshIfNeeded();
        startActivity(WatchlistLibraryWebAppActivity.createIntent(activity(), WatchlistLibraryWebAppSubscription.EntryPoint.FROM_CONFIGURATION, source));
    }

    @Override
    public void refreshIfNeeded() {
        // The subscription's visible flag is used as the signal that the pages changed; when it is
        // false nothing happens.
        QuotesSubscription page = quotesSubscription();
        boolean pageTrackerUpdated = page.getVisible();
        QuotesTableRow.logError("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + pageTrackerUpdated);
        if (pageTrackerUpdated) {
            // Teardown and rebuild in order: clear the tabs, mark unsubscribed, unsubscribe,
            // reattach with no columns, rebuild the swiper (which jumps to the tracker's current
            // index), resubscribe, and only then re-create the tabs so they match the rebuilt
            // pages.
            m_tabView.removeAllTabs();
            page.setSubscribed2(false);
            QuotesTableRow.logError(" page or pages was changed - refresh pageSwiper view");
            page.onUnsubscribe();
            page.onFragmentAttached((QuotePageColumns) null);
            m_pageSwiper.rebuild();
            page.onSubscribed();
            checkDataAvailability();
            restoreCurrentPage();
            initTabsAndUpdateIndicators();
        }
    }

    /**
     * Restores the scroll state the adapter saved for its recycler; it does nothing when the
     * swiper has no current page.
     */
    protected void restoreCurrentPage() {
        PageSwiper.PageHolder current = m_pageSwiper.currentPage();
        if (current != null) {
            RecyclerView recycler = current.getRecycler();
            getCurrentAdapter().restoreScrollState(recycler);
        }
    }

    public void onNextPrevPage(boolean b) {
        // The boolean goes straight to the swiper's navigate, as the horizontal overscroll
        // listener does with its scrolledRight flag.
        m_pageSwiper.navigate(b);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // rename page dialog
            case 5: {
                return onCreateRenamePageDialog(id, args);
            }
            // new page dialog
            case 103:
                return onCreateAddPageDialog(id);
            // watchlist import dialog
            case 141: {
                // The import source comes from the dialog arguments; without it the source is
                // null, and confirming only turns the subscription's watchlist on instead of
                // opening the library.
                final WatchlistToCcpStorageMgr.WatchlistSource tab;
                if (args != null && args.containsKey("atws.activity.ccp_cloud.watchlist.tab")) {
                    tab = (WatchlistToCcpStorageMgr.WatchlistSource) args.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                } else {
                    tab = null;
                }

                // The SYSTEM source uses the message about predefined lists, formatted with a
                // placeholder; any other source, null included, gets the generic import question.
                String alert = tab == WatchlistToCcpStorageMgr.WatchlistSource.SYSTEM ?
                        AppResources.getFormattedString(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}") :
                        AppResources.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);

                final Activity hostActivity = activity();
                return UiUtils.createAlertBuilder(hostActivity).setMessage(alert).
                        setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.info("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                if (tab == null) {
                                    quotesSubscription().setWatchlistActive(true);
                                } else {
                                    openWatchlistLibrary(tab);
                                }
                                // Migration flags are cleared on both answers.
                                WatchlistToCcpStorageMgr.clearMigrationFlags();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.info("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                WatchlistToCcpStorageMgr.clearMigrationFlags();
                                if (tab == null) {
                                    quotesSubscription().setWatchlistActive(false);
                                }

                                // On refusal a BaseActivity host is asked to show its next queued
                                // dialog; the dialog cannot be cancelled, so one of the two
                                // buttons, each of which clears the flags, always closes it.
                                if (hostActivity instanceof BaseActivity) {
                                    BaseActivity act = (BaseActivity) hostActivity;
                                    act.baseLogic().showNextDialog(act);
                                }
                            }
                        }).setCancelable(false)
                        .create();
            }
            // market data availability dialog
            case 6:
                // Kept so later availability entries update this dialog's message instead of
                // creating a new one.
                m_mktDataDialog = DataAvailability.createDataAvailabilityDialog(getContext(), this);
                return m_mktDataDialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only the rename dialog needs preparing: it is filled with the current page title, which
        // is all selected so typing replaces it, and true is returned; every other id returns
        // false.
        switch (id) {
            // rename page dialog
            case 5: {
                QuotesPageTracker pageTracker = pageTracker();
                if (pageTracker != null) {
                    QuotePage curPage = pageTracker.getCurrentPage();
                    // With no current page the editor gets an empty title and nothing is selected.
                    String pageTitle = curPage != null ? pageTracker().getPageTitle(curPage) : "";
                    m_pageRenameEditor.setText(pageTitle);
                    if (AppLog.isNotBlank(pageTitle)) {
                        m_pageRenameEditor.setSelection(0, pageTitle.length());
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        // With false, checkDataAvailability skips its row scan; subclasses can override this to
        // turn it on.
        return false;
    }

    /**
     * Builds the new-watchlist dialog. Its validator returns true on every path, so the dialog
     * closes whatever the outcome, and problems are reported by snackbar.
     */
    private Dialog onCreateAddPageDialog(int id) {
        EntryValidator entryValidator = new EntryValidator() {
            @Override
            public boolean validate(String path) {
                boolean result = true;
                String newPageName = m_pageNameEditor.getText().toString().trim();
                final FragmentActivity activity = getActivity();
                // A blank name returns early, so the editor is not cleared on that path.
                if (AppLog.isBlank(newPageName)) {
                    String mess = AppResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY);
                    UiUtils.showCheckSnackbar(activity, getView(), mess, false);
                    return result;
                }

                QuotesPageTracker tracker = pageTracker();

                // A free name is appended as the last page, the tabs are rebuilt, and the swiper
                // moves to it; with 3 pages the new page gets index 3.
                if (tracker.isNameFree(newPageName)) {
                    tracker.addNamedPage(newPageName);
                    registerPage();
                    m_pageSwiper.gotoPage3(tracker.getPageCount() - 1);
                } else {
                    String newMsg = AppResources.getString(R.string.PAGE_NAME_ALREADY_USED);
                    UiUtils.showCheckSnackbar(activity, getView(), newMsg, false);
                }

                // Cleared so the next opening of the dialog starts empty.
                m_pageNameEditor.getText().clear();
                return result;
            }
        };

        EntryValidator.EntryDialogResult dialogResult = ActivityHelper.buildRenameDialog(
                R.layout.page_add_dialog, activity(), id, AppResources.getString(R.string.NEW_WATCHLIST), null, null, entryValidator);

        // Cancelling the dialog would leave the new-watchlist tab selected, so the tab of the
        // current page is selected again when the index is in range.
        dialogResult.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //verify index case: WL tab creation dialog canceled
                if (m_tabView.getTabCount() > currentPageIndex()) {
                    m_tabView.getTabAt(currentPageIndex()).select();
                }
            }
        });

        m_pageNameEditor = dialogResult.getEditText();
        // The same name filter is used for the add and rename editors.
        m_pageNameEditor.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});

        return dialogResult.getDialog();
    }

    /**
     * Builds the rename dialog with the title given by an int string resource in the arguments, or
     * the default rename title. Its validator returns false on a taken name, so the dialog stays
     * open with a centred toast.
     */
    private Dialog onCreateRenamePageDialog(int id, Bundle args) {
        EntryValidator entryValidator = new EntryValidator() {
            @Override
            public boolean validate(String path) {
                boolean result = true;
                String newName = m_pageRenameEditor.getText().toString().trim();
                QuotesPageTracker tracker = pageTracker();
                // Only other pages' names count, so keeping the current name is accepted.
                if (tracker.isNameFreeExceptCurrent(newName)) {
                    renamePage(newName);
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    result = false;
                }
                return result;
            }

        };

        int pageTitle = args != null && args.containsKey(RENAME_PAGE_TITLE) ? args.getInt(RENAME_PAGE_TITLE) : R.string.RENAME_WATCHLIST;
        EntryValidator.EntryDialogResult dialogResult = ActivityHelper.createRenameDialog(activity(), id, AppResources.getString(pageTitle), null, null, entryValidator);
        m_pageRenameEditor = dialogResult.getEditText();
        m_pageRenameEditor.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});

        return dialogResult.getDialog();
    }

    private int pageNumberLimit() {
        // Also checked by the tab listener before the new-page dialog is offered.
        return QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Starts child screens through the host activity; searches use SEARCH_RESULTS and both add
     * quote and contract details use ADD_CONTRACT.
     */
    private class SimpleIntentBehaviour implements BehaviourIntents {

        @Override
        public void startSearchResults(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
        }

        @Override
        public void startAddQuote(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.ADD_CONTRACT);
        }

        @Override
        public void startContractDetails(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.ADD_CONTRACT);
        }
    }

    private class FullIntentBehaviour implements BehaviourIntents {

        @Override
        public void startSearchResults(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
        }

        @Override
        public void startContractDetails(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.ADD_CONTRACT);
        }

        @Override
        public void startAddQuote(Intent intent) {
            getActivity().startActivityForResult(intent, RequestCodes.ADD_CONTRACT);
        }
    }

    /**
     * The fragment routes every child-screen launch through this, picking the implementation in
     * onCreateGuarded.
     */
    private interface BehaviourIntents {
        void startSearchResults(Intent intent);

        void startContractDetails(Intent intent);

        void startAddQuote(Intent intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setActivityResult(requestCode, resultCode, data);
    }

    /**
     * Never handles a result at once: it stores a runnable that resume will run. Only a successful
     * SELECT_CONTRACT with data is deferred to post-resume; every other result goes to the resume
     * slot. Each slot holds one result, so a second result of the same kind before resume replaces
     * the first.
     */
    public void setActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Control.isAuthenticating()) {
            AppLog.warn(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT && data != null) {
            m_onActivityResultRunnableDelayed = new Runnable() {
                public void run() {
                    m_onActivityResultRunnableDelayed = null;
                    onActivityResultDelayed(requestCode, resultCode, data);
                }
            };
        } else {
            m_onActivityResultRunnable = new Runnable() {
                public void run() {
                    m_onActivityResultRunnable = null;
                    onActivityResultInt(requestCode, resultCode, data);
                }
            };
        }
    }

    /**
     * Only RESULT_OK is handled; ADD_CONTRACT and SEARCH_RESULTS both add contracts, and any other
     * request code is ignored.
     */
    protected void onActivityResultInt(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.ADD_CONTRACT || requestCode == RequestCodes.SEARCH_RESULTS) {
                onAddContracts(data);
            } else if (requestCode == RequestCodes.SYMBOLS_EDIT) {
                onSymbolsEdited(data);
            } else if (requestCode == RequestCodes.COLUMNS_EDIT) {
                onColumnsEdited();
            } else if (requestCode == RequestCodes.TABS_EDIT) {
                onTabsEdited();
            }
        }

    }

    /**
     * The text typed in the contract selector's local search is run as a ticker search over all
     * pages.
     */
    protected void onActivityResultDelayed(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT && data != null) {
            String symbol = data.getStringExtra("atws.selectcontract.local_search_text");
            if (symbol != null) {
                searchForTicker(symbol);
            }
        }
    }


    /**
     * A single contract under the single key is used first; the bulk array is read only when that
     * is absent. A missing bundle or an empty array adds nothing.
     */
    private void onAddContracts(Intent data) {
        ContractSelectedParcelable[] contracts = null;
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            ContractSelectedParcelable c = bundle.getParcelable("atws.contractdetails.data");
            if (c != null) {
                contracts = new ContractSelectedParcelable[]{c};
            }
            if (contracts == null) {
                Parcelable[] cArr = bundle.getParcelableArray("atws.contractdetails.data.bulk");
                if (cArr != null && cArr.length > 0) {
                    contracts = new ContractSelectedParcelable[cArr.length];
                    int i = 0;
                    for (Parcelable parcelable : cArr) {
                        contracts[i++] = (ContractSelectedParcelable) parcelable;
                    }
                }
            }
        }
        if (contracts != null) {
            // Starts at index 0; addContracts may restart itself at a later index after a page
            // switch.
            addContracts(contracts, 0);
        }
    }


    /**
     * Holder for one page view: it wires the page's recycler with spacing, no item animator, page
     * navigation on horizontal overscroll, the shared row click listener and its own vertical
     * scroll listener, and release removes those listeners again.
     */
    private class QuotePageViewHolder extends PageSwiper.PageHolder<QuotesAdapter> {

        private final VScrollListener verticalScrollListener;
        private final FixedColumnTableLayoutManager.ScrollListener hScrollListener;

        QuotePageViewHolder(final QuotesAdapter adapter, final View view, final OneWayScrollPaceableRecyclerView recycler) {
            super(adapter, view, recycler);

            hScrollListener = new FixedColumnTableLayoutManager.ScrollListener() {
                @Override
                public void onScrolled(boolean scrolledRight) {
                    m_pageSwiper.navigate(scrolledRight);
                }
            };

            verticalScrollListener = new VScrollListener();

            recycler.addItemDecoration(new ItemSpacingDecoration(BaseQuotesFragment.this.getContext()));
            // Item animator is removed so rows change in place as quotes update.
            recycler.setItemAnimator(null);
            recycler.setHScrollListener(hScrollListener);
            recycler.setOnRowClickListener(m_listItemClick);
            recycler.addOnScrollListener(verticalScrollListener);
            // The fragment keeps the listener of the holder made last, which
            // onQuotesAdapterChanged drives.
            m_verticalScrollListener = verticalScrollListener;
            // The page view is tagged with its recycler.
            view.setTag(recycler);
        }

        @Override
        public void release() {
            super.release();
            OneWayScrollPaceableRecyclerView recyclerView = getRecycler();
            recyclerView.setHScrollListener(null);
            recyclerView.setOnRowClickListener(null);
            recyclerView.removeOnScrollListener(verticalScrollListener);
        }
    }

    /**
     * Tracks scroll state and keeps a window of rows marked visible. While a fling settles,
     * updates are held back and done once the scroll goes idle.
     */
    private class VScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Bounds of the cached window of visible rows, extra rows included; the window is
         * recomputed only when the visible range leaves it.
         */
        private int firstVisibleRow = 0;
        private int lastVisibleRow = 0;
        private int lastScrollState;
        private boolean flingBlock;

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            lastScrollState = newState;
            boolean isIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // Catches up after a fling: the window is updated once, when scrolling stops.
            if (flingBlock && isIdle) {
                flingBlock = false;
                if (Control.isAuthenticating()) {
                    AppLog.info("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(view, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (Control.isAuthenticating()) {
                FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) view.getLayoutManager();
                AppLog.info("onScrolled: first=" + lm.getFirstVisibleRow() + "; last=" + lm.getLastVisibleRow() + "; lastState=" + lastScrollState + "; flingBlock=" + flingBlock);
            }
            // During settling only the block flag is set; any other state updates the window at
            // once.
            if (lastScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                flingBlock = true;
            } else {
                flingBlock = false;
                updateVisibleRows(view, false);
            }
        }

        /**
         * Takes the layout manager's first and last visible rows shifted down by one, and
         * recomputes only when they leave the cached window or when forced. The window is widened
         * by the larger of 5 and half the viewport rows: with 20 viewport rows and rows 30..45 on
         * screen it becomes 20..55, capped by the item count. Each sorted row is flagged inside or
         * outside, and rows are subscribed again only while sorting is enabled.
         */
        private void updateVisibleRows(final RecyclerView view, final boolean updateRowsVisibility) {
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) view.getLayoutManager();
            int firstVisible = lm.getFirstVisibleRow() - 1;
            // The simulation flag shrinks the frame to one row with one extra row on each side.
            int lastVisible = s_simulateShortVisibleQuotesFrame ? firstVisible : lm.getLastVisibleRow() - 1;

            boolean logFrameUpdate = AppLog.isEnabled() && SimulationToggle.isSimulating();

            if (logFrameUpdate) {
                AppLog.info(" updateVisibleRows: force=" + updateRowsVisibility + "; first=" + firstVisible + "; last=" + lastVisible + "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
            }
            if (firstVisible < firstVisibleRow || lastVisibleRow < lastVisible || updateRowsVisibility) {
                final QuoteTableAdapter adapter = (QuoteTableAdapter) view.getAdapter();
                final List<QuotesTableRow> rows = adapter.getSortedRows();
                int extraRows = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, getViewportRowsCount() / 2);
                int totalRows = adapter.getItemCount();
                firstVisibleRow = Math.max(0, firstVisible - extraRows);
                // Capped at the item count rather than count minus one; the loop uses i <=
                // lastVisibleRow, so it only looks at positions within the sorted rows list.
                lastVisibleRow = Math.min(lastVisible + extraRows, totalRows);

                if (logFrameUpdate) {
                    AppLog.info("  new frame: firstVisibleRow=" + firstVisibleRow + "; lastVisibleRow=" + lastVisibleRow);
                }
                for (int i = 0, size = rows.size(); i < size; i++) {
                    rows.get(i).setVisible(firstVisibleRow <= i && i <= lastVisibleRow);
                }
                if (adapter.isSortingEnabled()) {
                    quotesSubscription().subscribeRows2();
                } else {
                    AppLog.debug("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                }
            }
        }
    }

    /**
     * Runs on the UI thread because the tracker reload and refreshIfNeeded rebuild views.
     */
    private void onTabsEdited() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageTracker().reload(false);
                quotesSubscription().setSubscribed2(true);
                quotesSubscription().setWatchlistMode(false);
                refreshIfNeeded();
            }
        });
    }

    /**
     * Quotes moved to other pages are applied first, then the current page's new content, then the
     * availability check; a result with no extras is ignored.
     */
    protected void onSymbolsEdited(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey("atws.form.quotes.quotesOtherPageList")) {
            String[] pages = bundle.getStringArray("atws.form.quotes.quotesOtherPageList");
            // Parallel to the page name array: each element is a String array of conidExch keys
            // for the page at the same position.
            Object[] extTickers = (Object[]) bundle.getSerializable("atws.form.quotes.quotesOtherPageListValues");
            if (extTickers != null && extTickers.length > 0) {
                moveQuoteRows(pages, extTickers);
            }
        }
        String[] contents = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
        if (contents != null) {
            onPageContentChanged(contents);
        }
        checkDataAvailability();
    }

    // If other page is loaded, add the quote to that page
    protected void moveQuoteRows(String[] pages, Object[] extTickers) {
        QuotesAdapter adapter = getCurrentAdapter();
        for (int i = 0; i < pages.length; i++) {
            String pageName = pages[i];
            String[] pageQuotes = (String[]) extTickers[i];
            int index = pageTracker().findPageIndexByName(pageName);
            // Pages that are not found or have no quotes are skipped. Each quote must be in the
            // current adapter's rows and not already on the target page; otherwise an alert is
            // logged.
            if (pageQuotes.length > 0 && index >= 0) {
                QuotePage page = pageTracker().getPage(index);

                for (String conidexchValue : pageQuotes) {
                    Quote quote = getRowByConidFromRows(adapter.getRows(), conidexchValue);
                    if (quote == null || QuotesPageTracker.pageContainsQuote(page, quote)) {
                        AppLog.logAlert("onSymbolsEdited: Failed to add symbol to page " + conidexchValue);
                    } else {
                        QuotesPageTracker.addQuoteToPage(page, quote);
                    }
                }
            }
        }
    }

    /**
     * Merges the edited conidExch list into the current rows; when the merge leaves no rows the
     * swiper is rebuilt, otherwise the page is re-sorted when it has a selection or its sort is
     * cleared, and redrawn. Before the swiper or adapter exists, the subscription's own rows are
     * merged.
     */
    protected void onPageContentChanged(String[] conidexch) {
        QuotesAdapter currentAdapter = getCurrentAdapter();
        if (m_pageSwiper == null || currentAdapter == null) {
            if (!merge(m_quotesSubscription.getQuoteRows(), conidexch)) {
                m_pageSwiper.rebuild();
            }
        } else if (!merge(currentAdapter.getRows(), conidexch)) {
            m_pageSwiper.rebuild();
        } else {
            if (currentAdapter.hasSelection()) {
                currentAdapter.requestSortedRowsAndRanks();
            } else {
                currentAdapter.clearSort();
            }
            currentAdapter.notifyRowsChanged();
        }
    }

    /**
     * Linear search that returns the quote of the first row whose conidExch matches, or null.
     */
    private static Quote getRowByConidFromRows(List<QuotesTableRow> rows, String conidExchToSearch) {
        for (int i = 0, size = rows.size(); i < size; i++) {
            QuotesTableRow row = rows.get(i);
            Quote quote = row.getQuoteRow();
            String anotherConid = quote != null ? quote.getConidExch() : null;
            if (AppLog.isSameText(anotherConid, conidExchToSearch)) {
                return quote;
            }
        }
        return null;
    }

    /**
     * The refreshing state is cleared at once, and the rest is posted to this thread's looper so
     * it runs after the current pass.
     */
    private void onColumnsEdited() {
        final QuotesAdapter adapter = getCurrentAdapter();

        adapter.setRefreshing(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.resumeQuotes();
                PageSwiper.PageHolder currentPage = m_pageSwiper.currentPage();
                RecyclerView recycler = currentPage != null ? currentPage.getRecycler() : null;
                if (recycler != null) {
                    ((FixedColumnTableLayoutManager) recycler.getLayoutManager()).resetColumnLayout(true);
                    recycler.setAdapter(adapter); // the rows' cells are made anew for the chosen columns
                }
                adapter.notifyRowsChanged();
            }
        });
    }

    /**
     * When updates are enabled, scans the current page's rows: the first delayed or frozen row
     * stops the scan with DELAYED, otherwise any live row gives REALTIME, and otherwise NONE. For
     * example, rows live, unknown, delayed give DELAYED, and rows live, unknown give REALTIME.
     * Rows with no quote or no description are skipped.
     */
    void checkDataAvailability() {
        ClientManager.initAlertService().getSessionMode();

        if (needMarketDataAvailabilityUpdates()) {
            Boolean hasRT = null;
            boolean hasDDF = false;

            QuotesAdapter currentAdapter = getCurrentAdapter();
            List<QuotesTableRow> rows = currentAdapter.getRows();
            for (QuotesTableRow row : rows) {
                BaseItem quote = row.getQuote();
                String marketDataAvailability = quote == null ? null : quote.getDescription();
                if (marketDataAvailability == null) {
                    continue;
                }
                if (MktDataAvailability.isDelayedOrFrozen(marketDataAvailability)) {
                    hasDDF = true;
                    hasRT = false;
                    break;
                } else if (MktDataAvailability.isLive(marketDataAvailability)) {
                    hasRT = true;
                }
            }
            MktDataAvailability availability;
            if (hasDDF) {
                availability = MktDataAvailability.DELAYED;
            } else if (hasRT == Boolean.TRUE) {
                availability = MktDataAvailability.REALTIME;
            } else {
                availability = MktDataAvailability.NONE;
            }
        }
    }

    /**
     * Adds contracts from startIndex onwards and can pause itself. When a contract belongs to
     * another page, the swiper moves there and this method is called again from the same index, so
     * a batch spread over pages is added page by page. For example, contract A for the current
     * page 0 and B for page 2: A is added, the swiper moves to page 2, and the second call adds B.
     */
    protected void addContracts(ContractSelectedParcelable[] contracts, int startIndex) {
        QuotesPageTracker pageTracker = pageTracker();
        Quote firstAdded = null;
        for (; startIndex < contracts.length; startIndex++) {
            ContractSelectedParcelable cnt = contracts[startIndex];
            Quote quote = cnt.getQuote();
            int index = pageTracker.findQuoteIndex(quote);
            // -2 means the quote cannot be added, so only a toast is shown; -1 means no page takes
            // it, so a default page is appended and becomes the target.
            if (index == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            } else if (m_pageSwiper != null) {
                if (index == -1) {
                    // add a new page for the quote
                    pageTracker.addDefaultPage();
                    registerPage();
                    index = pageTracker.getPageCount() - 1;
                }
                if (index != pageTracker.getCurrentIndex()) {
                    // switch to the target page first and continue adding from there
                    final ContractSelectedParcelable[] cnts = contracts;
                    final int startIndexFinal = startIndex;
                    m_pageSwiper.gotoPage2(index, new Runnable() {
                        @Override
                        public void run() {
                            addContracts(cnts, startIndexFinal);
                        }
                    });
                    // Returns here because the rest of the batch continues in the callback after
                    // the page switch.
                    return;
                }
                QuotesAdapter currentAdapter = getCurrentAdapter();
                // Only the first quote added on the final page is scrolled to; an earlier call
                // that switched pages did not reach the end of this method.
                if (firstAdded == null) {
                    firstAdded = quote;
                }
                currentAdapter.addQuote(quote);
                if (currentAdapter.hasSelection()) {
                    currentAdapter.requestSortedRowsAndRanks();
                } else {
                    currentAdapter.clearSort();
                }
            } else {
                if (index != pageTracker.getCurrentIndex()) {
                    // Without a swiper the subscription is released and the tracker is moved to
                    // the target page, with the quote written straight into that page.
                    m_quotesSubscription.onUnsubscribe();
                    SubscriptionManager.releaseSubscription(createSubscriptionKey());
                    pageTracker.setCurrentPage(index);
                    QuotesPageTracker.addQuoteToPage(pageTracker.getCurrentPage(), quote);
                } else {
                    m_quotesSubscription.addRow(new QuotesTableRow(quote));
                }
            }
        }
        // After adding, column widths are worked out again and the first added quote is scrolled
        // to after the delay in delayedScrollToItem.
        PageSwiper.PageHolder current = m_pageSwiper != null ? m_pageSwiper.currentPage() : null;
        if (current != null) {
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) current.getRecycler().getLayoutManager();
            lm.resetColumnLayout(true);
            if (firstAdded != null) {
                delayedScrollToItem(firstAdded);
            }
        }
    }

    protected void hideTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Used after the page count changes: the tabs are cleared, the swiper syncs its pages to the
     * tracker, and then the tabs are rebuilt and the current one selected.
     */
    private void registerPage() {
        m_tabView.removeAllTabs();
        m_pageSwiper.syncPages();
        initTabsAndUpdateIndicators();
    }

    /**
     * Clicks are ignored while the swiper is animating. A click on the trailing placeholder row of
     * a watchlist page copies the page when it has more, does nothing when it is empty and no
     * reload is needed, and otherwise opens add-quote. Rows of special symbols expand when
     * collapsed and open contract details otherwise.
     */
    protected void onListItemClick(int position, RecyclerView.Adapter adapter) {
        if (!isAnimationRunning()) {
            QuotesAdapter quoteAdapter = (QuotesAdapter) adapter;
            QuotesTableRow row = quoteAdapter.getSortedRow(position);

            if (row.isFake()) {
                // user clicked on last row
                QuotePage page = pageTracker().getCurrentPage();
                if (page.isWatchlist()) {
                    if (page.hasMore() || (page.getRows().isEmpty() && !m_quotesSubscription.isReloadNeeded())) {
                        // show copy window
                        if (page.hasMore()) {
                            copyCurrentPage();
                        }
                    } else {
                        // or add quote window
                        onAddQuote();
                    }
                }
            } else if (row.getContract().isSpecialSymbol()) {
                // a collapsed expandable row is expanded instead of opening contract details
                if (row.canExpand() && !row.isExpanded()) {
                    if (!row.isExpanded()) {
                        quoteAdapter.canExpandRow(position);
                    }
                } else {
                    openContractDetails(quoteAdapter, row);
                }
            }
        } else {
            AppLog.warn("animation is running - do nothing on list item click");
        }
    }

    /**
     * Sends the clicked quote plus every sorted row of the page, so the details screen gets the
     * whole list. The length leaves out the header row and a trailing placeholder row: 12 items
     * with both give 10 contracts.
     */
    protected void openContractDetails(QuotesAdapter currentAdapter, QuotesTableRow row) {
        if (row == null) {
            AppLog.logAlert("Attempt to open Contract Details for null row");
        }
        Quote quote = row.getQuoteRow();
        // A row without a quote or without a record logs an alert and opens nothing.
        if (quote == null) {
            AppLog.logAlert("Failed to open Contract Details since row is undefined or fake.");
            return;
        }
        ContractRecord rec = row.getRecord();
        if (rec == null) {
            AppLog.logAlert("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        int len = currentAdapter.getItemCount() - (currentAdapter.hasHeaderRow() ? 1 : 0);
        if (currentAdapter.getRow(len - 1).isFake()) {
            len--;
        }
        ContractSelectedParcelable[] quotes = new ContractSelectedParcelable[len];

        for (int i = 0; i < len; i++) {
            QuotesTableRow r = currentAdapter.getSortedRow(i);
            quotes[i] = new ContractSelectedParcelable(r.getQuoteRow());
        }

        Intent i = createOpenContractDetailsIntent(quote, rec, quotes);
        m_behaviour.startContractDetails(i);
    }

    protected Intent createOpenContractDetailsIntent(Quote quote, ContractRecord record, ContractSelectedParcelable[] quotes) {
        // The target activity class comes from the navigation provider; the clicked contract
        // carries the record's note.
        Intent i = new Intent(getContext(), Providers.getNavigation().getActivityClass());
        i.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(quote, record.getNote()));
        i.putExtra("atws.quotes.contracts", quotes);
        return i;
    }

    /**
     * Called once, in onCreateGuarded; the result is also the source of pageTracker().
     */
    protected abstract QuotesSubscription createQuotesSubscription();

    /**
     * Brings rows into the order and membership of conidexch. First, rows not listed are removed
     * through the subscription; then the page is emptied and refilled in the new order from the
     * rows that remain, and rows are replaced with that list plus a placeholder row when it is not
     * empty. Rows A, B, C with new list C, A, D give C, A: B is removed and D is ignored since it
     * has no row. Returns whether any rows remain.
     */
    private boolean merge(List<QuotesTableRow> rows, String[] conidexch) {
        List<QuotesTableRow> toRemove = new ArrayList<QuotesTableRow>();
        String[] oldConidexch = getConidExchArray(rows);
        for (int i = 0; i < oldConidexch.length; i++) {
            if (oldConidexch[i] != null && getQuoteIndex(conidexch, oldConidexch[i]) == -1) {
                toRemove.add(rows.get(i));
            }
        }
        m_quotesSubscription.removeRows(toRemove);
        // Keys are read again so the indices below line up with rows after the removal.
        oldConidexch = getConidExchArray(rows);
        QuotePage currentPage = m_quotesSubscription.getSubscriptionRequest().getCurrentPage();
        currentPage.removeAllRows();

        // save same order
        toRemove.clear();

        for (String conid : conidexch) {
            if (conid != null) {
                int index = getQuoteIndex(oldConidexch, conid);
                if (index != -1) {
                    QuotesTableRow row = rows.get(index);
                    QuotesPageTracker.addQuoteToPage(currentPage, row.getQuoteRow());
                    toRemove.add(row);
                }
            }
        }
        rows.clear();
        rows.addAll(toRemove);
        boolean result = !rows.isEmpty();
        if (result) {
            rows.add(new FakeQuotesTableRow());
        }
        // The tracker is saved and the current adapter resorted at once; this needs a current
        // adapter even when the subscription's rows were merged.
        pageTracker().saveIfChanged();
        getCurrentAdapter().resortAndNotify();
        return result;
    }

    /**
     * Returns the first index holding conid, skipping null entries, or -1.
     */
    private static int getQuoteIndex(String[] conidexch, String conid) {
        for (int i = 0; i < conidexch.length; i++) {
            if (conidexch[i] != null && conidexch[i].equals(conid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Array parallel to rows, with null where a row is a placeholder, so index lookups skip those
     * rows.
     */
    static String[] getConidExchArray(List<QuotesTableRow> rows) {
        String[] result = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isFake()) {
                result[i] = null;
            } else {
                result[i] = rows.get(i).getQuoteRow().getConidExch();
            }
        }
        return result;
    }

    /**
     * Blank names are ignored; the tab text is updated only when a tab exists at the current
     * index.
     */
    private void renamePage(String newName) {
        if (!AppLog.isBlank(newName)) {
            pageTracker().renameCurrentPage(newName);
            if (m_tabView != null && m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).setText(newName);
            }
        }
    }

    /**
     * An unknown page name is ignored.
     */
    public void goToPage(String pageName) {
        int pageIdx = pageTracker().findPageIndexByName(pageName);
        if (pageIdx != -1) {
            gotoPage(pageIdx);
        }
    }

    public void gotoPage(int index) {
        m_pageSwiper.gotoPage3(index);
    }

    public void gotoPage(int index, Runnable afterScroll) {
        m_pageSwiper.gotoPage2(index, afterScroll);
    }

    public void showNextPage() {
        m_pageSwiper.showNext();
    }

    public void showPrevPage() {
        m_pageSwiper.showPrevious();
    }

    public void addOrRemoveFabPlaceHolder() {

    }

    /**
     * Adds one tab per tracker page plus a trailing new-watchlist tab, all without selecting.
     * Selection is posted: on a fresh create the page index from the arguments wins once, and
     * afterwards the tracker's current index is used; for example, argument 2 selects tab 2 on the
     * first build only.
     */
    private void initTabs() {
        for (QuotePage page : pageTracker().getPages()) {
            String title = pageTracker().getPageTitle(page);
            m_tabView.addTab(m_tabView.newTab().setText(title), false);
        }

        m_tabView.addTab(m_tabView.newTab().setText(AppResources.getString(R.string.NEW_WATCHLIST_CAPTION)), false);

        m_tabView.post(new Runnable() {
            @Override
            public void run() {
                int idx = currentPageIndex();
                int intentPageIndex = getArguments().getInt("atws.form.quotes.id_or_name", -1);
                if (intentPageIndex > -1 && !m_ignoreInitialTabIndex) {
                    AppLog.info(String.format("intent instruction to select %s Tab", intentPageIndex));
                    idx = intentPageIndex;
                    m_ignoreInitialTabIndex = true;
                }
                if (m_tabView.getTabCount() > idx) {
                    m_tabView.getTabAt(idx).select();
                }
            }
        });

    }

    /**
     * Selecting the current page's tab fires the tab listener, which finds the index unchanged and
     * does not navigate.
     */
    protected void updatePageIndicator() {
        int idx = currentPageIndex();
        if (m_tabView != null && m_tabView.getTabCount() > idx) {
            m_tabView.getTabAt(idx).select();
        }
    }

    /**
     * Blank keys are ignored. The row is expanded by key on the current adapter; with scroll set,
     * its index in the sorted rows is found on the UI thread and the recycler scrolls to it on its
     * next frame.
     */
    public void expandRow(final String key, boolean scroll) {
        if (AppLog.isNotBlank(key)) {
            final QuotesAdapter adapter = getCurrentAdapter();
            adapter.refreshExpansion();
            adapter.expandRow(key, -1);
            if (scroll && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<QuotesTableRow> rows = adapter.getSortedRows();
                        final QuotesTableRow row = adapter.getExpandedRow();
                        if (rows != null && row != null) {
                            final int index = rows.indexOf(row);
                            PageSwiper.PageHolder page = m_pageSwiper != null ? m_pageSwiper.currentPage() : null;
                            if (index >= 0 && page != null) {
                                final OneWayScrollPaceableRecyclerView view = page.getRecycler();
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollToRow(index);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the tab strip, fills it and listens for selection. A tab whose text is the
     * new-watchlist caption opens the add-page dialog while the page count is below MAX_PAGES; at
     * the limit a snackbar is shown and the swiper returns to the current page. Any other tab
     * navigates to its position when that differs from the current page.
     */
    protected void createPageIndicator() {
        m_tabView = (TabLayout) findViewById(R.id.tabs);

        initTabs();

        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedIndex = tab.getPosition();

                if (tab.getText().equals(AppResources.getString(R.string.NEW_WATCHLIST_CAPTION))) {
                    QuotesPageTracker tracker = pageTracker();
                    if (tracker.getPageCount() < pageNumberLimit()) {
                        // new page dialog
                        showDialog(103);
                    } else {
                        String newMsg = AppResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, new Object[]{Integer.toString(pageNumberLimit())});
                        UiUtils.showCheckSnackbar(getActivity(), getView(), newMsg, false);
                        m_pageSwiper.gotoPage3(currentPageIndex());
                    }
                } else {
                    if (selectedIndex != currentPageIndex()) {
                        m_pageSwiper.gotoPage3(selectedIndex);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        updatePageIndicator();
    }

    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    /**
     * Before the swiper exists the text is parked for later; blank text is ignored. Quotes on
     * every page match when their symbol, local symbol or description starts with the text,
     * compared in upper case; a contract seen already is skipped. No match shows a toast, one
     * opens its page and expands its row, and more open the search results screen.
     */
    public void searchForTicker(CharSequence toSearchForParam) {
        if (m_pageSwiper == null) {
            m_toSearchFor = toSearchForParam;
            return;
        }

        String searchForString = toSearchForParam.toString().trim();

        if (searchForString.length() == 0) {
            return;
        }

        String toSearchFor = searchForString.toUpperCase();
        List<Quote> results = new ArrayList<Quote>();
        List<ContractSpec> quoted = new ArrayList<ContractSpec>();
        int foundPageIndex = -1;
        String foundFirst = null;
        List<QuotePage> pages = pageTracker().getPages();
        int numberOfPages = pages.size();

        for (int currentPageIndex = 0; currentPageIndex < numberOfPages; ++currentPageIndex) {
            List<Quote> quotes = pages.get(currentPageIndex).getRows();

            for (int i = 0, size = quotes.size(); i < size; i++) {
                Quote quote = quotes.get(i);

                boolean stringMatched = AppLog.isNotBlank(quote.getSymbol()) && quote.getSymbol().toUpperCase().startsWith(toSearchFor);
                stringMatched = stringMatched || AppLog.nullToEmpty(quote.getLocalSymbol()).toUpperCase().startsWith(toSearchFor);
                stringMatched = stringMatched || AppLog.nullToEmpty(quote.getDescription()).toUpperCase().startsWith(toSearchFor);

                if (stringMatched) {
                    ContractSpec key = quote.getContract();
                    // De-duplication is by contract, so the same contract on two pages counts
                    // once, and the page of its first match is kept; "AA" matching one contract on
                    // pages 0 and 2 gives one result on page 0.
                    if (!quoted.contains(key)) {
                        results.add(quote);
                        quoted.add(key);
                        final ContractSpec contractSpec = quote.getContract();
                        foundFirst = contractSpec != null ? contractSpec.getSpecString() : null;
                        foundPageIndex = currentPageIndex;
                    }
                }
            }
        }
        int count = results.size();

        if (count == 0) {
            Context context = getContext();
            String toast = AppResources.getString(R.string.NO_TICKERS_FOUND);
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        } else if (count == 1) {
            // With one result, foundFirst and foundPageIndex come from that single match.
            final String key = foundFirst;
            gotoPage(foundPageIndex, new Runnable() {
                public void run() {
                    expandRow(key, true);
                }
            });
        } else {
            displaySearchResultsActivity(toSearchFor, results, count);
        }
        m_toSearchFor = null;
    }

    void searchForTickerIfNeeded() {
        if (m_toSearchFor != null) {
            searchForTicker(m_toSearchFor);
        }
    }

    protected void onAddQuote() {
        onAddQuote(null);
    }

    /**
     * Opens contract selection with an optional query, asking it to return to its parent; the
     * selected contracts come back as ADD_CONTRACT.
     */
    public void onAddQuote(String query) {
        Intent i = new Intent(getContext(), QueryContractActivity.class);
        if (query != null) {
            i.putExtra("atws.form.selectcontract.contractQuery", query);
        }
        i.putExtra("atws.form.selectcontract.returnToParent", true);
        m_behaviour.startAddQuote(i);
    }

    // ExpandedRowReceiver method
    @Override
    public void onExpandedRowDataUpdate(ChartCellData data) {
        // Chart data for the expanded row goes to the current adapter, if one exists.
        QuotesAdapter currentAdapter = getCurrentAdapter();
        if (currentAdapter != null) {
            currentAdapter.applyChartData(data);
        }
    }

    // Data Availability listener method
    @Override
    public void showDataAvailabilityDialog(String availability, FilterOption option) {
        // The entry is always stored; the dialog is shown the first time and only has its message
        // refreshed afterwards.
        m_dataAvailabilityStorage.addEntry(availability, option);
        if (m_mktDataDialog == null) {
            // market data availability dialog
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.getAvailabilityText());
        }
    }

    /**
     * Applies the page's settings; on success the shared quotes subscription reloads its pages and
     * the tabs are rebuilt as after a tab edit, and on error the message is shown in a snackbar.
     */
    public void copyCurrentPage() {
        final QuotePage page = pageTracker().getCurrentPage();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                QuotesSubscription subscription = SubscriptionManager.getQuotes();
                if (subscription != null) {
                    subscription.reloadPages(false);
                }
                onTabsEdited();
            }

            @Override
            public void onError(String message) {
                UiUtils.showCheckSnackbar(getActivity(), getView(), message, false);
            }
        };
        QuotesPageTracker.applyPageSettings(page, callback);
    }

    public void onQuotesAdapterChanged() {
        // Posted so the new adapter is in place before the visible-row window is forced to be
        // recomputed.
        m_rootView.post(new Runnable() {
            @Override
            public void run() {
                OneWayScrollPaceableRecyclerView current = getCurrentRecyclerView();
                if (current != null) {
                    m_verticalScrollListener.updateVisibleRows(current, true);
                }
            }
        });
    }

    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        PageSwiper.PageHolder current = m_pageSwiper != null ? m_pageSwiper.currentPage() : null;
        return current != null ? current.getRecycler() : null;
    }

    // PageHost interface method
    @Override
    public Activity activity() {
        return getActivity();
    }

    // PageHost interface method
    @Override
    public QuotesPageTracker pageTracker() {
        // The subscription's request is the page tracker; it is null before onCreateGuarded
        // creates the subscription.
        return quotesSubscription() == null ? null : quotesSubscription().getSubscriptionRequest();
    }

    // PageHost interface method
    @Override
    public PageSwiper.PageHolder<QuotesAdapter> createPageViewHolder(QuotesAdapter adapter) {
        View pageView = m_inflater.inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView recycler = (OneWayScrollPaceableRecyclerView) pageView.findViewById(R.id.quotes_list);
        return new QuotePageViewHolder(adapter, pageView, recycler);
    }

    // PageHost interface method
    @Override
    public int resolveIndex(PageSwiper.PageIndex index) {
        // NEXT and PREVIOUS are relative to the current page, null is the current page, and any
        // other value is its own index; with current page 2, NEXT gives 3 and PREVIOUS gives 1.
        return index == PageSwiper.PageIndex.NEXT ? currentPageIndex() + 1 :
                index == PageSwiper.PageIndex.PREVIOUS ? currentPageIndex() - 1 :
                        index == null ? currentPageIndex() : index.getIndex();
    }

    // Data Availability listener method
    @Override
    public void onDataAvailabilitySelected(boolean realTime) {
        // The choice is committed before the storage is cleared, because clearing removes the
        // entries and the dialog.
        m_dataAvailabilityStorage.commit(realTime);
        clearStorage();
    }

    // Data Availability listener method
    @Override
    public void clearStorage() {
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        // Removes dialog 6 so the next showDialog(6) builds it again.
        getActivity().removeDialog(6);
        getCurrentAdapter().notifyDataSetChanged();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.getAvailabilityText().toString();
    }

    // Search for ticker method
    public void displaySearchResultsActivity(String toSearchFor, List<Quote> results, int count) {
        Intent i = new Intent(getContext(), QuotesSearchActivity.class);

        ContractSelectedParcelable[] quotes = new ContractSelectedParcelable[count];
        for (int i1 = 0; i1 < count; i1++) {
            Quote ci = results.get(i1);
            quotes[i1] = new ContractSelectedParcelable(ci);
        }

        i.putExtra("atws.quotes.contracts", quotes);
        i.putExtra("atws.quotes.pageName", toSearchFor);
        m_behaviour.startSearchResults(i);
    }

    /**
     * Cycles the loading text by one dot each ANIMATION_DELAY ms: "", ".", "..", "...", then ""
     * again, because length 3 resets it. It stops once the watchlist is ready or the fragment is
     * detached.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        public void run() {
            if (!m_quotesSubscription.isWatchlistReady() && getActivity() != null) {
                CharSequence loadingText = m_loadingSign.getText();
                int loadingLength = loadingText.length();
                m_loadingSign.setText(loadingLength < 3 ? loadingText + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    private static final int ANIMATION_DELAY = 300;
    /**
     * Static, so it affects visible-row windows in every instance.
     */
    public static boolean s_simulateShortVisibleQuotesFrame;

    public boolean isAnimationRunning() {
        return m_pageSwiper != null && m_pageSwiper.isAnimating();
    }

    /**
     * Swiper tied to the page tracker. Before a switch it saves the old page's scroll state,
     * pauses its quotes and disables sticky headers; after a switch it sets the tracker index,
     * wires and resumes the new page and subscribes rows again.
     */
    public class QuotePageSwiper extends PageSwiper<QuotesAdapter> {


        QuotePageSwiper(PageHost<QuotesAdapter> host, int componentId, boolean preload) {
            super(host, componentId, preload);
        }

        /**
         * Sliding left reveals the next page, so it needs a next page in the tracker.
         */
        @Override
        protected boolean canSlideLeft() {
            return pageTracker() != null && pageTracker().hasNext();
        }

        @Override
        protected boolean canSlideRight() {
            return pageTracker() != null && pageTracker().hasPrevious();
        }

        /**
         * Set at the start of a switch only when perf logging is on, and used to time the
         * animation start and end.
         */
        private long switchStartNanos;

        @Override
        protected void onPageSwitching(PageIndex pageIndex) {
            if (PerfStatsLogger.enabled) {
                PerfStatsLogger.logAndReset("onBeforeChange");
                switchStartNanos = System.nanoTime();
            }
            QuotesPageTracker pageTracker = pageTracker();
            if (pageTracker != null) {
                PageHolder page = currentPage();
                if (page != null) {
                    QuotesAdapter currentAdapter = (QuotesAdapter) page.getAdapter();
                    QuotesTableRow.logError("QuotePageSwiper.onBeforeChange page index " + BaseQuotesFragment.this.resolveIndex(pageIndex) + "; currentPageIndex:" + pageTracker.getCurrentIndex()
                            + "; page:" + currentAdapter.getQuotePage() + "; isSubscribed=" + currentAdapter.isSortingEnabled());
                    // Scroll is saved before the rows are reset, so restoreScrollState can bring
                    // it back on return.
                    currentAdapter.saveScrollState(page.getRecycler());
                    currentAdapter.pauseQuotes();
                    currentAdapter.resetRows();
                    ((FixedColumnTableLayoutManager) page.getRecycler().getLayoutManager()).setStickyHeadersEnabled(false);
                }
            } else {
                AppLog.debug("onBeforeChange with no current page");
            }
        }

        @Override
        protected void onSwitchStart() {
            if (PerfStatsLogger.enabled) {
                AppLog.logAlert("animationStarted in " + (((double) (System.nanoTime() - switchStartNanos)) / 1000000D) + " ms");
                PerfStatsLogger.logStats("animationStarted");
            }
        }

        @Override
        protected void onPageRemoved(View page) {
            if (PerfStatsLogger.enabled) {
                PerfStatsLogger.logAndReset("onAfterChange+");
            }
        }

        @Override
        protected void onPageSwitched(PageIndex pageIndex) {
            m_tabView.setEnabled(true);

            // The tracker is moved to the shown page first, because currentPageIndex and the tab
            // indicator read it.
            final int currentPageIndex = BaseQuotesFragment.this.resolveIndex(pageIndex);
            pageTracker().setCurrentPage(currentPageIndex);

            PageHolder page = currentPage();
            // If no holder exists for the new index, the pages are synced with the tracker and the
            // lookup is repeated.
            if (page == null) {
                syncPages();
                page = currentPage();
            }
            QuotesAdapter currentAdapter = (QuotesAdapter) page.getAdapter();
            if (BaseQuotesFragment.this instanceof QuotesFragment) {
                QuotesTableRow.logError("onAfterChange.currentAdapter.loadPage:" + currentAdapter.getQuotePage());
            }
            currentAdapter.setPage(currentAdapter.getQuotePage());
            currentAdapter.applyToRows(m_tableRowListener);
            // Other pages are unsubscribed before this page resumes its quotes.
            unsubscribeForcedPages();
            currentAdapter.resumeQuotes();
            updatePageIndicator();
            checkDataAvailability();

            RecyclerView recycler = page.getRecycler();
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recycler.getLayoutManager();
            //Re-enable sticky headers that could be disabled on view changes
            lm.setStickyHeadersEnabled(true);
            // Sticky headers are re-enabled and scroll restored before column widths are reset and
            // the refresh is scheduled.
            currentAdapter.restoreScrollState(recycler);

            lm.resetColumnLayout(false);
            scheduleRefresh(currentAdapter);
            quotesSubscription().subscribeRows2();
            if (PerfStatsLogger.enabled) {
                double switchTime = ((double) (System.nanoTime() - switchStartNanos)) / 1000000D;
                AppLog.logAlert("animationFinished in " + switchTime + " ms");
            }
            getActivity().removeDialog(82);
        }

        /**
         * Asks each page's adapter to unsubscribe; an adapter that reports it did so is logged.
         */
        private void unsubscribeForcedPages() {
            List<PageHolder<QuotesAdapter>> pages = getPages();
            for (PageHolder page : pages) {
                QuotesAdapter a = (QuotesAdapter) page.getAdapter();
                if (a.unsubscribeData(false)) {
                    QuotesTableRow.logError("page " + a.getQuotePage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        void gotoPage3(int index) {
            gotoPage2(index, null);
        }

        /**
         * A higher index slides the new page in from the right, a lower one from the left, and an
         * equal one shows instantly; with current page 1, index 3 calls showPageLeft.
         */
        void gotoPage2(int index, Runnable afterScroll) {
            PageIndex pageIdx = new PageIndex(index);
            final int currentIndex = currentPageIndex();
            if (index > currentIndex) {
                showPageLeft(pageIdx, afterScroll);
            } else if (index < currentIndex) {
                showPageRight(pageIdx, afterScroll);
            } else {
                AppLog.info("QuotePageSwiper.gotoPage() no page change animation required");
                showPageInstant(pageIdx, afterScroll);
            }
        }

        @Override
        public void rebuild() {
            // After the rebuild the tracker index equals the current index, so the jump is the
            // instant case.
            super.rebuild();
            int index = pageTracker().getCurrentIndex();
            AppLog.info("QuotePageSwiper.refreshView() pageIndex=" + index);
            gotoPage3(index);
        }

        /**
         * Schedules the sort refresh for the current page, if one exists.
         */
        void initPages() {
            PageHolder current = currentPage();
            if (current != null) {
                final QuotesAdapter adapter = (QuotesAdapter) current.getAdapter();
                scheduleRefresh(adapter);
            }
        }

        /**
         * A page with a selection asks for sorted rows and ranks after 600 ms on the current
         * recycler; without a selection its sort is cleared at once.
         */
        private void scheduleRefresh(final QuotesAdapter adapter) {
            if (adapter.hasSelection()) {
                PageHolder page = m_pageSwiper.currentPage();
                if (page != null) {
                    page.getRecycler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.requestSortedRowsAndRanks();
                        }
                    }, 600);
                }
            } else {
                adapter.clearSort();
            }
        }
    }
}
