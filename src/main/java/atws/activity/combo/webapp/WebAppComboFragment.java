/*
 * Builds a new WebAppComboSubscription from the arguments that WebAppComboActivity sets, and on
 * destroy cancels that subscription and removes it from SubscriptionManager.
 */
package atws.activity.combo.webapp;

import android.os.Bundle;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionManager;

public class WebAppComboFragment<T extends WebAppComboSubscription> extends WebDrivenFragment<T> {
    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        WebAppComboSubscription subscription = new WebAppComboSubscription(getActivity());
        Bundle bundle = getArguments();
        String conid = bundle != null ? bundle.getString("atws.activity.conid") : null;
        String symbol = bundle != null ? bundle.getString("atws.activity.symbol") : null;
        String secType = bundle != null ? bundle.getString("atws.activity.underlying.secType") : null;
        String exchange = bundle != null ? bundle.getString("atws.activity.exchange") : null;
        String strikeSecType = bundle != null ? bundle.getString("atws.activity.secType") : null;
        String message = String.format("WebAppComboFragment: conid=%s, symbol=%s, undSecType=%s, exch=%s, secType=%s)", new Object[]{conid, symbol, secType, exchange, strikeSecType});
        AppLog.logWithFlag(message, true);
        subscription.setContract(conid, symbol, secType, exchange, strikeSecType);
        return subscription;
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        WebDrivenSubscription subscription = subscription();
        // subscription() can be null if none was ever created; the cancel is sent before the
        // subscription is removed from the manager.
        if (subscription != null) {
            subscription.sendCancel();
            SubscriptionManager.removeSubscription(subscription);
        }
    }
}
