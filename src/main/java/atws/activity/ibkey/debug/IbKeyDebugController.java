/*
 * Drives the debug screen. It builds the IbKeyDebugFragment, reacts to its clicks, and uses a
 * RequestPushModel to send a test push after a PIN prompt or to reset the session. onPinResult
 * records the PIN screen's back-stack id and starts the request. onPushResult shows the result
 * alert with id 14, and onBackPressed2 then pops the back stack down to the recorded entry.
 * allowResetIbKey and requestPushBackStackId survive recreation through onSaveState and are read
 * back in setupFragment and the constructor.
 */
package atws.activity.ibkey.debug;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.core.RetryCounter;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.IbKeyFragmentHostController;
import atws.app.R;
import atws.ibkey.IbKeyPushManager;
import atws.shared.localization.AppResources;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.RequestPushModel;
import com.ib.util.Mapper;

public class IbKeyDebugController extends IbKeyFragmentHostController
        implements IbKeyDebugFragment.Listener, RequestPushModel.RequestPushListener
{
    /**
     * Created only when reset is not yet allowed; stays null otherwise, so version clicks do
     * nothing then.
     */
    private RetryCounter resetTimer;
    private boolean allowResetIbKey;
    /**
     * Back-stack id to pop to when leaving the push result alert; -1 means none is recorded.
     */
    private int requestPushBackStackId;

    @Override
    protected void onFragmentCreated( Fragment fragment, Bundle savedInstanceState )
    {
        setupFragment( (IbKeyDebugFragment) fragment, savedInstanceState );
    }

    protected IbKeyDebugController( Bundle intent, IbKeyActivity act, int accountId )
    {
        super( intent, act, accountId );
        if ( intent == null )
        {
            requestPushBackStackId = -1;
        }
        else
        {
            // Restores the value written by onSaveState under the same key, defaulting to -1 on a
            // first start.
            requestPushBackStackId = intent.getInt( "IbKeyDebugController.requestPushBackStackId", -1 );
        }
    }

    @Override
    protected String getControllerName()
    {
        return RequestPushModel.TAG;
    }

    @Override
    protected IbKeyModel createModel()
    {
        return createRequestPushModel();
    }

    protected RequestPushModel createRequestPushModel()
    {
        return getResourceHelper().getRequestPushModel( getTransactionId() );
    }

    @Override
    protected Fragment createFragment()
    {
        return createDebugFragment();
    }

    protected IbKeyDebugFragment createDebugFragment()
    {
        // Hard-coded literal shown as the version text; the identifier below comes from the model.
        String version = "8.4.149";
        String identifier = IbKeyModel.getVersion();
        // Push can be requested only when storage holds a non-null "GcmRegistrationId" preference;
        // otherwise the fragment hides the button.
        boolean allowPush = ( (RequestPushModel) getModel() ).getStorage().getPrefString( "GcmRegistrationId" ) != null;
        return IbKeyDebugFragment.createFragment( 0, version, identifier, allowPush );
    }

    @Override
    protected void onSaveState( Bundle outState )
    {
        super.onSaveState( outState );
        outState.putInt( "IbKeyDebugController.requestPushBackStackId", requestPushBackStackId );
        outState.putBoolean( "IbKeyDebugController.allowResetIbKey", allowResetIbKey );
    }

    @Override
    protected void registerListener()
    {
        ( (RequestPushModel) getModel() ).setListener( this );
    }

    @Override
    protected void unregisterListener()
    {
        ( (RequestPushModel) getModel() ).setListener( (RequestPushModel.RequestPushListener) null );
    }

    protected void setupFragment( IbKeyDebugFragment fragment, Bundle savedInstanceState )
    {
        fragment.setOnIbKeyDebugFragmentListener( this );
        // A fresh start (null state) always begins with reset hidden; a restore keeps the earlier
        // unlock.
        allowResetIbKey = savedInstanceState == null ? false
                : savedInstanceState.getBoolean( "IbKeyDebugController.allowResetIbKey" );
        fragment.allowResetIbKey( allowResetIbKey );
        if ( !allowResetIbKey )
        {
            // reset button becomes available after repeated clicks on the version button
            resetTimer = new RetryCounter( 5, new Runnable()
            {
                public void run()
                {
                    allowResetIbKey = true;
                    // The callback looks up the current fragment instead of capturing the
                    // parameter, since the fragment may have been replaced or detached by the time
                    // it fires.
                    IbKeyDebugFragment fragment = (IbKeyDebugFragment) getFragment();
                    if ( fragment != null )
                    {
                        fragment.allowResetIbKey( allowResetIbKey );
                    }
                }
            }, 2000L );
        }
        // Called last so the base setup runs after the listener and reset visibility are in place.
        super.onFragmentCreated( fragment, savedInstanceState );
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2()
    {
        // Only when the base class did not already handle the press and go back does this
        // controller decide for itself.
        IbKeyFragmentController.BackHandling backHandling = super.onBackPressed2();
        if ( !backHandling.handledAndBack )
        {
            int alertId = getAlertId();
            switch ( alertId )
            {
            // Alert 14 is the push result. With a recorded id, for example 3 from the PIN screen,
            // the inclusive pop removes entry 3 and the alert above it in one step, and staying on
            // screen is reported.
            case 14:
                if ( requestPushBackStackId >= 0 )
                {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack( requestPushBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE );
                    // Cleared so a later back press does not pop to a stale entry.
                    requestPushBackStackId = -1;
                    backHandling = IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
                }
                else
                {
                    backHandling = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
                }
                break;
            default:
                backHandling = IbKeyFragmentController.BackHandling.NOTHANDLED_AND_BACK;
            }
        }
        return backHandling;
    }

    @Override
    protected void onPinResult( int controllerId, int backStackId, String pin )
    {
        // A false result, meaning a progress fragment already exists, drops the PIN so fast
        // repeated submits do not send duplicate requests.
        if( showProgress() )
        {
            // Stored before the request so onPushResult keeps this PIN entry as the pop target
            // instead of its own alert.
            requestPushBackStackId = backStackId;
            // The mapper re-attaches this controller as listener on whatever model
            // handleModelUpdate returns, so the push result reaches onPushResult.
            setModel( (RequestPushModel) handleModelUpdate( getModel(), new Mapper<RequestPushModel, Boolean>()
            {
                @Override
                public Boolean apply( RequestPushModel m )
                {
                    m.setListener( IbKeyDebugController.this );
                    return true;
                }
            } ) );
            RequestPushModel m = (RequestPushModel) getModel();
            m.requestPush( pin );
        }
        else
        {
            log.warning( "IbKeyDebugController.onPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?" );
        }
    }

    private void resetIbKey()
    {
        // Order: clear the model session, then unregister from push, then show the success alert
        // (id 15) whose button leads back.
        RequestPushModel m = (RequestPushModel) getModel();
        m.resetSession();
        IbKeyPushManager.unregisterFromPush();
        String title = AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_TITLE,
                "${keyApp}" );
        String message = AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_MESSAGE,
                "${keyApp}" );
        showAlert( 15, title, message, IbKeyAlertFragment.warningImage(), R.string.DONE, 0 );
    }

    @Override
    public void onDialogClick( int controllerId, DialogInterface dialog, int button )
    {
        switch ( button )
        {
        case DialogInterface.BUTTON_NEGATIVE:
            // Do nothing
            break;
        // The positive button is the confirm button of the reset dialog opened by
        // onResetIbKeyClick; only it performs the reset.
        case DialogInterface.BUTTON_POSITIVE:
            resetIbKey();
            break;
        default:
            log.error( "non supported: " + button );
        }
    }

    @Override
    public void onPositiveButtonClick( int alertId )
    {
        switch ( alertId )
        {
        // Both the reset-success alert and the push result alert close via the activity's back
        // handling; other alert ids go to the base class.
        case 15:
        case 14:
            getActivity().onBackPressed();
            break;
        default:
            super.onPositiveButtonClick( alertId );
            break;
        }
    }

    @Override
    public void onVersionClick()
    {
        if ( resetTimer != null )
        {
            resetTimer.registerEvent();
        }
    }

    @Override
    public void onResetIbKeyClick()
    {
        String title = AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_TITLE,
                "${keyApp}" );
        String message = AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_MESSAGE,
                "${keyApp}" );
        String yes = AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_YES,
                "${keyApp}" );
        String no = AppResources.getString( R.string.CANCEL );
        // Confirm only; the reset runs in onDialogClick when the positive button is chosen.
        showAlertDialogWithButtons( title, message, yes, no );
    }

    @Override
    public void onRequestPushClick()
    {
        // Opens the PIN prompt for the push request under controller id 6; the entered PIN and its
        // back-stack id are handled in onPinResult.
        requestPin( 6, true, R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, R.string.SUBMIT, true, null );
    }

    @Override
    public void onPushResult( IbKeyModel.ActionResult result )
    {
        // A null result is ignored, leaving the progress indicator in place.
        if ( result == null )
            return;

        hideProgress();
        int backStackId;
        if ( result.hasError() )
        {
            String message = AppResources.getString( R.string.ERROR );
            // Error and success both show alert 14 and yield its back-stack id, so back handling
            // is the same for either outcome.
            backStackId = showErrorAlert( result.getError(), 14, true, R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                    message, R.string.DONE, 0 );
        }
        else
        {
            String subtitle = AppResources.getString( R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_TITLE );
            String message = AppResources.getFormattedString( R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE,
                    "${keyApp}" );

            backStackId = showAlert( 14, true, R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL, subtitle, message,
                    null, IbKeyAlertFragment.successImage(), R.string.DONE, 0 );
        }
        // Keeps the PIN entry's id recorded by onPinResult; the alert's own id is used only when
        // none was set.
        if ( requestPushBackStackId < 0 )
        {
            requestPushBackStackId = backStackId;
        }
    }
}
