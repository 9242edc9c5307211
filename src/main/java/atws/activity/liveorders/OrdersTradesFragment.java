/*
 * Builds the two-tab orders and trades view, a ViewPager with a TabLayout, and links those tab
 * fragments to one shared LiveOrdersActivity subscription. The subscription is looked up by key,
 * or created and registered on first use, and each tab hands its own subscription to it when it
 * attaches. Filter changes flow down from the activity through filterChanged and filterOrders,
 * while page selection flows up through getParent to the hosting TradeFilter. Dialog creation and
 * config items are delegated to the tab fragments, orders tab first.
 */
package atws.activity.liveorders;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.base.OrderSubscriptionCallback;
import atws.activity.trades.TradeFilter;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.AccountChoicerHolder;
import app.control.Control;
import app.orders2.Symbol;

import java.util.List;

public class OrdersTradesFragment extends BaseFragment implements OrderSubscriptionCallback {

    private TabLayout m_tabs;
    private ViewPager m_pager;
    private OrdersPagerAdapter m_adapter;
    private LiveOrdersActivity m_subscription;
    private AccountChoicerHolder m_accountChooser;
    private OrdersFragment m_ordersFragment;
    private TradesFragment m_tradesFragment;

    /**
     * Created lazily with this fragment's own arguments, so a pending search in those arguments
     * reaches the tab; after recreation the field is set from the restored child fragments
     * instead.
     */
    public OrdersFragment ordersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new OrdersFragment();
            m_ordersFragment.setArguments(getArguments());
        }
        return m_ordersFragment;
    }

    public TradesFragment tradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
        }
        return m_tradesFragment;
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orders_and_trades, parent, false);

        m_accountChooser = AccountChoicerHolder.create(getActivity());
        ViewGroup selector = (ViewGroup) view.findViewById(R.id.account_selector_container);
        m_accountChooser.addTo(selector);
        // The account selector is hidden only when no primary chooser is set and the login name is
        // empty.
        if (!Control.getInstance().isPrimaryChooserSet() && AppLog.isEmpty((CharSequence) Control.getInstance().getLoginName())) {
            selector.setVisibility(View.GONE);
        }

        m_pager = (ViewPager) view.findViewById(R.id.viewpager);
        m_tabs = (TabLayout) view.findViewById(R.id.tabs);

        m_adapter = new OrdersPagerAdapter(getChildFragmentManager());
        m_pager.setAdapter(m_adapter);

        // Integer.MAX_VALUE marks a missing destination tab, in which case the last tab saved in
        // the settings is used.
        int selectedTabIdx = Integer.MAX_VALUE;
        Bundle args = getArguments();
        if (args != null) {
            selectedTabIdx = args.getInt("atws.activity.orderstrades.destination.tab", Integer.MAX_VALUE);
        }

        if (selectedTabIdx == Integer.MAX_VALUE)
            selectedTabIdx = ApplicationSettings.instance.getOrdersTradesTabIndex();

        // The page is set before the tabs are wired up, so the tab strip starts on that page.
        m_pager.setCurrentItem(selectedTabIdx);
        m_tabs.setupWithViewPager(m_pager);

        // The empty overrides skip the base listener's scroll handling; only page selection is
        // passed on to it through super.
        m_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabs) {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The chosen tab is saved first, so the activity's checks of the saved tab index
                // see the new page.
                ApplicationSettings.instance.setOrdersTradesTabIndex(position);
                // The listener itself is the caller, so the activity's setFilter only refreshes
                // the UI rather than applying the filter.
                getParent().setFilter(getSubscription().getFilterState(), this, false);
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // After recreation the child manager has already restored the tab fragments; linking them
        // here keeps ordersFragment() and tradesFragment() from creating second copies.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isAuthenticating()) {
                AppLog.warn(" fragments: " + fragments);
            }
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OrdersFragment) {
                        m_ordersFragment = (OrdersFragment) fragment;
                    } else if (fragment instanceof TradesFragment) {
                        m_tradesFragment = (TradesFragment) fragment;
                    } else {
                        AppLog.logAlert("OrdersTradesFragment: unknown fragment type" + fragment);
                    }
                }
            }
        }

        return view;
    }

    @Override
    protected void onResumeGuarded() {
        m_accountChooser.resume();
        // A forced call does nothing in this class, so the tabs' filters stay as they are.
        filterChanged(true);
    }

    @Override
    public void onPause() {
        m_accountChooser.pause();
        super.onPause();
    }

    protected void addOrRemoveFabPlaceHolder() {
        ordersFragment().addOrRemoveFabPlaceHolder();
        tradesFragment().addOrRemoveFabPlaceHolder();
    }

    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        LiveOrdersActivity sub = getSubscription();
        if (childFragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) childFragment;
            // Each tab's subscription is handed to the shared subscription as soon as the tab
            // attaches.
            sub.setTable(m_ordersFragment.getSubscription());

        } else if (childFragment instanceof TradesFragment) {
            // The trades tab's subscription becomes the trades filter that the activity later
            // clears, reapplies and resubscribes.
            m_tradesFragment = (TradesFragment) childFragment;
            sub.setTradesFilter(m_tradesFragment.getSubscription());
        }
    }

    protected void selectPage(OrdersTradesTab page) {
        m_pager.setCurrentItem(page.index());
    }

    void filterOrders() {
        // Reads the filter from the orders table held by the subscription, not from
        // getFilterState, and passes its value or null to the orders tab.
        Symbol filter = getSubscription().getTable().getFilter();
        ordersFragment().onFilter(filter != null ? filter.getValue() : null);
    }

    public void filterChanged(boolean force) {
        // Only unforced calls push the current filter state to both tabs; a null state clears the
        // orders filter.
        if (!force) {
            tradesFragment().filterChanged();
            ordersFragment().onFilter(getSubscription().getFilterState() != null ? getSubscription().getFilterState().getValue() : null);
        }
    }

    void exitFromSearch() {
        // Clears the search keys from this fragment's arguments and from the arguments of both
        // tabs.
        LiveOrdersBundleHelper.clearSearchExtras(getArguments());
        LiveOrdersBundleHelper.clearSearchExtras(m_tradesFragment.getArguments());
        LiveOrdersBundleHelper.clearSearchExtras(m_ordersFragment.getArguments());
    }

    public LiveOrdersActivity getSubscription() {
        // A subscription already registered under this fragment's key is reused first, so it
        // outlives fragment recreation; only when none is found is a new one created and
        // registered.
        if (m_subscription == null) {
            m_subscription = (LiveOrdersActivity)locateSubscription(createSubscriptionKey());
        }
        if (m_subscription == null) {
            m_subscription = new LiveOrdersActivity(createSubscriptionKey());
            SubscriptionManager.addSubscription(m_subscription);
        }
        return m_subscription;
    }

    public void setSubscription(LiveOrdersActivity sub) {
        m_subscription = sub;
    }

    @Override
    public boolean onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        // The orders tab gets the first chance, then the trades tab, then the base class; the
        // first to return true wins.
        if (m_ordersFragment != null && m_ordersFragment.onPrepareDialog(id, dialog, args)) {
            return true;
        }
        if (m_tradesFragment != null && m_tradesFragment.onPrepareDialog(id, dialog, args)) {
            return true;
        }
        return super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog d = null;
        // Same order as onPrepareDialog: the first non-null dialog is returned.
        if (m_ordersFragment != null) {
            d = m_ordersFragment.onCreateDialog(id, args);
        }

        if (d == null && m_tradesFragment != null) {
            d = m_tradesFragment.onCreateDialog(id, args);
        }
        if (d == null) {
            d = super.onCreateDialog(id, args);
        }
        return d;
    }

    public void resubscribed() {
        m_tradesFragment.resubscribed();
    }

    private boolean isOrdersTabSelected(int position) {
        return position == OrdersTradesTab.ORDERS.index();
    }

    private boolean isTradesTabSelected(int position) {
        return position == OrdersTradesTab.TRADES.index();
    }

    public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> configItems = null;
        // Items come from whichever tab is shown; a tab that has not been created yet yields null.
        int position = m_pager.getCurrentItem();
        if (isOrdersTabSelected(position)) {
            configItems = m_ordersFragment != null ? m_ordersFragment.configItemsList() : null;
        } else if (isTradesTabSelected(position)) {
            configItems = m_tradesFragment != null ? m_tradesFragment.configItemsList() : null;
        }

        return configItems;
    }

    private class OrdersPagerAdapter extends FragmentPagerAdapter {

        OrdersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (isOrdersTabSelected(position)) {
                return ordersFragment();
            } else if (isTradesTabSelected(position)) {
                return tradesFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (isOrdersTabSelected(position)) {
                return AppResources.getString(R.string.ORDERS);
            } else if (isTradesTabSelected(position)) {
                return AppResources.getString(R.string.TRADES);
            }
            return null;
        }

        @Override
        public int getCount() {
            // One page per OrdersTradesTab value; a position that matches neither the ORDERS nor
            // the TRADES index gets no fragment and no title.
            return OrdersTradesTab.values().length;
        }
    }

    public TradeFilter<Symbol> getParent() {
        // A parent fragment takes precedence: if it exists but is not a TradeFilter, null is
        // returned without checking the activity.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            return fragment instanceof TradeFilter ? (TradeFilter) fragment : null;
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                return activity instanceof TradeFilter ? (TradeFilter) activity : null;
            }
        }
        return null;
    }
}
