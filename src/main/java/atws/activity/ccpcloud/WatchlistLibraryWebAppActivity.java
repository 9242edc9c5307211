/*
 * Hosts a web-driven watchlist library fragment and gives its subscription native UI hooks: the
 * toolbar title, header action buttons and tabs, with each change posted to the UI thread. Header
 * buttons and tabs send their codes back to the subscription. A yes/no dialog confirms adding a
 * large watchlist; Yes adds the list, while No or cancel reports failure for the request id. After
 * watchlist changes it resubscribes the web app and reloads quote pages. Finishing always reports
 * RESULT_OK, and a static factory builds the start intent whose extras the fragment reads.
 */
package atws.activity.ccpcloud;

import alerts.ScannerProfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.scanner.ScannerBaseActivity;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;

public class WatchlistLibraryWebAppActivity<T extends WatchlistLibraryWebAppSubscription> extends WebDrivenFragmentActivity<T> {

    @SuppressWarnings("unchecked")
    @Override
    protected T getSubscription() {
        // Unchecked cast: the superclass subscription is taken to be a T.
        return (T) super.getSubscription();
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // getExtras() is used without a null check, so the start intent must carry extras;
        // createIntent always adds at least one.
        String alertMsg = getIntent().getExtras().getString("atws.activity.open.message");
        if (AppLog.isNotEmpty(alertMsg)) {
            Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<WatchlistLibraryWebAppSubscription> fragment = new WatchlistLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The nav button here always acts as back, and the activity never reports being the
        // navigation root; the scanners subclass overrides both.
        onBackPressed();
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    public void resetHeaderTitle() {
        // Puts the activity title back on the toolbar in place of any title set through
        // setHeaderTitle.
        setHeaderTitle(getTitle().toString());
    }

    public void setHeaderTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTwsToolbar().setTitleText(title);
            }
        });
    }

    public void removeHeaderActions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTwsToolbar().removeToolViews();
            }
        });
    }

    /**
     * The list is read later on the UI thread, so callers should not change it after this call.
     */
    public void addHeaderActions(final ArrayList<WatchlistLibraryWebAppSubscription.WatchlistEntry> actions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WatchlistLibraryWebAppSubscription.WatchlistEntry entry : actions) {
                    addHeaderAction(entry.getText(), entry.getCode());
                }
            }
        });

    }

    private void addHeaderAction(String text, final String code) {
        TextView actionView = (TextView) getLayoutInflater().inflate(R.layout.watchlist_library_header_action, getTwsToolbar(), false);
        actionView.setText(text);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WatchlistLibraryWebAppSubscription sub = getSubscription();
                if (sub != null) {
                    // The click is ignored if there is no subscription; otherwise the entry's code
                    // is sent as a header action.
                    sub.sendHeaderAction(code);
                }
            }
        });
        // Added at the end of the toolbar, as wide as its text and as tall as the toolbar.
        getTwsToolbar().addToolView(actionView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
    }

    public void removeTabs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the fragment is not there, the change is dropped.
                WatchlistLibraryWebAppFragment f = (WatchlistLibraryWebAppFragment) fragment().getFragment();
                if (f != null) {
                    f.removeTabs();
                }
            }
        });
    }

    public void addTabs(final ArrayList<WatchlistLibraryWebAppSubscription.WatchlistEntry> tabs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppFragment f = (WatchlistLibraryWebAppFragment) fragment().getFragment();
                if (f != null) {
                    f.addTabs(tabs);
                }
            }
        });
    }

    @Override
    public void finish() {
        // Every exit, including back, reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // Dialog 142 is the large-watchlist confirmation. Its content comes from the args
            // bundle, and it is kept so closeDialogsIfNeeded can check whether it is showing.
            case 142:
                m_addBigWLConfirmDlg = UiUtils.createAlertBuilder(this).create();
                setupAddWatchlistConfirmationDialog(m_addBigWLConfirmDlg, args);
                return m_addBigWLConfirmDlg;
            case 103:
                WatchlistLibraryWebAppSubscription sub = getSubscription();
                if (sub != null) {
                    // Dialog 103 is built by the subscription; with no subscription the base class
                    // handles the id.
                    return sub.updateActivityKey(this);
                }
                break;
        }
        return super.onCreateDialog(id, args);
    }

    private void setupAddWatchlistConfirmationDialog(AlertDialog dlg, Bundle extras) {
        final String confirmationText = extras.getString("confirm_text");
        final String id = extras.getString("id");
        final String name = extras.getString("name");
        // A missing "read_only" key gives false; the other missing keys give null.
        final Boolean readonly = extras.getBoolean("read_only");
        final String requestId = extras.getString("requestID");
        dlg.setMessage(confirmationText);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getText(R.string.YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final BaseSubscription sub = getSubscription();
                        if (sub instanceof WatchlistLibraryWebAppSubscription) {
                            WatchlistLibraryWebAppSubscription watchlistSub = (WatchlistLibraryWebAppSubscription) sub;
                            watchlistSub.addWatchlist(id, name, readonly, requestId);
                            // Yes adds the list and removes the managed dialog so it is rebuilt
                            // next time; if the subscription is not a watchlist subscription, the
                            // dialog stays.
                            removeDialog(142);
                        }
                    }
                }
        );
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getText(R.string.NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onNegSelectInBigWatchlistDialog(requestId);
                    }
                }
        );
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling, for example with back, is treated the same as No.
                onNegSelectInBigWatchlistDialog(requestId);
            }
        });
    }

    /**
     * Clears the subscription's progress dialog, reports failure for the request id and then
     * removes the dialog.
     */
    private void onNegSelectInBigWatchlistDialog(String requestId) {
        final BaseSubscription<?> sub = getSubscription();
        if (sub instanceof WatchlistLibraryWebAppSubscription) {
            WatchlistLibraryWebAppSubscription watchlistSub = (WatchlistLibraryWebAppSubscription) sub;
            watchlistSub.clearProgressDialog();
            watchlistSub.sendActionFailure(requestId);
            removeDialog(142);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 142) {
            // Managed dialogs are reused, so their content is set again from the new args each
            // time the dialog is shown.
            setupAddWatchlistConfirmationDialog((AlertDialog) dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled. A watchlist change resubscribes; a new scanner result is
        // parsed and passed to the subscription to create.
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCodes.WATCHLIST_CHANGE) {
                resubscribeWebAppAndWatchlistIfNeeded();
            } else if (requestCode == RequestCodes.NEW_SCANNER) {
                ScannerProfile newScanner = ScannerBaseActivity.parseScannerModel(data);
                getSubscription().startCreateScannerTask(newScanner);
            }
        }
    }

    /**
     * Last confirmation dialog created for id 142.
     */
    private AlertDialog m_addBigWLConfirmDlg;

    /**
     * Removes the confirmation only while it is on screen.
     */
    void closeDialogsIfNeeded() {
        if (m_addBigWLConfirmDlg != null && m_addBigWLConfirmDlg.isShowing()) {
            removeDialog(142);
        }
    }

    /**
     * Resubscribes this screen's subscription, and reloads quote pages if a quotes subscription
     * exists, so both show the changed watchlist.
     */
    private void resubscribeWebAppAndWatchlistIfNeeded() {
        BaseSubscription<?> sub = getSubscription();
        if (sub != null) {
            sub.resubscribeAll();
        }
        final QuotesSubscription s = SubscriptionManager.getQuotes();
        if (s != null) {
            s.reloadPages(false);
        }
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        Bundle bundle = intent != null ? intent.getExtras() : null;

        // Any intent whose extras contain the quotes-page-modified key triggers the reload; the
        // value is not read.
        if (bundle != null
            && bundle.containsKey("atws.form.quotes.quotesPageContentModified")) {
            resubscribeWebAppAndWatchlistIfNeeded();
        }
    }

    /**
     * Either argument may be null, and then its extra is left out; the fragment then reads a null
     * tab source.
     */
    public static Intent createIntent(Context ctx, WatchlistLibraryWebAppSubscription.EntryPoint entryPoint, WatchlistToCcpStorageMgr.WatchlistSource watchlistSource) {
        Intent i = new Intent(ctx, WatchlistLibraryWebAppActivity.class);
        i.putExtra("atws.skip_check.feature.intro", true);
        if (watchlistSource != null) {
            i.putExtra("atws.activity.ccp_cloud.watchlist.tab", watchlistSource);
        }
        if (entryPoint != null) {
            i.putExtra("atws.activity.newslistactivity.mode", entryPoint.getLabel());
        }
        return i;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Kept separate so subclasses can replace the resume step while the base resume still runs
        // first.
        onResumeGuardedInt();
    }

    protected void onResumeGuardedInt() {
        // Clears a no-touch flag that may have been set before another screen was started.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        BaseSubscription<?> sub = getSubscription();
        if (sub instanceof WatchlistLibraryWebAppSubscription) {
            WatchlistLibraryWebAppSubscription sn = (WatchlistLibraryWebAppSubscription) sub;
            // Off the root menu, resubscribing makes the web app reload instead of showing a stale
            // sub page.
            if (!sn.isRootMenu()) {
                sn.resubscribeAll();
            }
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    // Hook for subclasses; called when the web app's root state changes.
    protected void onWebAppRootChange(boolean isRoot) {}
}
