/*
 * Runs migration across two fragments: a start screen offering migrate or dismiss, and a PIN
 * screen whose valid PIN starts MigrateModel.migrate. The outcome comes back through
 * onActionResult, which hides progress and shows either an error alert or a success alert, and the
 * alert's positive button finishes the activity. The fallback ordinal stored by createArguments
 * decides, on dismiss, whether enable-user, recovery or nothing starts next. After re-creation
 * both fragments are found again by tag so their listeners are attached again.
 */
package atws.activity.ibkey.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.debitcard.IbKeyBasePinFragment;
import atws.activity.ibkey.debitcard.IbKeySimplePinFragment;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

import com.ib.ibkey.IbKeyResult;
import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.ActionResultListener;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.MigrateModel;
import com.ib.util.Mapper;

public class IbKeyMigrateController extends IbKeyFragmentController implements IbKeyBasePinFragment.PinListener, IbKeyStartMigrateFragment.Listener, ActionResultListener
{
  /**
   * Created on the first migrate tap and reused afterwards; after re-creation it is restored by
   * the "migrate" tag.
   */
  private IbKeySimplePinFragment pinFragment2;

  @Override protected IbKeyModel createModel()
  {
    return createMigrateModel();
  }

  @Override protected String getControllerName()
  {
    return MigrateModel.TAG;
  }

  protected MigrateModel createMigrateModel()
  {
    return getResourceHelper().createMigrateModel( getTransactionId() );
  }

  public static Bundle createArguments(MigrateFallback fallback)
  {
    Bundle arguments = new Bundle();
    // Stored as an ordinal so onDismissClicked can index MigrateFallback.values(); reordering the
    // enum constants changes what stored bundles mean.
    arguments.putInt( "fallback", fallback.ordinal() );
    return arguments;
  }

  IbKeyMigrateController( Bundle savedInstanceState, IbKeyActivity activity, int container, Bundle arguments )
  {
    super( savedInstanceState, activity, container, arguments );

    IbKeyStartMigrateFragment startFragment = null;
    // The start fragment is added only on a fresh start, because the FragmentManager restores
    // existing fragments after re-creation and adding again would duplicate it.
    if( savedInstanceState == null ) {
      startFragment = new IbKeyStartMigrateFragment();
      // Add fragment at startup.
      getFragmentManager().beginTransaction().add( container, startFragment, "start" ).commit();
    } else {
      FragmentManager fm = getFragmentManager();
      // These tags must match the ones passed to add and replaceFragment, or restored fragments
      // are left without a listener.
      startFragment = (IbKeyStartMigrateFragment)fm.findFragmentByTag( "start" );
      pinFragment2 = (IbKeySimplePinFragment)fm.findFragmentByTag( "migrate" );
      if( pinFragment2 != null ) {
        pinFragment2.setOnIbKeyPinFragmentListener( this );
      }
    }

    if( startFragment != null ) {
      startFragment.setOnIbKeyStartMigrateFragmentListener( this );
    }
  }


  /**
   * Attaching here and clearing in onHide keeps results from reaching the controller while it is
   * hidden.
   */
  @Override protected void onShow()
  {
    // Listen for action results
    ((MigrateModel)getModel()).setActionResultListener( this );
  }

  @Override protected void onHide()
  {
    // Remove listener
    ((MigrateModel)getModel()).setActionResultListener( (ActionResultListener)null );
  }

  @Override public IbKeyFragmentController.BackHandling onBackPressed2()
  {
    IbKeyFragmentController.BackHandling bh = super.onBackPressed2();
    // An unhandled back counts as declining the migrate prompt and is then marked handled.
    if( !bh.handledAndBack ) {
      ApplicationSettings.instance.setIbKeyMigrateDialogDeclined( true );
      bh = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
    }
    return bh;
  }

  @Override public void onMigrateButtonClicked()
  {
    if( pinFragment2 == null ) {
      pinFragment2 = IbKeySimplePinFragment.createFragment( R.string.IBKEY_MIGRATE_PIN_TITLE, R.string.IBKEY_START_MIGRATE );
      pinFragment2.setOnIbKeyPinFragmentListener( this );
    }

    replaceFragment( pinFragment2, "migrate" );
  }

