/*
 * Supplies the trading settings screen with its subscription, reusing the one stored under
 * SubscriptionManager.tradingSettingsKey or creating it, and applies the fragment's arguments to
 * it.
 */
package atws.activity.trades;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionManager;

public class TradingSettingsFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T>
{
    @Override
    protected WebDrivenSubscription locateOrCreateSubscription( Bundle savedInstanceState )
    {
        TradingSettingsSubscription p = (TradingSettingsSubscription) locateSubscription( SubscriptionManager.tradingSettingsKey );
        if( p == null ) {
            p = new TradingSettingsSubscription( SubscriptionManager.tradingSettingsKey );
        }
        Bundle args = getArguments();
        // Arguments are applied on every call, so a reused subscription takes the latest values;
        // with no arguments, the conid-exchange is null and the other flag is false.
        p.setCex( args != null ? args.getString( "atws.activity.conidExchange" ) : null );
        p.setOpim( args != null && args.getBoolean( "atws.activity.trading.settings.oppisim", false ) );
        return p;
    }
}
