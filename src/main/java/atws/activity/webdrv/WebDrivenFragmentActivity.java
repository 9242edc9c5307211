/*
 * Single-fragment activity that hosts a WebDrivenFragment and decides where back presses and
 * navigation-menu presses go. With the DON_NOT_SEND action returned here, both follow normal
 * activity handling. An override whose action sends to the web app routes them to the subscription
 * instead, with a timed fallback that closes the screen. The activity also supplies the
 * add-to-watchlist dialog and re-applies toolbar sizing on configuration changes.
 */
package atws.activity.webdrv;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.base.AddToWatchlistDialog;
import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.app.Platform;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;

import app.prompt.ContractSpec;

import data.watchlist.ConidExchange;

import data.quote.Quote;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for Web Driven Activity inside single Fragment layout
 */
public abstract class WebDrivenFragmentActivity<T extends WebDrivenSubscription<?>> extends BaseSingleFragmentActivity<T> implements NavigationRoot, BackPressHandler, ContentHost {
    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.DON_NOT_SEND;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected BaseSubscription<?> getSubscription() {
        // The fragment's subscription takes precedence; the base one is used only while no
        // fragment exists.
        if (fragment() != null) {
            return (BaseSubscription<?>) fragment().getSubscription();
        } else {
            return super.getSubscription();
        }
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onConfigurationChangeGuarded(Configuration newConfig) {
        TwsToolbar actionBar = getTwsToolbar();
        // Toolbar height and title size are reread from resources because their dimensions can
        // differ under the new configuration.
        actionBar.getLayoutParams().height = AppResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
        View titleView = actionBar.getTitleView();
        if (titleView instanceof AdjustableTextView) {
            AdjustableTextView adjustableTextView = (AdjustableTextView) titleView;
            adjustableTextView.textSize(AppResources.getDimensionPixels(R.dimen.window_title_text_size_toolbar));
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        // At the navigation root a menu press keeps its normal behaviour, even when back presses
        // go to the web app.
        if (backPressAction().sendsToWebApp() && !isNavigationRoot()) {
            sendBackPressToWebApp();
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        if (!backPressAction().sendsToWebApp()) {
            super.onBackPressed();
        } else {
            sendBackPressToWebApp();
        }
    }

    private void sendBackPressToWebApp() {
        final WebDrivenSubscription<?> subscription = (WebDrivenSubscription<?>) getSubscription();
        if (subscription != null) {
            // 3 * 1000 = 3000 ms; the log message reports it as 3 sec.
            final long waitTime = 3 * DateUtils.SECOND_IN_MILLIS;
            // The check is scheduled before the back press is sent. After 3 s, if the subscription
            // is not waiting for a reply, the screen is closed and an error toast is shown.
            Platform.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!subscription.isWaitingForReply()) {
                        AppLog.logAlert(String.format("WebDrivenFragmentActivity.sendBackPressToWebApp: Columns WebApp didn't respond during %s sec, closing",
                                waitTime / DateUtils.SECOND_IN_MILLIS));
                        finishWebAppActivity();
                        Toast.makeText(WebDrivenFragmentActivity.this, AppResources.getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                    }
                }
            }, waitTime);
            subscription.sendBackPress();
        } else {
            // With no subscription there is nothing to notify, so the screen closes at once.
            finishWebAppActivity();
            AppLog.logAlert("WebDrivenFragmentActivity.sendBackPressToWebApp: failed no subscription found.");
        }
    }

    public void finishWebAppActivity() {
        // The navigation root never finishes here; it opens the navigation menu instead, while
        // other screens return RESULT_OK with an empty Intent and finish.
        if (isNavigationRoot()) {
            ActivityNavMenuHandler.openNavMenu(this, navigationDrawer());
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 127) {
            // Dialog 127 reports both kinds of message as long toasts.
            return new AddToWatchlistDialog(this) {
                @Override
                protected void showMessageForPage(String message, String conid, int index) {
                    toast(message);
                }

                @Override
                protected void showMessage(String message) {
                    toast(message);
                }

                private void toast(String message) {
                    Toast.makeText(WebDrivenFragmentActivity.this, message, Toast.LENGTH_LONG).show();
                }
            };
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 127) {
            // Each string under this key is parsed into a ContractSpec and wrapped as a
            // ConidExchange page; the list is rebuilt each time the dialog is prepared.
            ArrayList<String> conidExchanges = args.getStringArrayList("atws.activity.conidExchange");
            List<Quote> pages = new ArrayList<Quote>();
            for (String s : conidExchanges) {
                ContractSpec cs = new ContractSpec(s);
                pages.add(new ConidExchange(cs));
            }
            ((AddToWatchlistDialog) dialog).setPages(pages);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected abstract WebDrivenFragment createFragment();
}