  @Override public void onDismissClicked()
  {
    ApplicationSettings.instance.setIbKeyMigrateDialogDeclined( true );
    // Example: ENABLE_USER was stored as ordinal 1, so values()[1] restores it; NO_FALLBACK
    // matches no case, so only finish runs.
    MigrateFallback fallback = MigrateFallback.values()[getArguments().getInt( "fallback")];
    Context context = getActivity();
    switch ( fallback )
    {
      case ENABLE_USER:
        // Start enableUser activity
        Intent intent = new Intent( context, IbKeyEnableUserActivity.class );
        getActivity().startActivity( intent );
        break;
      case RECOVERY:
        // Start recovery code
        IbKeyRecoveryActivity.startIbKeyRecoveryActivity( context, true  );
        break;
    }
    // Runs for every fallback, after any next activity has been started.
    getActivity().finish();
  }

  @Override public void onPinEntered( String pin )
  {
    // The validator result is shown on the PIN fragment first, so an invalid PIN only updates that
    // fragment and starts nothing.
    Labeled validity = ((MigrateModel)getModel()).getValidator().setType( pin );
    pinFragment2.setPinValidity( validity );

    if ( validity == IbKeyValidationResult.VALID ) {
      log.logWithFlag( "IbKeyMigrateController.onActionClicked() [migration]", true );
      // showProgress returns false when a progress fragment already exists, so a second fast tap
      // does not start a second migration.
      if( showProgress() ) {
        // The model returned by handleModelUpdate, after the mapper makes this controller its
        // result listener, is stored with setModel so the migrate call below runs on it.
        MigrateModel modelStore = (MigrateModel) handleModelUpdate( getModel(), new Mapper<MigrateModel, Boolean>()
        {
          @Override public Boolean apply( MigrateModel model )
          {
            model.setActionResultListener( IbKeyMigrateController.this );
            return true;
          }
        } );
        setModel( modelStore );

        MigrateModel migrateModel = (MigrateModel)getModel();
        migrateModel.migrate( pin );
      } else {
        log.warning( "IbKeyMigrateController.onActionClicked() [migration] ignored - progressFragment exist. fast clicks?" );
      }
    }
  }

  public enum MigrateFallback { NO_FALLBACK, ENABLE_USER, RECOVERY };

  @Override public void onActionResult( IbKeyModel.ActionResult result )
  {
    log.logWithFlag( "IbKeyMigrateController.onMigrated - " + result, true );
    // A null result is ignored and leaves the progress showing.
    if( result == null ) {
      return;
    }
    hideProgress();

    if( result.hasError() ) {
      handleMigrateFailure( result.getError() );
    } else {
      onMigrateSucceeded();
    }
  }

  private void handleMigrateFailure( IbKeyResult result )
  {
    log.error( "migrate Failed - " + result );
    String message = AppResources.getString( R.string.IBKEY_MIGRATION_FAILED );
    // onPositiveButtonClick ignores the button id, so pressing DONE on this error alert finishes
    // the activity just as the success alert does.
    showErrorAlert( result, 1, message, R.string.DONE, 0 );
  }

  /** Shows the migration success alert. */
  protected void onMigrateSucceeded()
  {
    // Reached both from onActionResult and directly from the activity's debug simulation, which
    // never calls the model.
    log.info( "migrate OK" );

    String title = AppResources.getString( R.string.IBKEY_MIGRATION_SUCCESSFUL );
    // Both placeholders are passed together as an array for the one description template.
    String description = AppResources.formatString( R.string.IBKEY_MIGRATE_SUCCEEDED, new String[]{ "${keyApp}", "${mobileTws}" } );
    showAlert( 9, title, description, IbKeyAlertFragment.successImage(), R.string.DONE, 0 );
  }

  @Override
  public void onPositiveButtonClick(int buttonId)
  {
    getActivity().finish();
  }
}
