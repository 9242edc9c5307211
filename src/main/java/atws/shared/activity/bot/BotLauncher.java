/*
 * Starts the bot activity, whose class comes from the navigation provider. startBotActivity passes
 * an origin, a contract and optional order data; it catches any exception and only logs it with
 * the origin. startFyiBotActivity sends only an FYI start flag and lets exceptions propagate.
 */
package atws.shared.activity.bot;

import android.content.Context;
import android.content.Intent;

import app.control.ContractRecord;

import app.core.AppLog;

import atws.shared.activity.orderparam.OrderData;
import atws.shared.connection.Providers;

public abstract class BotLauncher {
    public static void startBotActivity(Context context, String origin, ContractRecord contractRecord, OrderData orderData) {
        try {
            Intent intent = new Intent(context, Providers.getNavigation().getBotActivity());
            intent.putExtra("bot_origin", origin);
            intent.putExtra("bot_conidex", contractRecord.getConidEx());
            // The order extra is added only when order data exists, so the receiving activity must
            // handle its absence.
            if (orderData != null) {
                intent.putExtra("atws.bot.order.data", orderData);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logWithFlag(origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
        }
    }

    public static void startFyiBotActivity(Context context) {
        context.startActivity(new Intent(context, Providers.getNavigation().getBotActivity()).putExtra("fyi_bot_start", true));
    }
}
