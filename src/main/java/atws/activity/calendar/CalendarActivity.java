/*
 * Hosts the web-driven calendar screen and acts differently depending on whether it was opened
 * from the navigation menu. When opened from the menu it is a navigation root; otherwise it is
 * transparent and uses a back-style title. The filter button, the nav button and back presses all
 * send the same "showFilters" message to the web app while the panel is open. The web app reports
 * the new panel state through the subscription, which calls showFilters here to swap the toolbar
 * icon. A contract picked in the search screen comes back through onActivityResultGuarded and is
 * passed to the fragment's changeConidEx.
 */
package atws.activity.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;

import app.prompt.SecType;

import atws.activity.base.BackPressHandler;
import atws.activity.base.NavigationRoot;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

/**
 * Implements CalendarHost so that CalendarSubscription can set the title, report the filter panel
 * state and export events through this activity.
 */
public class CalendarActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> implements NavigationRoot, CalendarHost {
    /**
     * Filter button on toolbar.
     */
    private View filterButton;

    /**
     * The screen is a navigation root only when it was launched from the navigation menu.
     */
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }

    /**
     * A screen pushed from elsewhere, such as contract details, is transparent.
     */
    protected boolean isTransparent() {
        return !fromNavMenu();
    }

    protected int customTitleLayoutId() {
        return fromNavMenu() ? R.layout.window_title_calendar : R.layout.window_title_calendar_back;
    }

    @Override
    public void onNavMenuClick(View navListButton) {
        // An open filter panel is closed first, so the nav button never leaves the screen while
        // filters are showing; filtersShown is kept by the subscription.
        if (((CalendarSubscription) getSubscription()).isFiltersShown()) {
            toggleFilters();
        } else if (fromNavMenu()) {
            super.onNavMenuClick(navListButton);
        } else {
            // Outside the navigation menu the nav button acts as back; it calls super directly, so
            // the filter check in onBackPressed is not run a second time.
            super.onBackPressed();
        }

    }

    public void onBackPressed() {
        // Same rule as the nav button: the first back press closes the filter panel, and only a
        // later one leaves the screen.
        if (((CalendarSubscription) getSubscription()).isFiltersShown()) {
            toggleFilters();
        } else {
            super.onBackPressed();
        }

    }


    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The extras are read here and used below for the filter button's content description.
        Bundle b = getIntent().getExtras();

        super.onCreateGuarded(savedInstanceState);

        filterButton = findViewById(R.id.filter);
        // Sends the same message as toggleFilters; this class does not change filtersShown itself.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebDrivenFragment) fragment()).sendToWebApp("{ \"action\": \"showFilters\" }");
            }
        });
        UiUtils.setContentDescriptionText(filterButton, AppLog.orEmpty(b.getString("atws.activity.conidExchange")));


    }

    protected WebDrivenFragment createFragment() {
        // The fragment gets the activity's extras, so locateOrCreateSubscription can read the
        // "atws.activity.conidExchange" extra.
        WebDrivenFragment f = new CalendarFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CalendarActivity.this, QueryContractActivity.class);
                intent.putExtra("atws.selectcontract.local_search_text", AppResources.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS));
                intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.CALENDAR);
                // Limits the search to stock, the one security type passed to
                // SecType.withoutCodes.
                intent.putExtra("atws.form.selectcontract.secTypeFilter", SecType.withoutCodes(new String[]{SecType.STOCK.toString()}));
                intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.STOCK.toString());


                // The picked contract is returned only for a non-root screen, through
                // onActivityResultGuarded; from the menu the search is a plain start and nothing
                // comes back here.
                if (!fromNavMenu()) {
                    intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
                    startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
                } else {
                    startActivity(intent);
                }
            }
        };
    }

    protected void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent aIntent) {
        super.onActivityResultGuarded(requestCode, resultCode, aIntent);

        // Only a successful SELECT_CONTRACT result changes the shown contract; other results are
        // passed to super and nothing more.
        if (resultCode == RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT) {
            symbolSelected(aIntent.getStringExtra("atws.activity.conidExchange"));
        }
    }


    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    private void symbolSelected(String conidExchange) {
        // The cast relies on createFragment always producing a CalendarFragment.
        CalendarFragment f = (CalendarFragment) fragment();
        f.changeConidEx(conidExchange);
    }

    // switch the toolbar navigation icon between back and hamburger when opened from navigation menu
    private void setFilterToolbarIfNeeded(final boolean show) {
        // Posted to the UI thread so the toolbar is only touched there, whatever thread
        // showFilters is called on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (fromNavMenu()) {
                    getTwsToolbar().updateNavigationType(show ? TwsToolbar.NavigationType.BACK : TwsToolbar.NavigationType.HAMBURGER);
                }
            }
        });
    }


    /**
     * Only asks the web app; filtersShown changes later, when the web app reports its state back.
     */
    private void toggleFilters() {
        ((WebDrivenFragment) fragment()).sendToWebApp("{ \"action\": \"showFilters\" }");

    }

    public void setTitleText(final String title) {
        // Also posted to the UI thread, because the subscription calls it while handling web app
        // actions.
        runOnUiThread(new Runnable() {
            public void run() {
                getTwsToolbar().setTitleText(title);
            }
        });
    }

    public void showFilters(boolean show) {
        setFilterToolbarIfNeeded(show);
    }

    public void exportToCalendar(String title, String notes, long timestamp) {
        CalendarEventHelper.insertEvent(title, notes, timestamp, this);
    }

}
