/*
 * Hosts the configuration preferences screen as a single-fragment activity and routes dialog,
 * scroll and sync requests to the ConfigurationFragment it creates. Callers start it for a result
 * through the static starter, passing an optional preference key to scroll to and whether it was
 * opened from the navigation menu. That flag decides whether the toolbar shows a hamburger or a
 * back arrow, whether the screen counts as a navigation root, and what the navigation button does.
 * The scroll target is read from the intent at creation and applied on the first resume.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.ActivityHost;
import atws.activity.base.NavigationRoot;
import atws.app.R;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.UiUtils;

/**
 * Activity to edit UI configuration preferences.
 */
public class ConfigurationActivity extends BaseSingleFragmentActivity implements NavigationRoot, ContentHost {

    public static final int REQUEST_CODE = 112;

    private static final String CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE = "CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE";

    private String m_preferenceToScrollTo;

    private ConfigurationFragment configurationFragment() {
        return (ConfigurationFragment) fragment();
    }

    /**
     * The extra key "from_nav_menu" is written here as a literal; the boolean it carries drives
     * the toolbar type, the navigation click and isNavigationRoot.
     */
    public static void startConfigurationActivityForResult(Activity parent, String preferenceToScrollTo, boolean isFromNavMenu) {
        parent.startActivityForResult(
                new Intent(parent, ConfigurationActivity.class)
                        .putExtra("from_nav_menu", isFromNavMenu)
                        .putExtra(CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE, preferenceToScrollTo),
                REQUEST_CODE
        );
    }

    @Override
    protected void preOnCreateGuarded(Bundle savedInstanceState) {
        // Runs before creation, so the locale override and theme are in place before any view is
        // inflated; setTheme must precede inflation to take effect.
        LanguageHelper.applyOverrideLocale((Context) this);
        setTheme(UiUtils.isDarkTheme() ? R.style.NewTwsConfigThemeDark : R.style.NewTwsConfigTheme);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Null when the caller passed no key, in which case no scroll happens on resume.
        m_preferenceToScrollTo = getIntent().getStringExtra(CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE);
        getTwsToolbar().setNavigationType(fromNavMenu() ? TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
    }

    @Override
    protected ActivityHost createFragment() {
        return new ConfigurationFragment();
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The key is cleared after the first scroll so later resumes, such as returning from a
        // dialog or another screen, do not jump the list back to the same preference.
        if (m_preferenceToScrollTo != null) {
            scrollToPreference(m_preferenceToScrollTo);
            m_preferenceToScrollTo = null;
        }
    }

    protected void scrollToPreference(String preferenceToScrollTo) {
        configurationFragment().scrollToPreference(preferenceToScrollTo);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy showDialog ids, including 157 raised by the fragment's onAcctMgmt, arrive here
        // and are built by the fragment; an unknown id yields null.
        return configurationFragment().onCreateDialog(id);
    }

    public void syncAutoReconnectPreference() {
        // The fragment may not exist yet when this is called from outside, so a null fragment is
        // skipped silently.
        ConfigurationFragment cf = configurationFragment();
        if (cf != null) {
            cf.syncRequiredPreference();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        // When not opened from the navigation menu, the toolbar button shows a back arrow, so a
        // click behaves like Back instead of opening the menu.
        if (fromNavMenu()) {
            super.onNavMenuClick(view);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }
}
