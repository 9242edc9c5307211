/*
 * Hosts the hidden debug screen by plugging an IbKeyDebugController into the generic
 * IbKeyActivity, which calls createController with the bundle, activity and account id.
 */
package atws.activity.ibkey.debug;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

public class IbKeyDebugActivity extends IbKeyActivity<IbKeyDebugController>
{
    @Override
    protected IbKeyDebugController createController( Bundle intent, IbKeyActivity act, int accountId )
    {
        return new IbKeyDebugController( intent, act, accountId );
    }
}
