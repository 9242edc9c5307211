package atws.activity.ibkey.enableuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;

/**
 * Enables the key for a user. Started from the login flow it runs in streamline mode, which
 * pre-fills the user name and closes the login screens once done.
 */
public class IbKeyEnableUserActivity extends IbKeyActivity<IbKeyEnableUserController> {

    private static final String STREAMLINE = "atws.activity.ibkey.enableuser.streamline";

    /**
     * Starts the activity in streamline mode; with finishCurrent an activity context is finished.
     */
    public static void startIbKeyEnableUserActivity(Context context, boolean finishCurrent) {
        Intent intent = new Intent(context, IbKeyEnableUserActivity.class);
        intent.putExtra(STREAMLINE, true);
        context.startActivity(intent);
        if (finishCurrent && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static boolean isStreamlineMode(Activity activity) {
        return activity != null && activity.getIntent().getBooleanExtra(STREAMLINE, false);
    }

    /**
     * The title of the enable user screens outside streamline mode.
     */
    public static int getDefTitle() {
        return R.string.IBKEY_ENABLE_USER;
    }

    @Override
    protected IbKeyEnableUserController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyEnableUserController(savedInstanceState, activity, containerId);
    }
}
