/*
 * Web-driven fragment for the order screen that binds to a shared subscription and implements the
 * callbacks that subscription uses to reach the UI. Dialog requests run on the UI thread, and
 * order counts go to the host activity when it is a SwiftOrderActivity.
 */
package atws.activity.swiftorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.localization.AppResources;

public class SwiftOrderFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T>
        implements SwiftOrderCallback {
    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // A subscription already registered under the key is reused, otherwise a new one is made;
        // either way its contract is reset from the current arguments, so a reused one follows the
        // contract now shown.
        WebDrivenSubscription subscription = (WebDrivenSubscription) locateSubscription(SubscriptionManager.swiftOrderKey);
        SwiftOrderSubscription created;
        if (subscription != null) {
            created = (SwiftOrderSubscription) subscription;
        } else {
            created = new SwiftOrderSubscription(SubscriptionManager.swiftOrderKey);
        }
        created.setConidExchange(getArguments().getString("atws.activity.conidExchange"));
        return created;
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 151;
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    @Override
    public void showSnapshotDialog() {
        final Activity activity = getActivity();
        // A detached fragment has no activity, so the request is dropped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnapshotDialog.show(activity, getArguments().getString("atws.activity.conidExchange"),
                            getArguments().getString("atws.activity.bbo_exchange"));
                }
            });
        }
    }

    @Override
    public void showConsolidatedDialog() {
        // Both requests open the same snapshot dialog.
        showSnapshotDialog();
    }

    @Override
    public void updateLiveOrders(String text) {
        FragmentActivity a = getActivity();
        if (a instanceof SwiftOrderActivity) {
            ((SwiftOrderActivity) a).updateLiveOrderText(text);
        }
    }
}
