/*
 * Walks the user through recovering the key after the device id changed. createStartIntent has the
 * controller pack the fallback flag into an argument bundle and stores it in the intent. When the
 * base activity asks createController for its controller, that bundle is read back from the same
 * intent and passed to IbKeyUuidRecoveryController along with any saved state. The title is set
 * only after the base creation has run.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;

/**
 * The UI flow for the key's recovery after the device id changed.
 */
public class IbKeyUuidRecoveryActivity extends IbKeyActivity {

    /**
     * Intent extra key holding the controller's argument bundle.
     */
    private static final String ARGUMENTS = "atws.activity.ibkey.enableuser.UuidArguments";

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setTitle(R.string.IBKEY_RECOVERY_TITLE);
    }

    public static Intent createStartIntent(Context context, boolean fallbackFlow) {
        Intent intent = new Intent(context, IbKeyUuidRecoveryActivity.class);
        // The bundle goes under ARGUMENTS so that createController can find it again on this
        // activity's intent.
        intent.putExtra(ARGUMENTS, IbKeyUuidRecoveryController.createFallbackBundle(fallbackFlow));
        return intent;
    }

    public static void startIbKeyUuidRecoveryActivity(Context context, boolean fallbackFlow) {
        context.startActivity(createStartIntent(context, fallbackFlow));
    }

    @Override protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyActivity activity, int layoutResId) {
        // getBundleExtra gives null when the activity was started without createStartIntent, so
        // the controller then gets null arguments.
        Bundle arguments = getIntent().getBundleExtra(ARGUMENTS);
        return new IbKeyUuidRecoveryController(savedInstanceState, activity, layoutResId, arguments);
    }
}
