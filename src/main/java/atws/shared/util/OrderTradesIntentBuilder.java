/*
 * Collects options through chained setters, then writes them into a Bundle or an Intent aimed at
 * the orders/trades activity.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;

import atws.shared.activity.contracts.ContractSelectedParcelable;

import atws.shared.connection.Providers;

import atws.shared.orders.OrdersTradesTab;

/**
 * Helper class to facilitate constructing intents or associated arguments bundles
 * required to open OrdersTrades activity.
 * Use this class instead of defining Intents and associated arguments by yourself.
 */
public class OrderTradesIntentBuilder {

	private final OrdersTradesTab destinationTab;
	/**
	 * Resolved once when the builder is created, not when the intent is built.
	 */
	private final Class activityClass = Providers.getNavigation().getOrderTradesActivityClass();

	private boolean resetFilter;
	private boolean fromNavMenu;
	private String conidExchange;
	private ContractSelectedParcelable contractData;
	private String symbol;
	private boolean skipDestinationTab;

	public OrderTradesIntentBuilder( final OrdersTradesTab destinationTab ) {
		this.destinationTab = destinationTab;
	}

	public OrderTradesIntentBuilder setResetFilter( final boolean resetFilter ) {
		this.resetFilter = resetFilter;
		return this;
	}

	public OrderTradesIntentBuilder setFromNavMenu( final boolean fromNavMenu ) {
		this.fromNavMenu = fromNavMenu;
		return this;
	}

	public OrderTradesIntentBuilder setConidExchange( final String conidExchange ) {
		this.conidExchange = conidExchange;
		return this;
	}

	public OrderTradesIntentBuilder setContractData( final ContractSelectedParcelable contractData ) {
		this.contractData = contractData;
		return this;
	}

	public OrderTradesIntentBuilder setSymbol( final String symbol ) {
		this.symbol = symbol;
		return this;
	}

	public OrderTradesIntentBuilder setSkipDestinationTab( final boolean skipDestinationTab ) {
		this.skipDestinationTab = skipDestinationTab;
		return this;
	}

	/**
	 * Adds to the given bundle, or to a new one when it is null. Only options that are set get
	 * written: false flags and empty strings are skipped, so older values already in the bundle
	 * stay.
	 */
	public Bundle buildExtras( final Bundle extras ) {
		final Bundle bundle = extras != null ? extras : new Bundle();

		if( !skipDestinationTab ) {
			// Skipping the tab lets the receiving screen keep its current tab.
			bundle.putInt( "atws.activity.orderstrades.destination.tab", destinationTab.index() );
		}
		if( resetFilter ) {
			bundle.putBoolean( "atws.activity.search.resetFilter", true );
		}
		if( fromNavMenu ) {
			bundle.putBoolean( "from_nav_menu", true );
		}
		if( AppLog.isNotEmpty( conidExchange ) ) {
			bundle.putString( "atws.activity.conidExchange", conidExchange );
		}
		if( contractData != null ) {
			bundle.putParcelable( "atws.contractdetails.data", contractData );
		}
		if( AppLog.isNotEmpty( symbol ) ) {
			bundle.putString( "atws.activity.symbol", symbol );
		}

		return bundle;
	}

	public Intent buildIntent( final Context context ) {
		Intent intent = new Intent();
		intent.setClass( context, activityClass );
		// Always starts from a fresh bundle, so nothing from earlier calls leaks into the intent.
		intent.putExtras( buildExtras( null ) );
		return intent;
	}
}
