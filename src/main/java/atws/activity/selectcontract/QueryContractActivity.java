/*
 * Runs a contract search screen. Typing filters a list of recent searches from a local database by
 * prefix. Submitting a query asks the controller to run the search, and the controller calls
 * typeGroupLoaded with the responses. Those responses are grouped into tabs of a ViewPager.
 * m_listViewMode decides whether the recent list or the pager is visible, and m_supportedTabs
 * holds the adapters the pager is rebuilt from. Picking a contract ends in exitActivity or a
 * local-search exit, which set the result and then either finish, launch a redirect target, or
 * first collapse the activity stack.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import app.control.Control;
import atws.activity.base.ActivityCollapser;
import atws.activity.calendar.CalendarActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recent.search.RecentSearchDatabase;
import atws.shared.recent.search.RecentSearchItem;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.prompt.ContractInfo;
import app.prompt.ContractListResponse;
import app.prompt.MultiContractResponse;
import app.prompt.ResponseBase;
import app.prompt.SearchType;
import app.prompt.SecType;

public class QueryContractActivity extends AbstractContractSelectActivity implements PageConfigHost {
    /**
     * Result code set on back press. It differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a
     * caller can tell a back press from other cancels.
     */
    public static final int CANCEL_BY_BACKPRESS = 10;
    private String m_localSearchText;
    /**
     * Starts as RECENT_SEARCH, so the first setListViewMode call in onCreate skips the visibility
     * switch and only sets the recent adapter.
     */
    private ContractSelectController.SearchMode m_listViewMode = ContractSelectController.SearchMode.RECENT_SEARCH;
    private final RecentSearchItemClickListener m_recentSearchItemClickListener = new RecentSearchItemClickListener();
    private ListAdapter m_recentAdapter;
    private ListView m_list;

    /**
     * Read once when the activity is constructed. It gates the menu button, the search settings
     * item and whether company search is offered.
     */
    private final boolean m_allowSearchByCompanyName = Control.getInstance().stopAuth().isSecureAuthInUse();

    /**
     * When true, finishExit only sets the result and never starts a redirect activity.
     */
    private boolean m_returnOnExit;
    private String m_redirectTo;
    private boolean m_collapseStackOnExit;
    private boolean m_inlineSearchMode;
    private String[] m_secTypeFilter;
    private String[] m_secTypeFilterSecondary;
    private String m_companySearchSecTypes;
    private TextView m_secondaryHeader;
    /**
     * Nullable; null is passed to the card adapter as false. It is kept in the controller across
     * instance-state saves as the pending result.
     */
    private Boolean m_showRestrictedSecTypes;
    /**
     * Insertion order is tab order: the instruments tab is put first, then stock-type tabs in
     * SecType.getStockTypes order.
     */
    private LinkedHashMap<String, BaseQueryContractAdapter> m_supportedTabs = new LinkedHashMap<>();
    private EditText m_editor;
    // in some case we don't need to listen text input(like
    // setting text programmatically), so this variable is used for it
    private boolean m_preventTextChangeListener;
    private RecentSearchDatabase m_recentHelper;
    private View m_closeButton;
    private View m_searchButton;
    private View m_menuButton;
    private String m_contractQuery;
    private ViewPager m_viewPager;
    private TabLayout m_tabs;
    private QueryContractPagerAdapter m_pagerAdapter;
    private AppBarLayout m_appbarLayout;
    /**
     * Non-null only when the caller asked for a local search. It makes typeGroupLoaded filter
     * results through ContractSearchFilter and strip the query after the first colon.
     */
    private ContractSearchFilter.SelectTab m_localSearchMode;
    private Character m_orderSideExtras;
    /**
     * Built lazily on the first configItemsList call and reused afterwards.
     */
    private ArrayList<PageConfigItem<? extends Object>> m_pageConfigContexts;
    /**
     * Kept so onResumeGuarded can remove the previous watcher before adding a new one.
     */
    private SimpleTextWatcher m_textWatcher;

    /**
     * Return true if the activity is designed to return result on exit. The
     * result return even if extras parameter "REDIRECT_TO" have been set.
     */
    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Called first so the controller is obtained and told the inline mode before any view
        // wiring.
        getSubscription();
        setContentView(R.layout.contract_search);

        m_list = (ListView) findViewById(R.id.ListContractTypes);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // Filters are reset before reading extras, so an intent without extras leaves them null.
        m_secTypeFilter = null;
        m_secTypeFilterSecondary = null;
        m_companySearchSecTypes = null;
        m_localSearchText = null;

        if (intent != null) {
            initExtras(intent);
        }

        m_appbarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        m_tabs = (TabLayout) findViewById(R.id.tabs);

        m_viewPager = (ViewPager) findViewById(R.id.contract_pager);
        m_pagerAdapter = new QueryContractPagerAdapter();
        m_viewPager.setAdapter(m_pagerAdapter);
        m_viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabs));
        // Keeps the controller's type group index in step with the visible page, so the selected
        // tab can be restored later.
        m_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ContractSelectController subscription = subscription();
                if (subscription != null) {
                    subscription.setTypeGroupIndex(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        m_searchButton = findViewById(R.id.searchTool);
        m_searchButton.setOnClickListener(m_clickListener);
        UiUtils.setContentDescriptionRes(m_searchButton, R.string.SEARCHING, "SEARCH");

        m_editor = (EditText) findViewById(R.id.EditTextContractSelect);
        m_editor.setOnKeyListener(m_keyListener);

        // The IME search action and the ENTER key in m_keyListener both hide the keyboard and run
        // the same executeSearch.
        m_editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
                    executeSearch();
                    return true;
                }
                return false;
            }
        });

        m_closeButton = findViewById(R.id.EditTextContractClear);

        if (m_closeButton != null) {
            UiUtils.setContentDescriptionRes(m_closeButton, R.string.CLEARING, "CLEAR");
            m_closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_editor != null) {
                        m_editor.setText(""); // $NON-NLS-1$
                        UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
                    }
                }
            });
        }

        m_menuButton = findViewById(R.id.vertical_ellipsis_icon_id);
        m_secondaryHeader = (TextView) findViewById(R.id.secondaryHeader);

        m_recentHelper = new RecentSearchDatabase(getApplicationContext());
        // An empty prefix matches every stored item, so a size of zero means no search has been
        // recorded yet.
        m_secondaryHeader.setText(m_recentHelper.findByPrefix("").size() == 0 ? R.string.NO_RECENTLY_SEARCHED_INSTRUMENTS
                : R.string.RECENT_INSTRUMENTS);

        // A query passed in the extras is searched immediately, without waiting for user input.
        if (m_contractQuery != null) {
            m_editor.setText(m_contractQuery);
            executeSearch();
        }

        m_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A value of 1 is the touch-scroll state, so the keyboard hides as soon as the
                // user drags the list.
                if (scrollState == 1) {
                    UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        m_list.setOnItemClickListener(m_recentSearchItemClickListener);
        setListViewMode(m_listViewMode);
    }

    /**
     * Only overwrites fields when extras exist. On a new intent without extras, earlier values
     * stay in place.
     */
    private void initExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            m_returnOnExit = extras.getBoolean("atws.form.selectcontract.returnToParent");
            m_secTypeFilter = extras.getStringArray("atws.form.selectcontract.secTypeFilter");
            m_secTypeFilterSecondary = extras.getStringArray("atws.form.selectcontract.secTypeFilterSecondary");
            m_companySearchSecTypes = extras.getString("atws.form.selectcontract.companySearchSecTypes");
            m_localSearchText = extras.getString("atws.selectcontract.local_search_text");
            m_localSearchMode = (ContractSearchFilter.SelectTab) extras.getSerializable("atws.selectcontract.local_search_mode");
            m_contractQuery = extras.getString("atws.form.selectcontract.contractQuery");
            m_collapseStackOnExit = extras.getBoolean("atws.intent.collapse.stack.on.done", false);
            m_inlineSearchMode = extras.getBoolean("atws.form.selectcontract.inlineSearchMode", false);
            m_redirectTo = extras.getString("atws.selectcontract.redirect_to");
            // getChar returns a primitive that is autoboxed here, so the field is set whenever
            // extras exist, even if the key is absent.
            m_orderSideExtras = extras.getChar("atws.act.contractdetails.orderSide");
        }
    }

    @Override
    protected void onResumeGuarded() {
        ContractSelectController controller = subscription();
        controller.setLaunchedActivity(false);
        // Removing the old watcher first stops watchers piling up over repeated resumes; otherwise
        // each edit would run the recent search once per resume.
        m_editor.removeTextChangedListener(m_textWatcher);
        m_textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The flag is raised while text is set programmatically, so that text does not
                // switch the view back to recent mode. Button visibility is still updated.
                if (!m_preventTextChangeListener) {
                    executeRecentSearch();
                }
                toggleVisibilities(editable);
            }
        };
        m_editor.addTextChangedListener(m_textWatcher);
        // The super call runs after the watcher is installed and before the recent list is
        // refreshed.
        super.onResumeGuarded();

        // A resume while results are showing keeps the result pager instead of replacing it with
        // recent items.
        if (m_listViewMode != ContractSelectController.SearchMode.QUERY_RESULT) {
            executeRecentSearch();
        }
        toggleVisibilities(m_editor.getText());
    }

    @Override
    protected void onPause() {
        // Trims the recent-search store to its limit and closes it each time the screen goes to
        // the background.
        m_recentHelper.trimToLimit();
        m_recentHelper.close();
        super.onPause();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        ContractSelectController contractSelectController;
        // Only a cancel from a child launched with a request code other than CANCEL_IGNORED is
        // handled. Depending on the controller, this screen either finishes too or the controller
        // shows the type groups again.
        if (requestCode != RequestCodes.CANCEL_IGNORED && resultCode == Activity.RESULT_CANCELED && ((contractSelectController = subscription()) != null)) {
            if (contractSelectController.isFinishOnResult()) {
                contractSelectController.finishIfRequested(this);
            } else {
                contractSelectController.showTypeGroups();
            }
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        ContractSelectController contractSelectController = (ContractSelectController) super.getSubscription();
        // Each lookup of the controller also passes the current inline search flag to it.
        contractSelectController.propagateSubscribed(m_inlineSearchMode);
        return contractSelectController;
    }

    // hide buttons within input box which can not be used at current moment.
    private void toggleVisibilities(Editable editable) {
        // With empty text the clear and search buttons hide. The menu shows only when company
        // search is allowed and the caller did not fix the company search sec types.
        if (editable.length() == 0) {
            m_closeButton.setVisibility(View.GONE);
            m_searchButton.setVisibility(View.GONE);
            UiUtils.setVisibleOrGone(m_menuButton, m_allowSearchByCompanyName && m_companySearchSecTypes == null);
        } else {
            m_closeButton.setVisibility(View.VISIBLE);
            m_searchButton.setVisibility(View.VISIBLE);
            m_menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only for text with a non-space character and a logged-in user store. Sec types come
     * from the extras if given, else from the user's stored search filter. For example, secure
     * auth with a filter of stock types gives SYMBOL_AND_COMPANY; an empty filter gives SYMBOL
     * scope and null sec types.
     */
    private void executeSearch() {
        Editable query = m_editor.getText();
        PersistentStore userStorage = UserPersistentStorage.getStore();
        if (acceptSymbol(query) && userStorage != null) {
            setListViewMode(ContractSelectController.SearchMode.QUERY_RESULT);
            String searchSecTypes = m_companySearchSecTypes != null ? m_companySearchSecTypes : userStorage.getSearchFilter();
            subscription().applySearch(
                    query.toString(),
                    Control.getInstance().stopAuth().isSecureAuthInUse() && AppLog.isNotEmpty(searchSecTypes)
                            ? SearchType.Scope.SYMBOL_AND_COMPANY : SearchType.Scope.SYMBOL,
                    (AppLog.isNotEmpty(searchSecTypes) ? searchSecTypes : null));
        }
    }

    /**
     * The prefix is trimmed, so "  ib " looks up "ib". A new adapter is made on each call and then
     * installed by setListViewMode.
     */
    private void executeRecentSearch() {
        ArrayList<RecentSearchItem> search = m_recentHelper.findByPrefix(m_editor.getText().toString().trim());
        m_recentAdapter = new ArrayAdapter<>(this, R.layout.contract_search_recent_item, R.id.recentSymbolTextView, search);

        setListViewMode(ContractSelectController.SearchMode.RECENT_SEARCH);
    }

    /**
     * Change ListView mode for given.
     * Control for UI visibility.
     *
     * @param mode, new mode for ListViewSelector
     * @see atws.activity.selectcontract.ContractSelectController.SearchMode for details values
     */
    private void setListViewMode(ContractSelectController.SearchMode mode) {
        switch (mode) {
        case RECENT_SEARCH:
            if (m_listViewMode != mode) {
                m_viewPager.setVisibility(View.GONE);
                m_tabs.setVisibility(View.GONE);
                m_list.setVisibility(View.VISIBLE);
                m_secondaryHeader.setVisibility(View.VISIBLE);
                getWindow().setBackgroundDrawable(new ColorDrawable(UiUtils.resolveThemeColor(this, android.R.attr.windowBackground)));
            }
            m_list.setAdapter(m_recentAdapter);
            break;
        case QUERY_RESULT:
            if (m_listViewMode != mode) {
                m_secondaryHeader.setVisibility(View.GONE);
                m_viewPager.setVisibility(View.VISIBLE);
                m_list.setVisibility(View.GONE);
                getWindow().setBackgroundDrawable(new ColorDrawable(UiUtils.resolveThemeColor(this, R.attr.def_list_bg)));
            }
            break;
        default:
            // An unsupported mode is only logged, yet it is still stored as the current mode
            // below.
            AppLog.debug("Unsupported ListViewMode arrived. " + mode);
            break;
        }

        m_listViewMode = mode;
    }

    /**
     * Only the space character counts as blank: "   " is rejected, " A" is accepted, and other
     * whitespace such as a tab is accepted.
     */
    private boolean acceptSymbol(Editable symbol) {
        if (symbol == null || symbol.length() == 0) {
            return false;
        }

        for (int i = 0; i < symbol.length(); i++) {
            if (symbol.charAt(i) != ' ') {
                return true;
            }
        }

        return false;
    }

    /**
     * Called with a batch of search responses. If the controller's mode is RECENT_SEARCH, the
     * saved state restores the recent list and the mode is reset to UNSPECIFIED, so the next load
     * shows results. Otherwise the first response's title, or the query if that is empty, is
     * stored upper-cased as a recent search when it has no errors. The responses are then grouped
     * into tabs.
     */
    void typeGroupLoaded(final ArrayList<ResponseBase> data, final String query, final int tabIndex) {
        final ContractSelectController controller = subscription();
        final ContractSelectController.SearchMode mode = controller.getSearchMode();
        if (mode != null && mode == ContractSelectController.SearchMode.RECENT_SEARCH) {
            setListViewMode(mode);
            subscription().setSearchMode(ContractSelectController.SearchMode.UNSPECIFIED);
            m_supportedTabs.clear();
        } else {
            setListViewMode(ContractSelectController.SearchMode.QUERY_RESULT);

            if (data != null && !data.isEmpty()) {
                // Only the first response decides the recent-search entry and its error check.
                String searchQuery = data.get(0).getTitle();
                if (AppLog.isEmpty(searchQuery)) {
                    searchQuery = query;
                }

                if (searchQuery != null && !data.get(0).hasErrors()) {
                    RecentSearchItem item = new RecentSearchItem(searchQuery.toUpperCase(), System.currentTimeMillis());
                    m_recentHelper.upsert(item);
                    m_secondaryHeader.setText(R.string.RECENT_INSTRUMENTS);
                }

                final String instrumentLabel = AppResources.getString(R.string.INSTRUMENT);
                final HashMap<String, List<ContractListResponse>> allCompanies = new HashMap<>();
                List<MultiContractResponse> tmp = null;

                // MultiContractResponse results form the instruments tab. Other responses are
                // treated as ContractListResponse and grouped by each tag's short label, so one
                // response can fall into several groups. A list response with no tags is only logged.
                for (final ResponseBase result : data) {
                    if (result instanceof MultiContractResponse) {
                        if (tmp == null) {
                            tmp = new ArrayList<>();
                        }
                        tmp.add((MultiContractResponse) result);
                        continue;
                    }

                    ContractListResponse listResponse = (ContractListResponse) result;
                    if (listResponse.getTags() != null) {
                        for (SecType secType : listResponse.getTags()) {
                            if (!allCompanies.containsKey(secType.getShortLabel())) {
                                allCompanies.put(secType.getShortLabel(), new ArrayList<ContractListResponse>());
                            }

                            allCompanies.get(secType.getShortLabel()).add(listResponse);
                        }
                    } else {
                        AppLog.logWithFlag(result.getTitle(), true);
                    }
                }

                m_supportedTabs.clear();
                // In local search mode only the part before the first colon is used, so
                // "AAPL:SMART" becomes "AAPL". The filter's callback says whether a local match
                // exists.
                if (m_localSearchMode != null) {
                    final List<MultiContractResponse> finalTmp = tmp;
                    new ContractSearchFilter(new ContractSearchFilter.ResultCallback() {
                        public void onResult(boolean hasResult) {
                            String symbol = query.split(":")[0];
                            showSearchResults(symbol, tabIndex, finalTmp, instrumentLabel, allCompanies, hasResult);
                        }
                    }).resolveTab(m_localSearchMode, query.split(":")[0]);
                } else {
                    showSearchResults(query, tabIndex, tmp, instrumentLabel, allCompanies, false);
                }

            } else {
                // No data still rebuilds the pager with no tabs, so stale pages from an earlier
                // search are removed.
                m_supportedTabs.clear();
                refreshPages(query, tabIndex);
            }
        }
    }

    /**
     * Fills m_supportedTabs for refreshPages. The instruments tab is added only if its adapter
     * keeps at least one item after applying the sec type filters. Each stock type found in
     * allCompanies adds a company tab. The local search text and calendar flag are passed only
     * when localSearch is true.
     */
    void showSearchResults(final String symbol, final int tabIndex, final List<MultiContractResponse> multiResults, final String instrumentLabel,
            final HashMap<String, List<ContractListResponse>> allCompanies, boolean localSearch) {

        if (multiResults != null) {
            // Restores the restricted-sec-types flag saved by the controller. The no-results
            // callback below sets it to true, and the next instance-state save keeps it.
            m_showRestrictedSecTypes = subscription().getPendingResult();
            QueryContractCardAdapter.NoResultsCallback callback = new QueryContractCardAdapter.NoResultsCallback() {
                @Override
                public void onNoResults() {
                    m_showRestrictedSecTypes = true;
                }
            };
            final QueryContractCardAdapter instrumentsAdapter = new QueryContractCardAdapter(
                    QueryContractActivity.this,
                    m_secTypeFilter,
                    m_secTypeFilterSecondary,
                    localSearch ? m_localSearchText : null,
                    localSearch && m_localSearchMode == ContractSearchFilter.SelectTab.CALENDAR,
                    symbol,
                    !m_returnOnExit,
                    m_showRestrictedSecTypes == null ? false : m_showRestrictedSecTypes,
                    callback);

            instrumentsAdapter.setItems(multiResults);
            if (instrumentsAdapter.getItems().size() != 0) {
                m_supportedTabs.put(instrumentLabel, instrumentsAdapter);
            }
        }

        final List<SecType> stocksSecTypes = SecType.getStockTypes();
        for (SecType secType : stocksSecTypes) {
            String stockType = secType.getShortLabel();
            if (allCompanies.containsKey(stockType)) {
                CompanySearchAdapter companySearchAdapter = new CompanySearchAdapter(QueryContractActivity.this);
                companySearchAdapter.setItems(allCompanies.get(stockType));
                m_supportedTabs.put(stockType, companySearchAdapter);
            }
        }

        // A toast tells the user nothing matched, but the pager is still refreshed below so it
        // shows no tabs.
        if (m_supportedTabs.isEmpty()) {
            Toast.makeText(QueryContractActivity.this, R.string.QUOTES_MSG_1, Toast.LENGTH_SHORT).show();
        }

        refreshPages(symbol, tabIndex);
    }

    /**
     * Repopulate every available tab with data
     *
     * @param symbol of searched data
     */
    void refreshPages(String symbol, int tabIndex) {
        Pattern pattern = null;
        if (symbol != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < symbol.length(); i++) {
                char ch = symbol.charAt(i);
                if (Character.isDigit(ch) || Character.isAlphabetic(ch)) {
                    sb.append(ch);
                    sb.append("\\s*");
                }
            }

            try {
                pattern = Pattern.compile(sb.toString().toLowerCase()
                        .replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0").replaceAll("\\*\\*", "*"));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        m_pagerAdapter.reInitViews(m_viewPager, getLayoutInflater(), m_supportedTabs, pattern);
        // Old tabs are removed before setupWithViewPager so the strip matches the new page set.
        m_tabs.removeAllTabs();
        m_tabs.setupWithViewPager(m_viewPager);

        if (m_pagerAdapter.getCount() > 1) {
            m_tabs.setVisibility(View.VISIBLE);
            m_tabs.getTabAt(tabIndex).select();
        } else {
            m_tabs.setVisibility(View.GONE);
        }

        // Expands the app bar so the tabs and search box are visible after a refresh.
        m_appbarLayout.setExpanded(true);
    }

    /**
     * Check is filtered symbol list is empty
     * Show message to user if empty
     */
    void checkEmptyList() {
        // Uses the same empty test as showSearchResults, but reports through showMessage instead
        // of a toast.
        if (m_supportedTabs.keySet().size() == 0) {
            //So we have no data and need to inform user
            showMessage(AppResources.getString(R.string.QUOTES_MSG_1));
        }
    }

    /**
     * Use this to close Activity happy
     */
    void exitActivity(ContractSelectedParcelable selectedParcelable) {
        Intent intent = new Intent();
        intent.putExtra("atws.contractdetails.data", selectedParcelable);
        putContractExtras(intent, selectedParcelable);

        if (m_orderSideExtras != null) {
            intent.putExtra("atws.act.contractdetails.orderSide", m_orderSideExtras);
        }

        if (SwiftOrderActivity.class.getName().equals(m_redirectTo)) {
            subscription().subscribeAndLaunch(intent, selectedParcelable);
        } else {
            finishExit(intent);
        }
    }

    /**
     * Bulk variant: the whole array goes under the bulk key, while the single-value extras and any
     * swift order launch use the first element only, so the array must not be empty.
     */
    void exitActivity(ContractSelectedParcelable[] selectedParcelables) {
        Intent intent = new Intent();
        intent.putExtra("atws.contractdetails.data.bulk", selectedParcelables);
        putContractExtras(intent, selectedParcelables[0]);

        if (m_orderSideExtras != null) {
            intent.putExtra("atws.act.contractdetails.orderSide", m_orderSideExtras);
        }

        if (SwiftOrderActivity.class.getName().equals(m_redirectTo)) {
            subscription().subscribeAndLaunch(intent, selectedParcelables[0]);
        } else {
            finishExit(intent);
        }
    }

    /**
     * Put contract data to the intent extras
     */
    private void putContractExtras(Intent intent, ContractSelectedParcelable selectedParcelable) {
        intent.putExtra("atws.activity.conidExchange", selectedParcelable.getQuoteId());
        intent.putExtra("atws.activity.secType", selectedParcelable.getQuoteItem().secType());
        intent.putExtra("atws.activity.symbol", selectedParcelable.getQuoteItem().symbol());
        intent.putExtra("atws.activity.exchange", selectedParcelable.getQuote().exchange());
    }

    /**
     * Forces return-on-exit, so finishExit only sets the result with the typed text and finishes
     * instead of launching a redirect.
     */
    void exitActivityForLocalSearch(final String text) {
        Intent intent = new Intent();
        intent.putExtra("atws.selectcontract.local_search_text", text);
        m_returnOnExit = true;
        finishExit(intent);
    }

    /**
     * Calendar local search always targets CalendarActivity. In inline mode it returns instead,
     * because m_returnOnExit becomes true and no activity is launched. Other modes use the
     * redirect from the extras.
     */
    void exitActivityForLocalSearchByConidEx(final String conidex) {
        final Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidex);

        if (m_localSearchMode == ContractSearchFilter.SelectTab.CALENDAR) {
            if (m_inlineSearchMode) {
                m_returnOnExit = true;
            }
            finishExit(intent, CalendarActivity.class.getName());
        } else {
            finishExit(intent);
        }
    }

    private void finishExit(final Intent intent) {
        finishExit(intent, m_redirectTo);
    }

    /**
     * Always sets RESULT_OK. Unless returning, a run-once task resolves className to a class,
     * falling back to the navigation's default redirect activity when the name is null or not
     * found. Inline mode starts it with CLEAR_TOP; otherwise it starts for a REDIRECTED_ACTIVITY
     * result. With stack collapse, the task runs from the collapse callback and this method never
     * calls finish; without it, the task runs at once and the activity finishes.
     */
    private void finishExit(final Intent intent, final String className) {
        setResult(Activity.RESULT_OK, intent);

        if (!m_returnOnExit) {
            Runnable runnable = new Runnable() {
                // Guards against the launch running twice if the collapse callback fires more than
                // once.
                private boolean ran;

                @Override
                public void run() {
                    if (!ran) {
                        // run only once
                        ran = true;

                        Class<?> klass = null;
                        if (className != null) {
                            try {
                                klass = Class.forName(className);
                            } catch (ClassNotFoundException ignore) {
                            }
                        }
                        intent.setClass(QueryContractActivity.this, klass == null ? Providers.getNavigation().defaultRedirectActivity() : klass);
                        if (m_inlineSearchMode) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            startActivityForResult(intent, RequestCodes.REDIRECTED_ACTIVITY);
                        }
                    }
                }
            };

            if (m_collapseStackOnExit) {
                ActivityCallback forwardIntentCallback = new ActivityCallback() {
                    @Override
                    public void onCollapsed(Activity activity, boolean thisActivity) {
                        runnable.run();
                    }

                    @Override
                    public boolean handleDone(Activity activity) {
                        return false;
                    }
                };

                ActivityCollapser.getInstance().collapseToRoot(this, forwardIntentCallback);
            } else {
                runnable.run();
            }
        }

        if (!m_collapseStackOnExit) {
            finish();
        }
    }

    /**
     * When the wheel is available, the symbol, sec type and a landscape hint are added to the
     * intent. Otherwise a toast shows on the UI thread and the redirect is cleared, so finishExit
     * falls back to the default redirect activity unless returning on exit.
     */
    public void openWheelIfAvailable(Intent intent, ContractInfo contractInfo, boolean isAvailable) {
        if (isAvailable) {
            intent.putExtra("atws.activity.symbol", contractInfo.symbol());
            intent.putExtra("atws.activity.secType", contractInfo.secType());
            intent.putExtra("atws.contractdetails.misc", "force_landscape");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(QueryContractActivity.this, R.string.WHEEL_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
                }
            });

            m_redirectTo = null;
        }

        finishExit(intent);
    }

    /**
     * Moves one page left and stops at the first page. The app bar is expanded even when the page
     * does not change.
     */
    public void prevTab() {
        int current = m_viewPager.getCurrentItem();
        current--;
        if (current >= 0) {
            m_viewPager.setCurrentItem(current);
        }
        m_appbarLayout.setExpanded(true);
    }

    /**
     * Moves one page right and stops at the last page, as counted by the pager's adapter.
     */
    public void nextTab() {
        int current = m_viewPager.getCurrentItem();
        current++;
        if (current < m_viewPager.getAdapter().getCount()) {
            m_viewPager.setCurrentItem(current);
        }
        m_appbarLayout.setExpanded(true);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // state is kept in the controller instead of the Bundle
        subscription().setSearchMode(m_listViewMode);
        subscription().setPendingResult(m_showRestrictedSecTypes);
    }

    @Override
    void makeSnackbar(String text) {
        Snackbar.make(findViewById(R.id.coordinator_layout), text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        // The controller both creates and binds the dialog for this id; other ids go to the base
        // class.
        case 127:
            return subscription().createDialog(this);
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case 127:
            subscription().bindDialog(dialog);
            break;
        default:
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        initExtras(intent);
        setListViewMode(ContractSelectController.SearchMode.RECENT_SEARCH);
        if (m_contractQuery != null) {
            m_editor.setText(m_contractQuery);
            executeSearch();
        } else {
            m_editor.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the base handling so the caller gets CANCEL_BY_BACKPRESS.
        setResult(CANCEL_BY_BACKPRESS);
        super.onBackPressed();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_query_contract;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        if (null == m_pageConfigContexts) {
            m_pageConfigContexts = new ArrayList<>();

            if (m_allowSearchByCompanyName) {
                final Runnable searchSettings = new Runnable() {
                    public void run() {
                        startActivity(new Intent(QueryContractActivity.this, Providers.getNavigation().getFilterResultActivityClass()));
                    }
                };
                PageConfigItem settings = new PageConfigItem<>(AppResources.getString(R.string.SEARCH_SETTINGS),
                        PageConfigItem.ItemType.ACTION, searchSettings, null, "SearchSettings");
                m_pageConfigContexts.add(settings);
            }
        }
        return m_pageConfigContexts;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    private final View.OnClickListener m_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
            executeSearch();
        }
    };

    private final View.OnKeyListener m_keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down event of ENTER starts a search and is consumed; every other key
            // and action returns false so the editor handles it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
                    executeSearch();
                    return true;
                default:
                }
            }

            return false;
        }
    };

    /**
     * Puts the chosen recent query into the editor with the text watcher suppressed. Without that,
     * the watcher would run a recent search and switch back to the recent list before the real
     * search runs.
     */
    private class RecentSearchItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            RecentSearchItem item = (RecentSearchItem) adapterView.getItemAtPosition(position);
            m_preventTextChangeListener = true;
            m_editor.setText(item.getQuery());
            m_preventTextChangeListener = false;

            UiUtils.hideSoftInput(QueryContractActivity.this, m_editor.getWindowToken());
            executeSearch();
        }
    }
}
