/*
 * Wraps a screen's content in a navigation drawer. Each constructor inflates the layout from
 * getLayoutId, which subclasses may override, and puts the content into content_frame.
 * setUpNavigation then builds the NavigationView header and footer, a drawer listener and a
 * NavMenuController whose handler is an ActivityNavMenuHandler. The header shows branding, the
 * selected account, a read-only sign and the login-name sign, and updateAccountInfo refreshes them
 * on every drawer state change. The menu is disabled by onResume and enabled again by onPause or
 * by the first slide of each opening.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;

import account.Account;
import app.control.Control;

import atws.activity.base.ActivityBootstrap;
import atws.activity.image.WelcomeActivity;
import atws.activity.links.AccountLinksActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.menu.NavMenuBuilder;
import atws.activity.menu.NavMenuController;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.UiUtils;

public class NavMenuDrawer {

    private DrawerLayout drawerLayout;
    private NavMenuController controller;

    private View readOnlyLabel;
    private View readOnlyIcon;
    private TextView simTradingSign;
    private AdjustableTextView accountText;
    /**
     * Group id of the footer's disabled menu item, which keeps that item apart from other groups.
     */
    private final int menuGroupId = 1000;

    public NavMenuDrawer(int contentViewId, final AppCompatActivity appActivity) {
        initWithLayoutId(contentViewId, appActivity);
    }

    public NavMenuDrawer(View content, final AppCompatActivity appActivity) {
        initWithView(content, appActivity);
    }

    // for cases when you need to manipulate layout params of the main content.
    public NavMenuDrawer(View content, final AppCompatActivity appActivity, ViewGroup.LayoutParams layoutParams) {
        initWithViewAndParams(content, appActivity, layoutParams);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    // use this method if you build your content view in code
    private void initWithView(View content, final AppCompatActivity appActivity) {
        LayoutInflater inflater = appActivity.getLayoutInflater();
        // With a null root the DrawerLayout is returned unattached, and the XML root's layout
        // params are not applied; the caller must install getDrawerLayout() itself.
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutId(), null);
        FrameLayout container = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);


        // With no params given, the content keeps its own layout params if it has any, otherwise
        // it gets the FrameLayout defaults.
        container.addView(content);
        setUpNavigation(appActivity);
    }

    // use this method if you need a control over initial layout params of the main content.
    private void initWithViewAndParams(View content, final AppCompatActivity appActivity, ViewGroup.LayoutParams layoutParams) {
        LayoutInflater inflater = appActivity.getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutId(), null);
        FrameLayout container = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);

        container.addView(content, layoutParams);

        setUpNavigation(appActivity);
    }

    // use this method if you have main content defined in XML layout file
    private void initWithLayoutId(int contentViewId, final AppCompatActivity appActivity) {
        LayoutInflater inflater = appActivity.getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutId(), null);
        FrameLayout container = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);


        // attachToRoot true puts the inflated content directly into content_frame.
        inflater.inflate(contentViewId, container, true);
        setUpNavigation(appActivity);
    }

    protected int getLayoutId() {
        return R.layout.drawer_layout;
    }

    private void setUpNavigation(final AppCompatActivity appActivity) {
        final NavigationView navigationView = (NavigationView) drawerLayout.findViewById(R.id.nav_menu_nav_view);

        LayoutInflater inflater = appActivity.getLayoutInflater();

        final View header = inflater.inflate(R.layout.nav_menu_header, null, false);
        navigationView.addHeaderView(header);

        RelativeLayout footer = (RelativeLayout) inflater.inflate(R.layout.nav_menu_footer, null, false);

        // Short.MAX_VALUE as id and order places the footer after items with lower order values.
        // It is disabled so the row cannot be picked as a destination; its action view holds the
        // buttons.
        MenuItem menuItem = navigationView.getMenu().add(menuGroupId, Short.MAX_VALUE, Short.MAX_VALUE, null);
        menuItem.setActionView(footer);
        menuItem.setEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // True until the first slide of the nav view since it last closed, so enableMenu runs
            // once per opening rather than on every slide event.
            boolean pendingSlide = true;


            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on every state change (dragging, settling, idle), so the header reflects
                // the account as the drawer moves.
                updateAccountInfo();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView.equals(navigationView) && pendingSlide) {
                    controller.enableMenu();
                    pendingSlide = false;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // don't have to do anything here
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView.equals(navigationView)) {
                    pendingSlide = true;
                }
            }
        });

        // controller creates the menu handler for the navigation view
        controller = new NavMenuController(appActivity, navigationView) {
            @Override
            protected NavMenuBuilder createHandler(Activity activity, NavigationView nv) {
                return new ActivityNavMenuHandler(NavMenuDrawer.this, appActivity, nv);
            }
        };

        View servicesButton = header.findViewById(R.id.servicesButton);
        servicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WelcomeActivity.createStartIntent(v.getContext(), false, true);

                // true + "" stores the string "true", not a boolean. After opening, the
                // auth-app-in-navmenu setting is turned off.
                intent.putExtra("no_collapse", true + "");
                controller.getHandler().openIntent(intent);
                ApplicationSettings.instance.setAuthAppInNavmenu(false);
            }
        });

        View rightIcon = header.findViewById(R.id.logo_company_container);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            // The count lives in this listener only. On every fifth click (5, 10, …) the hot key
            // manager is tried unless UiUtils.rolloutEnabled is set. A failure sets that flag, so
            // later fifth clicks skip the attempt.
            private int clickCount;

            @Override
            public void onClick(View v) {
                AppLog.warn("header right icon click. m_count=" + clickCount);
                clickCount++;
                if (clickCount % 5 == 0) {
                    if (!UiUtils.rolloutEnabled) {
                        try {
                            ActivityBootstrap.openPrivateHotKeyManager(appActivity);
                        } catch (Exception e) {
                            UiUtils.rolloutEnabled = true;
                            AppLog.logError("PrivateHotKeyManager access error: " + e, e);
                        }
                    }
                }
            }
        });

        TextView brandText = (TextView) header.findViewById(R.id.ib_text);
        ImageView brandIcon = (ImageView) header.findViewById(R.id.ib_icon);
        ImageView altLogoImage = (ImageView) header.findViewById(R.id.ibkr_icon);
        // The alternative logo is used only when the lite-pro icon is allowed and the app is not
        // branded; it then replaces both the brand text and the brand icon.
        boolean alternativeIcon = ApplicationSettings.instance.isLiteProIconAllowed() && !Control.isBranded();

        UiUtils.setVisibleOrGone((View) brandText, !alternativeIcon);
        UiUtils.setVisibleOrGone(brandIcon, !alternativeIcon);
        UiUtils.setVisibleOrGone(altLogoImage, alternativeIcon);

        altLogoImage.setImageResource(UiUtils.getAltLogoRes());

        String appName = Control.isBranded() ? Control.brandName() : "NOVA";
        // A leading space separates the name from the brand icon.
        brandText.setText(" " + appName);

        // The branded logo bitmap is used only when ClientManager has one; otherwise the icon
        // keeps its layout image.
        if (Control.isBranded() && ClientManager.initAlertService().getLogo() != null) {
            brandIcon.setImageBitmap(ClientManager.initAlertService().getLogo());
        }

        if (Control.isBranded()) {
            // Branded builds drop the baseline alignment of the brand text.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) brandText.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_BASELINE);
            brandText.setLayoutParams(layoutParams);
        }

        readOnlyLabel = header.findViewById(R.id.read_only_label);
        readOnlyIcon = header.findViewById(R.id.read_only_icon);

        accountText = (AdjustableTextView) header.findViewById(R.id.acc_text);
        // One listener is shared by the read-only icon, the read-only label and the account text.
        // It opens full-access login without collapse, turns off state saving for the drawer
        // layout and closes the drawer.
        View.OnClickListener gotoLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityHelper.createIntentWithExtra(appActivity, FullAccessLoginActivity.class, null, null);
                intent.putExtra("no_collapse", true + "");
                controller.getHandler().openIntent(intent);
                drawerLayout.setSaveEnabled(false);
                closeDrawer();
            }
        };

        readOnlyIcon.setOnClickListener(gotoLogin);
        readOnlyLabel.setOnClickListener(gotoLogin);
        accountText.setOnClickListener(gotoLogin);

        simTradingSign = (TextView) header.findViewById(R.id.sim_trading_sign);

        Button logoutBtn = (Button) footer.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 3 is created by the hosting activity's own dialog handling; the drawer
                // only closes itself.
                appActivity.showDialog(3);
                closeDrawer();
            }
        });

        Button manageBtn = (Button) footer.findViewById(R.id.manage_btn);

        // The manage button is wired only on first run; otherwise it is removed from the layout.
        if (ClientManager.initAlertService().isFirstRun()) {
            manageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appActivity.startActivity(new Intent(appActivity, AccountLinksActivity.class));
                    closeDrawer();
                }
            });
        } else {
            manageBtn.setVisibility(View.GONE);
        }
    }

    public void updateAccountInfo() {
        // In live mode the read-only label and icon appear and the account text is enabled, so it
        // accepts the login click; otherwise all three are hidden or disabled.
        if (ClientManager.initAlertService().isLiveMode()) {
            readOnlyLabel.setVisibility(View.VISIBLE);
            readOnlyIcon.setVisibility(View.VISIBLE);
            accountText.setEnabled(true);
        } else {
            readOnlyLabel.setVisibility(View.GONE);
            readOnlyIcon.setVisibility(View.GONE);
            accountText.setEnabled(false);
        }

        Account account = Control.getInstance().getSelectedAccount();
        // With no selected account the text is empty, while the privacy-mode adjustment is still
        // applied to the view.
        String text = account != null ? account.getDisplayLabel() : "";

        PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, account);
        accountText.setText(text);

        String sst = Control.getInstance().getLoginName();
        // The sign shows the login name upper-cased and is hidden whenever AppLog.isEmpty reports
        // the name empty.
        if (AppLog.isEmpty(sst)) {
            simTradingSign.setVisibility(View.GONE);
        } else {
            simTradingSign.setVisibility(View.VISIBLE);
            simTradingSign.setText(sst.toUpperCase());
        }
    }

    public void closeDrawer() {
        // Only the left drawer is touched, and only when it is open.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }


    public void onPause() {
        // Pausing re-enables the menu, and onResume disables it again until the drawer is next
        // slid open.
        controller.enableMenu();
    }

    public void onResume() {
        controller.disableMenu();
    }
}
