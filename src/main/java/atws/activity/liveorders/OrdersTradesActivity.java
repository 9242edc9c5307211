/*
 * Hosts the orders and trades screen as a single fragment and keeps its symbol search in step with
 * the shared LiveOrdersActivity subscription that the fragment owns. A search arrives through
 * intent extras or through the result of the contract query screen, which this activity writes
 * back into its own intent. Leaving the search removes those extras, clears the subscription
 * filters and tells the fragment. filterChanged is the common step after any filter change: it
 * rebuilds the toolbar title, navigation button and search view, and, unless forced, pushes the
 * filter down to the tabs. The fragment reference is captured in onAttachFragment, and the later
 * steps read it from there.
 */
package atws.activity.liveorders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.trades.TradeFilter;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.localization.AppResources;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import app.prompt.ContractInfo;
import app.prompt.SecType;
import app.orders2.Symbol;
import app.trades.TradeKey;

import java.util.ArrayList;
import java.util.List;

public class OrdersTradesActivity extends BaseSingleFragmentActivity implements NavigationRoot, TradeFilter<TradeKey>, ContentHost, PageConfigHost {

    private OrdersTradesFragment m_fragment;
    /**
     * Set when the column configuration screen returns RESULT_OK; read through columnsChanged()
     * and set or cleared through columnsChanged(boolean).
     */
    private boolean m_columnsChanged;

    public boolean columnsChanged() {
        return m_columnsChanged;
    }

    private boolean isSearchByConidEx() {
        return LiveOrdersBundleHelper.hasConidExchange(getIntent().getExtras());
    }

    private boolean isSearchBySymbol() {
        return LiveOrdersBundleHelper.hasLocalSearchText(getIntent().getExtras());
    }

    /**
     * True when the intent extras carry either a contract-and-exchange target or a local search
     * text, as judged by LiveOrdersBundleHelper.
     */
    public boolean isInSearchMode() {
        return isSearchByConidEx() || isSearchBySymbol();
    }

