/*
 * Static helpers that read and clear the search-related extras of a live orders Bundle. Every
 * check returns false for a null bundle, and clearing a null bundle does nothing.
 */
package atws.activity.liveorders;

import android.os.Bundle;

import app.core.AppLog;

public class LiveOrdersBundleHelper {
    public static boolean isResetFilter( Bundle bundle ) {
        return bundle != null && bundle.getBoolean( "atws.activity.search.resetFilter", false );
    }

    public static boolean hasConidExchange( Bundle bundle ) {
        return bundle != null && AppLog.isNotEmpty( bundle.getString( "atws.activity.conidExchange" ) );
    }

    static boolean hasLocalSearchText( Bundle bundle ) {
        return bundle != null && AppLog.isNotEmpty( bundle.getString( "atws.selectcontract.local_search_text" ) );
    }

    /**
     * Removes only the contract-exchange and local-search-text keys; the reset-filter flag is left
     * in place.
     */
    static void clearSearchExtras( Bundle bundle ) {
        if( bundle != null) {
            bundle.remove( "atws.activity.conidExchange" );
            bundle.remove( "atws.selectcontract.local_search_text" );
        }
    }
}
