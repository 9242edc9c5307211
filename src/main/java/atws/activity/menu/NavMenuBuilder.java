package atws.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import app.control.Control;

import atws.activity.alerts.AlertsListActivity;
import atws.activity.calendar.CalendarActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.homepage.HomepageActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.debitcard.IbKeyCardActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.account.AccountActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.ibkey2.IbKeyPlatform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.PipUtils;

import java.util.LinkedHashMap;

/**
 * The items of the navigation menu: each one opens one of the screens that the menu handler
 * navigates to (the home page when it is allowed, quotes, portfolio, orders, news, scanners and
 * the contract search, the account and the alerts, the key's banking when its report offered it,
 * the key's screen while the settings keep it in the menu, the calendar and the bot when they are
 * allowed, and the settings). The items are added to the NavigationView's menu under their item
 * ids; a click on one comes to onMenuItemSelected.
 */
public abstract class NavMenuBuilder {

    private final Activity m_activity;
    private final NavigationView m_navigationView;
    private final LinkedHashMap<Integer, NavMenuItem> m_items = new LinkedHashMap<>();

    /**
     * @param attached false when the menu is built only to list its items
     */
    protected NavMenuBuilder(Activity activity, NavigationView navigationView, boolean attached) {
        m_activity = activity;
        m_navigationView = navigationView;
        if (HomepageActivity.isHomePageAllowed()) {
            addItem(R.string.HOME, HomepageActivity.class);
        }
        addItem(R.string.QUOTES, QuotesActivity.class);
        addItem(R.string.PORTFOLIO, Control.getInstance().getSettings().isPartitioned() ? PartitionedPortfolioActivity.class : PortfolioActivity.class);
        addItem(R.string.ORDERS, OrdersTradesActivity.class);
        addItem(R.string.NEWS, PipUtils.isPipSupported() ? NewsListActivity.class : NewsAndVideoActivity.class);
        addItem(R.string.SCANNERS, Control.getInstance().getSettings().isWebScannerEnabled() ? ScannersWebAppActivity.class : ScannersListActivity.class);
        addItem(R.string.SEARCH, QueryContractActivity.class);
        addItem(R.string.ACCOUNT, AccountActivity.class);
        addItem(R.string.ALERTS, AlertsListActivity.class);
        // the key's banking, when the key's last report (stored by the key library) offered it
        if ("true".equals(new IbKeyPlatform(activity).getPrefString("BANKING_AVAILABLE"))) {
            addItem(R.string.IBKEY_DEBITCARD_BANKING_TITLE, IbKeyCardActivity.class);
        }
        // the key's screen, while the settings keep it in the menu (not for a new user, nor once the header's services opened)
        if (ApplicationSettings.instance.isIbKeyInNavmenu()) {
            addItem(R.string.TWO_FACTOR_AUTHENTICATION, IbKeyChallengeActivity.class);
        }
        if (Control.getInstance().stopAuth().isCalendarAllowed()) {
            addItem(R.string.CALENDAR, CalendarActivity.class);
        }
        if (Control.getInstance().stopAuth().isIbBotAllowed()) {
            addItem(R.string.BOT, IBBotActivity.class);
        }
        addItem(R.string.SETTINGS, ConfigurationActivity.class);
        if (attached) {
            refreshItemViews();
        }
    }

    private void addItem(int titleId, Class<? extends Activity> activityClass) {
        int itemId = m_items.size() + 1;
        NavMenuItem item = new NavMenuItem(ItemType.ACTIVITY, new Intent(m_activity, activityClass).putExtra("from_nav_menu", true));
        m_items.put(itemId, item);
        if (m_navigationView != null) {
            m_navigationView.getMenu().add(Menu.NONE, itemId, itemId, titleId);
        }
    }

    public LinkedHashMap<Integer, NavMenuItem> getItems() {
        return m_items;
    }

    protected Activity getActivity() {
        return m_activity;
    }

    protected void onMenuItemSelected(MenuItem item) {
        NavMenuItem navMenuItem = m_items.get(item.getItemId());
        if (navMenuItem != null && navMenuItem.getIntent() != null) {
            openIntent(new Intent(navMenuItem.getIntent()));
        }
    }

    public void openIntent(Intent intent) {
        launchIntent(intent);
    }

    protected abstract void launchIntent(Intent intent);

    protected abstract void showFragment(Class<? extends Fragment> fragment);

    /**
     * Enables the items of the menu.
     */
    public void refreshItemViews() {
        setItemsEnabled(true);
    }

    /**
     * Disables the items of the menu while it is not shown.
     */
    public void unsubscribe() {
        setItemsEnabled(false);
    }

    private void setItemsEnabled(boolean enabled) {
        Menu menu = m_navigationView.getMenu();
        for (Integer itemId : m_items.keySet()) {
            MenuItem menuItem = menu.findItem(itemId);
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
            }
        }
    }

    public enum ItemType {
        ACTIVITY(true),
        ACTION(false);

        private final boolean m_navigable;

        ItemType(boolean navigable) {
            m_navigable = navigable;
        }

        public boolean isNavigable() {
            return m_navigable;
        }
    }

    public static class NavMenuItem {
        private final ItemType m_itemType;
        private final Intent m_intent;

        public NavMenuItem(ItemType itemType, Intent intent) {
            m_itemType = itemType;
            m_intent = intent;
        }

        public ItemType getItemType() {
            return m_itemType;
        }

        public Intent getIntent() {
            return m_intent;
        }
    }
}
