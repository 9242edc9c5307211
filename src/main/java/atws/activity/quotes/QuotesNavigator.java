/*
 * Opens the quotes screen for a scanner after adding it from the library through the watchlist
 * storage manager. The add is asynchronous. On success an ActivityAction starts the navigation's
 * activity class, passing a nav-menu flag and going through the nav-menu handler when the request
 * came from the menu. On failure, a scanner-based quotes fragment shows the error in a snackbar.
 * Each action calls done() when it finishes its work.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import atws.activity.menu.ActivityNavMenuHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.connection.Providers;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.util.ResultCallback;

public class QuotesNavigator extends QuotesPageRestorer {

    public QuotesNavigator(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    void openQuotes(String scannerId, String scannerName, final boolean isLibrary, final boolean fromNavMenu) {
        WatchlistToCcpStorageMgr.addScannerFromLibrary(scannerId, scannerName, isLibrary, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                new ActivityAction() {
                    @Override
                    protected void runOnActivity() {
                        Activity activity = getActivity();
                        // With no activity attached nothing is started and done() is not called.
                        if (activity != null) {
                            Intent intent = new Intent(activity, Providers.getNavigation().getActivityClass());

                            if (fromNavMenu) {
                                intent.putExtra("from_nav_menu", true);
                                ActivityNavMenuHandler.startNavigation(activity, intent);
                            } else {
                                activity.startActivity(intent);
                            }

                            done();
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure(final String errorMessage) {
                new ActivityAction() {
                    @Override
                    protected void runOnActivity() {
                        // Other fragment types get no error message, but the action still
                        // completes.
                        if (getFragment() instanceof QuotesFromScannerFragment) {
                            ((QuotesFromScannerFragment) getFragment()).showSnackBar(errorMessage, false);
                        }
                        done();
                    }
                }.execute();
            }
        });
    }
}
