/*
 * Hosts the key recovery flow. createStartIntent puts a bundle built from the fallback flag into
 * the intent, and createController reads that bundle back to build the local-data recovery
 * controller. The title shows migration or recovery, depending on MigrationHelper.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.localization.AppResources;

import com.ib.ibkey.model.MigrationHelper;

/**
 * The UI flow for IBKey recovery.
 *
 */
public class IbKeyRecoveryActivity extends IbKeyActivity {

    /**
     * Intent extra key for the argument bundle; createStartIntent writes it and createController
     * reads it.
     */
    private static final String ARGUMENTS = "atws.activity.ibkey.enableuser.Arguments";


    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Chosen each time the activity is created, so the title follows the migration
        // availability at that moment.
        setTitle(AppResources.getString(MigrationHelper.isMigrateAvailable() ? R.string.IBKEY_MIGRATE : R.string.IBKEY_RECOVERY_TITLE));
    }

    /** Creates the intent that starts this activity with its arguments. */
    public static Intent createStartIntent(Context context, boolean fallbackFlow) {
        Intent intent = new Intent(context, IbKeyRecoveryActivity.class);
        intent.putExtra(ARGUMENTS, IbKeyLocalDataRecoveryController.createFallbackBundle(fallbackFlow));
        return intent;
    }

    public static void startIbKeyRecoveryActivity(Context context, boolean fallbackFlow) {
        context.startActivity(createStartIntent(context, fallbackFlow));
    }

    @Override protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyActivity activity, int layoutResId) {
        // If the activity was started without createStartIntent, this bundle is null and is passed
        // on as null.
        Bundle arguments = getIntent().getBundleExtra(ARGUMENTS);
        return new IbKeyLocalDataRecoveryController(savedInstanceState, activity, layoutResId, arguments);
    }

}