    public void columnsChanged(boolean changed) {
        m_columnsChanged = changed;
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Runs only on first creation, so a recreated activity does not show the info dialog
        // again.
        if (savedInstanceState == null) {
            tryToShowAllSwitchInfo();
        }
    }

    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OrdersTradesFragment) {
            m_fragment = (OrdersTradesFragment) fragment;
            // Calling getSubscription here makes the fragment look up, or create and register, its
            // shared subscription as soon as it attaches, so it exists for the later steps that
            // read it.
            m_fragment.getSubscription();
        }
    }

    // Shows the info dialog unless it was suppressed or the app is in background
    protected void tryToShowAllSwitchInfo() {
        if (!AbstractSuppressibleDialog.isSuppressed(35)
                && ApplicationSettings.instance.isShowAllOrders() && !ClientManager.getInstance().isBackground()) {
            showDialog(35);
        }
    }

    protected ActivityHost createFragment() {
        OrdersTradesFragment fragment = new OrdersTradesFragment();
        // The tab fragments are later given these same arguments, so the search keys in the intent
        // reach them too.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    protected OrdersTradesFragment fragment() {
        return (OrdersTradesFragment) super.fragment();
    }

    protected boolean enableTradeLaunchpad() {
        // Disabled only for a contract-and-exchange search.
        return !isSearchByConidEx();
    }

    protected boolean supportsTheming() {
        return true;
    }

    protected boolean isTransparent() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        // A search result shows the "Back" button instead of the "Hamburger" one
        if (m_fragment != null && m_fragment.getSubscription() != null) {
            Symbol symbol = m_fragment.getSubscription().getFilterState();
            if (symbol != null) {
                // With a valid symbol filter the screen is a search result and never a navigation
                // root; an invalid filter falls back to whether the screen was opened from the
                // navigation menu, as does an absent one below.
                return !Symbol.isValid(symbol) &&
                        fromNavMenu();
            }
        }
        return fromNavMenu();
    }

    @Override
    public void onNavMenuClick(View view) {
        // A symbol search takes priority, so the hamburger button then leaves the search instead
        // of opening the menu.
        if (isSearchBySymbol()) {
            exitFromSearch();
        } else if (!fromNavMenu()) {
            super.onBackPressed();
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        if (isSearchBySymbol()) {
            exitFromSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void exitFromSearch() {
        LiveOrdersActivity subscription = m_fragment.getSubscription();
        if (subscription != null) {
            Symbol symbol = subscription.getFilterState();
            // Filters are cleared only when there is no filter state or a valid one; the intent
            // extras and fragment arguments below are cleared in every case.
            if (symbol == null || Symbol.isValid(symbol)) {
                subscription.clearFilter((Object) this);
                subscription.applyTradesFilter((Object) this);
                // Orders are refiltered only when the saved current tab is the orders tab;
                // filterChanged(false) then refreshes the toolbar and both tabs.
                if (ApplicationSettings.instance.getOrdersTradesTabIndex() == OrdersTradesTab.ORDERS.index()) {
                    m_fragment.filterOrders();
                }
                filterChanged(false);
            }
        }
        Intent intent = getIntent();
        // Clears the search keys from the activity's intent so the search does not come back; the
        // fragment then clears them from its own and its tabs' arguments.
        intent.removeExtra("atws.activity.conidExchange");
        intent.removeExtra("atws.selectcontract.local_search_text");
        m_fragment.exitFromSearch();
    }

    public void processTradeLaunchpadClick(OrdersTradesTab page) {
        fragment().selectPage(page);
    }

    /**
     * Same reset as exitFromSearch, but it runs only when a subscription exists, also resubscribes
     * through the trades filter and restores the default toolbar title.
     */
    protected void orderSubmitSnackbarAction() {
        LiveOrdersActivity subscription = m_fragment.getSubscription();
        if (subscription != null) {
            //Reset the symbol filter
            subscription.clearFilter((Object) this);
            subscription.applyTradesFilter((Object) this);
            if (ApplicationSettings.instance.getOrdersTradesTabIndex() == OrdersTradesTab.ORDERS.index() ) {
                m_fragment.filterOrders();
            }
            filterChanged(false);
            subscription.getTradesFilter().resubscribeAll();
            Intent intent = getIntent();
            intent.removeExtra("atws.activity.conidExchange");
            intent.removeExtra("atws.selectcontract.local_search_text");
            m_fragment.exitFromSearch();
            setTwsToolbarTitle(null);
        }
    }

    @Override
    public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> configItems = null;
        if (fragment() != null) {
            configItems = fragment().configItemsList();
        }
        // When the fragment gives no items, for example because the current tab's fragment is not
        // yet created, a single ACTION item with an empty label is returned, so this method never
        // returns null.
        if (configItems == null) {
            configItems = new ArrayList<>();
            configItems.add(new PageConfigItem<>("", PageConfigItem.ItemType.ACTION, null, null, null));
        }

        return configItems;
    }

    @Override
    protected void onActivityResultGuarded(int rc, int res, Intent data) {
        if (res == RESULT_OK && rc == RequestCodes.CONFIGURE_COLUMNS) {
            m_columnsChanged = true;
        }

        // Result of the search launched from getSearchClickListener: a non-empty text is saved in
        // this activity's intent under the same key exitFromSearch removes, then applied as a
        // trade-name filter with this activity as caller, so setFilter takes its delegating
        // branch.
        if (res == RESULT_OK && rc == RequestCodes.QUERY_CONTRACT && data != null) {
            String filter = data.getStringExtra("atws.selectcontract.local_search_text");
            if (AppLog.isNotEmpty((CharSequence) filter)) {
                getIntent().putExtra("atws.selectcontract.local_search_text", filter);
                setFilter(TradeKey.ofName(filter), this, true);
                if (ApplicationSettings.instance.getOrdersTradesTabIndex() == OrdersTradesTab.ORDERS.index()) {
                    m_fragment.filterOrders();
                }
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // force is true, so the toolbar is rebuilt from the current filter without pushing the
        // filter to the tabs again on each resume.
        filterChanged(true);
    }

    @Override
    public boolean setFilter(TradeKey filter, Object caller, boolean isUserAction) {
        // Only calls made by this activity reach the subscription; any other caller, such as the
        // fragment's page listener, just gets a UI refresh through filterChanged(false) and a
        // false result.
        if (caller == this && m_fragment.getSubscription() != null) {
            return m_fragment.getSubscription().applyFilter(filter, caller, isUserAction);
        } else {
            filterChanged(false);
            return false;
        }
    }

    private void filterChanged(boolean force) {
        LiveOrdersActivity subscription = m_fragment.getSubscription();
        if (subscription != null) {
            Symbol symbol = subscription.getFilterState();
            // filtered drives both the title and the navigation type below.
            boolean filtered = Symbol.isValid(symbol);
            Intent intent = getIntent();
            if (isSearchByConidEx() && intent != null && intent.getExtras() != null) {
                ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntent(intent);
                CharSequence title = UiUtils.getSymbolFromIntent(intent);
                if (contract != null && contract.getQuoteItem() != null) {
                    ContractInfo c = contract.getQuoteItem();
                    String localSymbol = c.localSymbol();
                    String companyName = c.companyName();
                    // For CFD contracts the title uses the symbol and description in place of the
                    // local symbol and company name.
                    if (SecType.forCode(contract.getSecType()) == SecType.CFD) {
                        localSymbol = c.symbol();
                        companyName = c.description();
                    }
                    title = ContractDetailsActivity2.getDescription(contract.getSecType(), contract.getConidExchange(),
                            c.symbol(), localSymbol, companyName, c.exchange());
                }
                setTwsToolbarTitle(title);
            } else {
                // Without a contract-and-exchange search the title is the filter symbol's value,
                // or null, which setTwsToolbarTitle turns into the default screen title.
                setTwsToolbarTitle(filtered ? symbol.getValue() : null);
            }

            //Update the navigation button and the search view
            getTwsToolbar().setNavigationType(!filtered && fromNavMenu() ?
                    TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
            if (getTwsToolbar().getSearchView() != null) {
                getTwsToolbar().getSearchView().setVisibility(!filtered && fromNavMenu() ? View.VISIBLE : View.GONE);
            }
        }
        // Forced calls stop here, so the tabs are not refiltered.
        if (m_fragment != null && !force) m_fragment.filterChanged(false);
    }

    private void setTwsToolbarTitle(CharSequence title) {
        View spacer = getTwsToolbar().getTitleView().findViewById(R.id.spacer);
        if (spacer != null) {
            // The spacer shows only when there is no title.
            UiUtils.setVisibleOrGone(spacer, AppLog.isEmpty(title));
        }
        TextView titleView = (TextView) getTwsToolbar().getTitleView().findViewById(R.id.title);
        if (titleView != null) titleView.setText(AppLog.isNotEmpty(title) ? title : AppResources.getString(R.string.ORDERS_AND_TRADES));
    }

    @Override
    protected void addOrRemoveFabPlaceHolder() {
        fragment().addOrRemoveFabPlaceHolder();
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrdersTradesActivity.this, QueryContractActivity.class);
                // The search screen opens with a prompt text and the orders-and-trades search
                // mode; its result comes back through onActivityResultGuarded under
                // QUERY_CONTRACT.
                intent.putExtra("atws.selectcontract.local_search_text", AppResources.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES));
                intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.ORDERS_AND_TRADES);
                startActivityForResult(intent, RequestCodes.QUERY_CONTRACT);
            }
        };
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_search_3dot;
    }
}
