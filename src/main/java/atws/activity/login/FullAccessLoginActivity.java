/*
 * Login screen variant used while an account is already logged in. It hides the toolbar and
 * options menu and prefills the username with the current account id. On the paid-login action it
 * validates the entered credentials through a TokenRequest. Credentials whose user name matches
 * the current account have their token saved and close the screen; any other user name brings up
 * the mismatch dialog.
 */
package atws.activity.login;

import app.auth.UserCredentials;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;

import atws.app.ClientManager;
import atws.app.R;
import atws.shared.auth.token.TokenRequest;
import atws.shared.util.UiUtils;

import com.connection.auth2.LoadedTokenDataList;

public class FullAccessLoginActivity extends LoginAbstractActivity {
    @Override
    protected void setVersion( CharSequence version ) {
        ((TextView) findViewById( R.id.text_version )).setText( version );
    }

    @Override
    protected void onCreateGuarded( Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
        findViewById( R.id.twsToolbar0 ).setVisibility( View.GONE );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return false;
    }

    @Override
    public void onPaidLoginClick( View clicked, LoadedTokenDataList allowedSet ) {
        if( !Control.getInstance().stopAuth().isActive() )
            finish();
        validateUserCredentials( new TokenRequest( null, getSupportFragmentManager() ) {
            @Override
            public void onResult( UserCredentials result ) {
                // Null credentials end the callback with no action.
                if( !UserCredentials.isNullCredentials( result ) ) {
                    String loggedInUser = ClientManager.initAlertService().getAccountId();
                    // The entered name is compared with AppLog.equalsIgnoreEmpty against the
                    // account id already logged in, and only a match proceeds.
                    if( AppLog.equalsIgnoreEmpty( result.getUserName(), loggedInUser ) ) {
                        startLogin( result );
                    } else {
                        showDialog( 44, null );
                    }
                }
            }
        } );
    }

    @Override
    protected void initUsername() {
        editUsername().setText( ClientManager.initAlertService().getAccountId() );
    }

    @Override
    protected Dialog onCreateDialog( int id, Bundle args ) {
        // Dialog 44 tells the user the entered name does not match the current user; its OK button
        // only dismisses it.
        if( id == 44 ) {
            return UiUtils.createAlertBuilder( this )
                          .setMessage( R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER )
                          .setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick( DialogInterface dialog, int which ) {
                              }
                          } )
                          .create();
        }
        return super.onCreateDialog( id, args );
    }

    private void startLogin( UserCredentials currentUser ) {
        // Saves the credentials' token through the service preferences, then closes this screen.
        ClientManager.initAlertService().getPreferences().saveToken( currentUser );
        finish();
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        System.gc();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.login_rtao;
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
