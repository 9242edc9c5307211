/*
 * Scanner variant of the watchlist library subscription. Its storage request uses the scanners
 * list mode, running a scanner first checks a run permission, and opening a scanner launches the
 * quotes-from-scanner screen. The activity sets a dontResubscribe flag when it leaves and when
 * results come back, and every onSubscribed call clears that flag and sets rootMenu.
 */
package atws.activity.ccpcloud;

import alerts.ScannerDescription;

import android.content.Intent;
import android.view.WindowManager;

import app.control.Control;
import app.core.AppLog;

import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.localization.AppResources;
import atws.shared.util.RequestCodes;
import atws.shared.util.ResultCallback;
import web.request.HandshakePayload;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription {

    /**
     * When true, the activity's resume step skips resubscribeAll; onSubscribed resets it to false.
     */
    private boolean dontResubscribe;

    protected boolean isDontResubscribe() {
        return dontResubscribe;
    }

    ScannersLibraryWebAppSubscription(BaseSubscription.SubscriptionKey subKey) {
        super(subKey);
    }

    protected void setDontResubscribe(boolean dontResubscribe) {
        this.dontResubscribe = dontResubscribe;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        return new ScannerWatchlistRequest(serviceHandler, ListMode.SCANNERS);
    }

    @Override
    void runScanner(final String id, String name, boolean readonly, String requestId) {
        // If running scanners is not allowed, this does nothing.
        if (Control.getInstance().stopAuth().isScannerRunAllowed()) {
            runScannerFromConfiguration(id, readonly, requestId);
        }
    }

    @Override
    public RetentionMode getRetention() {
        return RetentionMode.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    protected void onSubscribed() {
        // Sets rootMenu and clears the flag before the base handling, so a later resume
        // resubscribes unless the flag is set again.
        rootMenu = true;
        dontResubscribe = false;
        super.onSubscribed();
    }

    @Override
    protected ResultCallback createScannerCallback(final String name) {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Both outcomes first call onSubscribed, which resets rootMenu and the flag, and
                // then tell the user the result.
                onSubscribed();
                showScannerAddedToast(name);
            }

            @Override
            public void onFailure(String err) {
                onSubscribed();
                AppLog.logAlert("ScannersLibraryWebAppSubscription: Create new scanner failed. Error occurred: " + err);
                showToast(err, false);
            }
        };
    }

    @Override
    protected ActivityStateBinder<WatchlistLibraryWebAppActivity>.ActionState createOpenScannerTask(final ScannerDescription description) {
        return new ActionState() {
            @Override
            protected void onAction() {
                final Intent quotesIntent = QuotesFromScannerActivity.createStartIntent(getActivity(), description, true);
                if (quotesIntent != null) {
                    // Blocks touches on the window while the results screen starts; the activity's
                    // resume step clears this flag.
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    getActivity().startActivityForResult(quotesIntent, RequestCodes.SCANNER_RESULTS);
                } else {
                    showToast(AppResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
                }
                completeAction();
            }
        };
    }

}
