/*
 * Supplies the column chooser's subscription. It reuses the one registered under columnsChooserKey
 * or creates one, then points it at the layout named in the fragment's arguments.
 */
package atws.activity.columnchooser;

import android.os.Bundle;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionManager;

public class WebAppColumnsChooserFragment<T extends WebAppColumnsChooserSubscription> extends WebDrivenFragment<T>
{
    /** {@inheritDoc} */
    @Override protected WebDrivenSubscription locateOrCreateSubscription( final Bundle savedInstanceState )
    {
        final WebAppColumnsChooserSubscription result = (WebAppColumnsChooserSubscription)locateSubscription( SubscriptionManager.columnsChooserKey );

        final WebAppColumnsChooserSubscription subscription = ( null != result ) ? result : new WebAppColumnsChooserSubscription( SubscriptionManager.columnsChooserKey );

        final Bundle args = getArguments();
        // Without arguments both values are null and are passed on as null.
        final String layoutID = args!=null ? args.getString( "atws.layout_id" ) : null;
        final String layoutType = args!=null ? args.getString( "atws.layout_type" ) : null;
        AppLog.logWithFlag( String.format( "WebAppColumnsChooserFragment.locateOrCreateSubscription: layoutId=%s, layoutType=%s)",
                layoutID, layoutType ), true );

        // This runs on a reused subscription as well, so its layout always matches the current
        // launch before the handshake is built.
        subscription.setLayout( layoutID, layoutType );
        return subscription;
    }
} //end class WebAppColumnsChooserFragment
