/*
 * Hosts a web-driven trading settings fragment and provides static ways to open it. Each opener
 * builds an intent with getStartingIntent, which adds a conid-exchange extra and a flag extra only
 * when they are given. startActivity launches that intent only when ActivityHelper.startFullAuth
 * returns false, using startActivityForResult only for a nonzero request code. The intent's extras
 * become the fragment's arguments, and the back press is routed to the web app.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activityhelper.ActivityHelper;
import atws.app.R;

/**
 * Activity for displaying the trading settings screen.
 */

public class TradingSettingsActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> {

    /**
     * Passed in place of a conid-exchange value to open the decision maker view.
     */
    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment f = new TradingSettingsFragment<>();
        // The extras become the fragment's arguments. They may be null when neither extra was
        // added.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View v) {
        // The navigation icon performs the base back press.
        super.onBackPressed();
    }

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    public static void openMainScreen(Activity activityProvider) {
        // A request code of 0 makes startActivity use a plain launch with no result expected.
        openMainScreen(activityProvider, 0);
    }

    public static void openMainScreen(Activity activityProvider, int requestCode) {
        startActivity(activityProvider, getStartingIntent(activityProvider, null, false), requestCode);
    }

    public static void openSpecificTickerPreset(Activity activityProvider, String conidExchange, boolean isStockId, int requestCode) {
        startActivity(activityProvider, getStartingIntent(activityProvider, conidExchange, isStockId), requestCode);
    }

    public static void openDecisionMaker(Activity activityProvider, int requestCode) {
        startActivity(activityProvider, getStartingIntent(activityProvider, DECISION_MAKER_CONID, false), requestCode);
    }

    public static Intent getStartingIntent(Activity activityProvider, Uri intentURI) {
        String conidExchange = null;
        boolean isStockID = false;
        if (intentURI != null) {
            // Reads the CEX and OPIM query parameters. parseBoolean yields true only for "true" in
            // any letter case, so a missing OPIM gives false.
            conidExchange = intentURI.getQueryParameter("CEX");
            isStockID = Boolean.parseBoolean(intentURI.getQueryParameter("OPIM"));
        }
        return getStartingIntent(activityProvider, conidExchange, isStockID);
    }

    public static Intent getStartingIntent(Activity activityProvider, String conidExchange, boolean isStockExchange) {
        // Returns null when there is no activity to build the intent from.
        if (activityProvider == null) {
            return null;
        }
        final Intent intent = new Intent(activityProvider, TradingSettingsActivity.class);

        // The bundle is made only when needed, so an empty conidExchange with a false flag gives
        // an intent with no extras.
        Bundle extras = null;
        if (AppLog.isNotEmpty(conidExchange)) {
            extras = new Bundle();
            extras.putString("atws.activity.conidExchange", conidExchange);
        }
        if (isStockExchange) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("atws.activity.trading.settings.oppisim", true);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private static void startActivity(Activity activityProvider, Intent intent, int requestCode) {
        // The launch is skipped when startFullAuth returns true.
        if (!ActivityHelper.startFullAuth(activityProvider)) {
            if (requestCode != 0) {
                activityProvider.startActivityForResult(intent, requestCode);
            } else {
                activityProvider.startActivity(intent);
            }
        }
    }
}
