/*
 * Opens the deposit-check flow and supplies IbKeyCheckController as the controller of the generic
 * IbKeyActivity host.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

public class IbKeyCheckActivity extends IbKeyActivity<IbKeyCheckController>
{

    public static void startDepositCheckActivity( Context ctx )
    {
        // Explicit intent with no extras.
        Intent intent = new Intent( ctx, IbKeyCheckActivity.class );
        ctx.startActivity( intent );
    }

    @Override
    protected IbKeyCheckController createController( Bundle savedInstanceState,
            IbKeyActivity act, int accountId)
    {
        // The saved state, which is null on a first launch, goes to the controller so it can
        // restore itself.
        return new IbKeyCheckController( savedInstanceState, act, accountId );
    }
}
