/*
 * Opens the Direct Debit screen through an explicit intent and sets up the shared IB Key activity
 * base for it. It builds a Direct Debit controller that is given the configure view id, binds the
 * activity to the login subscription, and uses a Direct Debit title layout.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;

/**
 * Activity to show Direct Debit requests.
 */
public class IbKeyDdActivity extends IbKeyActivity<IbKeyDirectDebitController> {

    public static void startDirectDebitActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyDdActivity.class));
    }

    @Override
    protected IbKeyDirectDebitController createController(Bundle savedInstance, IbKeyActivity ibKeyActivity,
                                                          int appViewStackId) {
        return new IbKeyDirectDebitController(savedInstance, ibKeyActivity, appViewStackId,
                R.id.configure);
    }

    @Override
    protected boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_directdebit;
    }
}
