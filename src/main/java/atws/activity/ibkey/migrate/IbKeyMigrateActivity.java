/*
 * Hosts the key migration flow: callers build the launching Intent with a fallback choice, which
 * travels as a bundle extra and is handed to IbKeyMigrateController when the base activity asks
 * for its controller. On first creation, with debug keys and QA mode both on and the SIM_SUCCESS
 * extra present, the activity jumps straight to the migration success alert.
 */
package atws.activity.ibkey.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.shared.persistent.ApplicationSettings;

public class IbKeyMigrateActivity extends IbKeyActivity
{
  /**
   * Key under which the createArguments bundle travels in the Intent; createController reads it
   * back with getBundleExtra.
   */
  private static final String ARGUMENTS = "atws.activity.ibkey.migrate.Arguments";
  public static final String  SIM_SUCCESS = "atws.activity.ibkey.migrate.simSuccess";

  public static Intent createStartIntent( Context context, IbKeyMigrateController.MigrateFallback fallback )
  {
    Intent intent = new Intent( context, IbKeyMigrateActivity.class );
    intent.putExtra( ARGUMENTS, IbKeyMigrateController.createArguments( fallback ) );
    return intent;
  }

  public static void startIbKeyMigrateActivity( Context context, IbKeyMigrateController.MigrateFallback fallback )
  {
    Intent intent = createStartIntent( context, fallback );
    context.startActivity( intent );
  }

  @Override
  protected IbKeyFragmentController createController( Bundle bundle, IbKeyActivity activity, int container )
  {
    Bundle arguments = getIntent().getBundleExtra( ARGUMENTS );
    return new IbKeyMigrateController( bundle, activity, container, arguments );
  }

  @Override protected void onPostCreate( Bundle savedInstanceState )
  {
    super.onPostCreate( savedInstanceState );
    // savedInstanceState == null limits the simulation to first creation, so re-creation does not
    // show the success alert again.
    if( savedInstanceState == null &&
        ApplicationSettings.instance.isDebugKeys() &&
        ApplicationSettings.instance.isIbKeyQaMode() &&
        getIntent().hasExtra( SIM_SUCCESS )) {
      LOG.warning( "Simulating Succeed Migrate" );
      dbgSimulateSucceedMigrate();
    }
  }

  /**
   * The cast holds because createController always returns an IbKeyMigrateController.
   */
  public void dbgSimulateSucceedMigrate()
  {
    ((IbKeyMigrateController) controller()).onMigrateSucceeded();
  }

}
