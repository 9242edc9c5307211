/*
 * Hosts the scanners library web app and links the toolbar's navigation button and a resubscribe
 * flag to its subscription. If the subscription is a scanners subscription, its root-menu state
 * decides whether the button toggles the drawer or goes back; otherwise the activity acts as the
 * root. Leaving the screen sets the flag, and results from scanner results or contract search then
 * set it again, so the resume step can skip resubscribing. The resume step then reads a pending
 * message if the subscription holds one.
 */
package atws.activity.ccpcloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import app.core.AppLog;

import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.RequestCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity {

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<WatchlistLibraryWebAppSubscription> fragment = new ScannersLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof ScannersLibraryWebAppSubscription) {
            return ((ScannersLibraryWebAppSubscription) sub).isRootMenu();
        } else {
            return true;
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        BaseSubscription sub = getSubscription();
        if (sub instanceof ScannersLibraryWebAppSubscription) {
            // Off the root menu the button behaves like the back key.
            if (((ScannersLibraryWebAppSubscription) sub).isRootMenu()) {
                if (navigationDrawer() != null) {
                    navigationDrawer().toggleDrawer();
                }
            } else {
                onBackPressed();
            }
        } else {
            if (navigationDrawer() != null) {
                navigationDrawer().toggleDrawer();
            }
        }
    }

    @Override
    public void resetHeaderTitle() {
        super.resetHeaderTitle();
    }

    @Override
    protected void onWebAppRootChange(final boolean isRoot) {
        // Toolbar views are changed on the UI thread. The root shows the hamburger icon; a sub
        // page shows back.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              getTwsToolbar().setNavigationType(isRoot ? TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
                          }
                      }
        );
    }

    @Override
    protected void onResumeGuardedInt() {
        // Replaces the base resume step without calling it, so the base rule of resubscribing off
        // the root menu does not apply. This clears the no-touch flag set when the scanner results
        // screen was started.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        BaseSubscription sub = getSubscription();
        if (sub instanceof ScannersLibraryWebAppSubscription) {
            // Resubscribe on reconnect only if user was not pressed on scanner result, etc.
            ScannersLibraryWebAppSubscription sn = (ScannersLibraryWebAppSubscription) sub;
            // Resubscribing here forces a fresh subscribe; it is skipped after returning from a
            // scanner result or a contract search.
            if (!sn.isDontResubscribe()) {
                sn.resubscribeAll();
            }
            // Reads the "native_header" parameter of a pending message, if there is one; a JSON
            // error is logged, not rethrown.
            JSONObject pendingMsg = sn.takePendingMessage();
            if (pendingMsg != null) {
                try {
                    sn.getUserActionParam(pendingMsg, "native_header");
                } catch (JSONException e) {
                    AppLog.logAlert("ScannersWebAppActivity.onResumeGuarded JSON error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Set before leaving so that a plain return does not resubscribe. onActivityResult runs
        // before onResume, so a result from scanners or contract search can overwrite this value.
        setDontResubscribe(true);
        super.onPause();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SCANNER_RESULTS) {
            // An OK result from scanner results keeps the current page; any other result leads to
            // a resubscribe on resume.
            setDontResubscribe(resultCode == Activity.RESULT_OK);
        } else if (requestCode == RequestCodes.QUERY_CONTRACT) {
            // For contract search, only a cancel leads to a resubscribe.
            setDontResubscribe(resultCode != Activity.RESULT_CANCELED);
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ScannersWebAppActivity.this, QueryContractActivity.class);
                ScannersWebAppActivity.this.startActivityForResult(i, RequestCodes.QUERY_CONTRACT);
            }
        };
    }

    /**
     * Does nothing unless the subscription is a scanners subscription.
     */
    private void setDontResubscribe(boolean res) {
        BaseSubscription sub = getSubscription();
        if (sub instanceof ScannersLibraryWebAppSubscription) {
            ScannersLibraryWebAppSubscription sn = (ScannersLibraryWebAppSubscription) sub;
            sn.setDontResubscribe(res);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }
}
