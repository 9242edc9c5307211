/*
 * Runs the bot web app inside a web-driven fragment and feeds its launch arguments into a shared
 * bot subscription. It also times setup, from fragment creation to the first handshake attempt. If
 * that takes over two seconds, a static flag marks the device as slow for the rest of the process,
 * and the subscription reads that flag to turn off animations.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.orderparam.OrderData;
import atws.shared.localization.AppResources;

import com.connection.util.Counter;

import java.util.concurrent.TimeUnit;

public class IBBotFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    private final Counter s_statDataNano = new Counter();
    private static boolean s_lowPerformance = false;

    public static boolean lowPerformance() {
        return s_lowPerformance;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Once the device has been marked slow, timing is skipped for later fragments.
        if (false == s_lowPerformance) {
            s_statDataNano.setEnabled(true);
            s_statDataNano.start();
        }

        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_IBBOT);
    }

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // Reuses a subscription registered under the bot key if one exists, otherwise creates one;
        // either way, the current arguments overwrite its order data, origin, contract and intent.
        IBBotSubscription subscription = (IBBotSubscription) locateSubscription(SubscriptionManager.ibBotKey);
        if (subscription == null) {
            subscription = new IBBotSubscription(SubscriptionManager.ibBotKey);
        }
        Bundle args = getArguments();
        if (args != null) {
            // A missing order-data key clears any order data left over from an earlier launch.
            subscription.setOrderData(args.containsKey("atws.bot.order.data") ? (OrderData) args.getParcelable("atws.bot.order.data") : null);
            subscription.setOriginId(args.getString("bot_origin"));
            subscription.setConidEx(args.getString("bot_conidex"));
            subscription.setIntent(args.getString("atws.bot.intent.id"), args.getBundle("atws.bot.intent.parameters"));
        }
        return subscription;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        if (false == s_lowPerformance && s_statDataNano.elapsedNanos() > TimeUnit.SECONDS.toNanos(2)) {
            s_lowPerformance = true;
            AppLog.debug("Setup of IBot webapp took: " + s_statDataNano.elapsedText());
        }

        s_statDataNano.setEnabled(false);

        super.sendHandshakeIfNeeded();
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 155;
    }
}
