/*
 * Handles the navigation drawer's item taps and starts the screens they open. Before navigating it
 * closes the drawer and lets an activity implementing NavigateAwayListener run the navigation
 * itself. Navigation usually collapses the activity stack to a blank root activity and starts the
 * target from there. A click is ignored when the target is already on top, except while orders
 * search mode is active or the wheel extra differs. Static helpers handle back presses that close
 * or open the drawer, open an item by id, and choose an intent for a class by scanning the menu's
 * items, with fixed fallbacks.
 */
package atws.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.core.AppLog;
import app.control.Control;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityMarker;
import atws.activity.base.BackPressHandler;
import atws.activity.base.MultiFragmentActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.base.NavMenuAware;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.PipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityNavMenuHandler extends NavMenuBuilder {

    private final AppCompatActivity activity;
    /**
     * May be null when the handler is built only to read its items. The navigation methods below
     * use it without a check, so they need a drawer.
     */
    private final NavMenuDrawer navMenu;

    public ActivityNavMenuHandler(NavMenuDrawer navMenu, AppCompatActivity activity, NavigationView navigationChannel) {
        super(activity, navigationChannel, navMenu != null);
        this.activity = activity;
        this.navMenu = navMenu;
    }

    @Override
    protected void onMenuItemSelected(final MenuItem item) {
        // For navigable items the drawer's state saving is switched off and the drawer closed
        // before leaving. A NavigateAwayListener activity gets the navigation as a Runnable and
        // decides when, or whether, to run it.
        NavMenuItem navMenuItem = getItems().get(item.getItemId());
        if (navMenuItem.getItemType().isNavigable()) {
            navMenu.getDrawerLayout().setSaveEnabled(false);
            navMenu.closeDrawer();
            if (activity instanceof NavigateAwayListener) {
                ((NavigateAwayListener) activity).navigateAway(new Runnable() {
                    @Override
                    public void run() {
                        ActivityNavMenuHandler.super.onMenuItemSelected(item);
                    }
                });
                return;
            }
        }
        super.onMenuItemSelected(item);
    }

    @Override
    public void openIntent(final Intent intent) {
        navMenu.getDrawerLayout().setSaveEnabled(false);
        navMenu.closeDrawer();
        if (activity instanceof NavigateAwayListener) {
            ((NavigateAwayListener) activity).navigateAway(new Runnable() {
                @Override
                public void run() {
                    launchIntent(intent);
                }
            });
        } else {
            launchIntent(intent);
        }
    }

    @Override
    protected void launchIntent(Intent intent) {
        // Despite its name, canOpenIntent is true when the target is already the top activity and
        // no exception applies, so true here means the click is ignored.
        boolean running = canOpenIntent(SharedActivityMenuController.getCurrentActivity(), intent);
        if (running) {
            AppLog.logWithFlag(intent.getComponent().getClassName() + " click ignored due to already opened", true);
        } else {
            AppLog.logWithFlag("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
            startNavigation(activity, intent);
        }
    }

    @Override
    protected void showFragment(Class<? extends Fragment> fragment) {
        MultiFragmentActivity.startRootFragment(activity, fragment);
    }

    /**
     * Starts the activity of the intent:
     * - If the no-collapse extra is present - opens activity right away.
     * - Otherwise collapses to NavMenuBlankActivity and starts the intent in onCollapsed.
     **/
    public static void startNavigation(final Activity activity, final Intent intent) {
        // Any non-null "no_collapse" string extra skips the collapse and starts the activity from
        // the current one.
        if (intent.getStringExtra("no_collapse") != null) {
            activity.startActivity(intent);
        } else {
            ActivityCallback callback = new ActivityCallback() {
                @Override
                public void onCollapsed(Activity topActivity, boolean canceled) {
                    if (!canceled) {
                        if (topActivity != null) {
                            // Skipped if the collapse was canceled or left no top activity.
                            topActivity.startActivity(intent);
                        }
                    }
                }

                @Override
                public boolean handleDone(Activity topActivity) {
                    // Reports whether the activity reached is already the target.
                    return canOpenIntent(topActivity, intent);
                }
            };
            ActivityCollapser.getInstance().collapseToClassWithListener(activity, NavMenuBlankActivity.class, callback);
        }
    }

    public static boolean canOpenIntent(final Activity topActivity, final Intent intent) {
        // True only when the top activity is the intent's component, is not an orders screen in
        // search mode, and has no wheel mismatch. Any one of these failing lets navigation go
        // ahead.
        return ActivityCollapser.isActivityNamed(topActivity, intent.getComponent().getClassName()) &&
                !isSearchActive(topActivity) &&
                !isWheelMismatch(topActivity, intent);
    }

    public static boolean isSearchActive(Activity topActivity) {
        return topActivity instanceof OrdersTradesActivity && ((OrdersTradesActivity) topActivity).isInSearchMode();
    }

    private static boolean isWheelMismatch(Activity topActivity, Intent intent) {
        // Java evaluates != before ^ before &&. So this is true on a QueryContractActivity when
        // exactly one side holds: the current screen has any WHEEL_EXTRA string, or the new
        // intent's WHEEL_EXTRA equals "WHEEL_EXTRA". Example: current without the extra and the
        // intent with it gives a mismatch, so the screen is reopened.
        return topActivity instanceof QueryContractActivity &&
                getExtraString(topActivity.getIntent().getExtras(), "WHEEL_EXTRA") != null ^
                        "WHEEL_EXTRA".equals(getExtraString(intent.getExtras(), "WHEEL_EXTRA"));
    }

    private static String getExtraString(Bundle extras, String key) {
        return extras != null ? extras.getString(key) : null;
    }

    /**
     * Opens the nav menu's item of the given id (1 is the first item) from the activity, as a tap
     * on the item does.
     */
    public static void navigateTo(int itemId, AppCompatActivity activity, NavMenuDrawer menuHandler) {
        // A throwaway handler with no drawer or view is enough to look up the items.
        NavMenuItem navMenuItem = new ActivityNavMenuHandler(null, activity, null).getItems().get(itemId);
        if (navMenuItem != null && navMenuItem.getIntent() != null) {
            if (menuHandler != null) {
                menuHandler.closeDrawer();
            }
            // A copy is started, so the menu item's own intent is not changed by later extras.
            startNavigation(activity, new Intent(navMenuItem.getIntent()));
        }
    }

    public static boolean handleBackPress(int keyCode, Activity activity, NavMenuDrawer menuHandler) {
        // Open drawers are closed first, left then right, and that consumes the press. Only a back
        // key on a navigation root whose back action does not go to the web app opens the menu.
        if (menuHandler != null && menuHandler.getDrawerLayout().isDrawerVisible(Gravity.LEFT)) {
            menuHandler.getDrawerLayout().closeDrawer(Gravity.LEFT);
            return true;
        } else if (menuHandler != null && menuHandler.getDrawerLayout().isDrawerVisible(Gravity.RIGHT)) {
            menuHandler.getDrawerLayout().closeDrawer(Gravity.RIGHT);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isNavigationRoot2(activity) &&
                (activity instanceof BackPressHandler ? !((BackPressHandler) activity).backPressAction().sendsToWebApp() : true)) {
            return openNavMenu(activity, menuHandler);
        } else {
            return false;
        }
    }

    public static boolean openNavMenu(Activity activity, NavMenuDrawer menuHandler) {
        // Activities that are not NavMenuAware count as allowing the menu.
        boolean allowNavMenu = (activity instanceof NavMenuAware) ? ((NavMenuAware) activity).allowNavMenu() : true;
        if (allowNavMenu && ApplicationSettings.instance.isShowMenuBack()) {
            if (menuHandler != null) {
                menuHandler.toggleDrawer();
            }
            // Returns true when the menu is allowed, even if there is no drawer to toggle.
            return true;
        } else {
            activity.showDialog(98);
            return false;
        }
    }

    /**
     * An ActivityMarker is a "navigation root" unless it is a NavigationRoot that says otherwise.
     */
    public static boolean isNavigationRoot2(Object activity) {
        if (activity instanceof ActivityMarker) {
            return (activity instanceof NavigationRoot) ?
                    ((NavigationRoot) activity).isNavigationRoot() : true;
        } else {
            return false;
        }
    }

    public static Intent getLastActiveIntent(AppCompatActivity activity, Class targetClass) {
        String clsName = targetClass.getName();
        DrawerLayout activities_menu = (DrawerLayout) activity.getLayoutInflater().inflate(R.layout.drawer_layout, null);

        // A drawer layout is inflated only to obtain a NavigationView for building the full item
        // list.
        ActivityNavMenuHandler navMenu = new ActivityNavMenuHandler(null, activity, (NavigationView) activities_menu.findViewById(R.id.nav_menu_nav_view));
        List<Intent> items = new ArrayList<Intent>();
        HashMap<Integer, NavMenuItem> menuItems = navMenu.getItems();
        for (Integer itemId : menuItems.keySet()) {
            NavMenuBuilder.NavMenuItem item = menuItems.get(itemId);
            if (item.getItemType().isNavigable()) {
                Intent intent = item.getIntent();
                if (intent != null &&
                        intent.getComponent() != null &&
                        AppLog.isSameName(intent.getComponent().getClassName(), clsName)) {
                    items.add(intent);
                }
            }
        }
        Intent intent = null;
        // Fallbacks apply unless exactly one navigable item targets the class. Portfolio classes
        // map to the partitioned or plain portfolio by setting, news to the list or the combined
        // screen depending on picture-in-picture support, scanners to the web or list scanner, and
        // anything else to quotes.
        if (items.size() == 0 || items.size() > 1) {
            String partName = PartitionedPortfolioActivity.class.getName();
            String portPageName = PortfolioActivity.class.getName();
            boolean partitioned = Control.getInstance().getSettings().isPartitioned();
            if (AppLog.isSameName(clsName, partName) ||
                    AppLog.isSameName(clsName, portPageName)) {
                intent = partitioned ?
                        new Intent(activity, PartitionedPortfolioActivity.class) :
                        new Intent(activity, PortfolioActivity.class);
            } else if (AppLog.isSameName(clsName, NewsAndVideoActivity.class.getName())) {
                intent = new Intent(activity, (PipUtils.isPipSupported() ? NewsListActivity.class : NewsAndVideoActivity.class));
                // The extra is set on both news targets.
                intent.putExtra("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");
            } else if (AppLog.isSameName(clsName, ScannerActivity.class.getName())) {
                intent = new Intent(activity, (Control.getInstance().getSettings().isWebScannerEnabled() ? ScannersWebAppActivity.class : ScannersListActivity.class));
            } else { // quotes page by default
                AppLog.debug("Problem with location of last active activity! Returning quotes. Found items: " + items);
                intent = new Intent(activity, QuotesActivity.class);
            }
        } else if (items.size() == 1) {
            intent = items.get(0);
        }
        AppLog.logWithFlag("Last activity intent: " + intent, true);
        return intent;
    }
}
