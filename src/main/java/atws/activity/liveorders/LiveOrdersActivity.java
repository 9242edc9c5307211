/*
 * Holds the live orders subscription that links an orders table controller with a trades filter
 * model, both injected through package-level setters. On subscription it starts listening for
 * account changes and clears the table filter, using the selected account as the source. Any later
 * account change resubscribes everything, and unsubscribing removes the listener. Filters arriving
 * through setFilter or applyFilter are pushed into both the trades filter and the table, except
 * when their source is another subscription.
 */
package atws.activity.liveorders;

import account.Account;
import account.AccountChangeListener;

import android.app.Activity;

import app.control.Control;
import app.orders2.Symbol;
import app.prompt.ContractSpec;
import app.trades.TradeKey;

import atws.activity.trades.TradeFilter;
import atws.activity.trades.TradesDataModel;
import atws.shared.activity.base.BaseSubscription;

public class LiveOrdersActivity extends BaseSubscription implements TradeFilter {
    private OrdersTradesLiveController table;
    private TradesDataModel tradesFilter;
    /**
     * Any account change makes every subscription again, because the orders shown belong to the previous
     * account.
     */
    private final AccountChangeListener updateListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged( Account account ) {
            resubscribeAll();
        }
    };

    @Override
    public boolean setFilter( Symbol filter, Object source, boolean notifySource ) {
        // The Symbol is cast to TradeKey, so callers must pass a TradeKey or null.
        return applyFilter( (TradeKey)filter, source, notifySource );
    }

    LiveOrdersActivity( SubscriptionKey subscriptionKey ) {
        super( subscriptionKey );
    }

    OrdersTradesLiveController getTable() {
        return table;
    }

    TradesDataModel getTradesFilter() {
        return tradesFilter;
    }

    @Override
    protected void onBind( Activity activity ) {
    }

    @Override
    protected void onSubscribed() {
        // Registering here and removing in onUnsubscribe keeps the listener attached only while
        // subscribed, so these two calls must stay paired.
        Control.getInstance().addListener( updateListener );
        clearFilter( Control.getInstance().getSelectedAccount() );
    }

    @Override
    protected void onUnbind( Activity activity ) {
    }

    @Override
    protected void onUnsubscribe() {
        Control.getInstance().removeListener( updateListener );
    }

    void setTable( OrdersTradesLiveController table ) {
        this.table = table;
    }

    void setTradesFilter( TradesDataModel tradesFilter ) {
        this.tradesFilter = tradesFilter;
    }

    public void applyTradesFilter( Object source ) {
        if( tradesFilter != null ) {
            // The filter index becomes a single-bit kind mask: index 0 gives 1 and index 2 gives
            // 4.
            int tradeKind = 1 << tradesFilter.getFilterIndex();
            tradesFilter.applyFilter( TradeKey.ofKind( tradeKind ), source, true );
        }
    }

    public void clearFilter( Object source ) {
        // Both steps are skipped while no table has been set.
        if( table != null ) {
            table.setFilter( null, source, true );
            // After the filter is removed, the table reconnects with a null ContractSpec.
            table.reconnect( ( ContractSpec )null );
        }
    }

    public Symbol getFilterState() {
        return tradesFilter != null ? tradesFilter.getFilter() : null;
    }

    public boolean applyFilter( TradeKey tradeKey, Object source, boolean notify ) {
        // filters coming from another subscription are not forwarded
        if( !(source instanceof BaseSubscription) ) {
            boolean tradesFilterChanged = tradesFilter.applyFilter( tradeKey, source, notify );
            // Both table and tradesFilter must already be set here, because neither is
            // null-checked. The result is true when either the table or the trades filter reports
            // a change.
            return table.setFilter( tradeKey, source, notify ) | tradesFilterChanged;
        }
        return false;
    }
}
