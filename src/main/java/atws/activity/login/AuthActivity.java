/*
 * Second-factor authentication screen. onCreateGuarded first exits if authentication has already
 * passed or if the intent carries a response URI. Otherwise it picks the views to hide and show
 * from the authentication type extra, inflates the DSA or standard layout, and hands everything to
 * an AuthLogic instance that drives the challenge, code entry and dialogs. The activity serves as
 * AuthLogic's host: it supplies view ids and forwards codes and actions to the auth service
 * obtained from ClientManager. Back navigation can end the pending authentication, and success
 * finishes the screen.
 */
package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.core.PrefixedLogger;

import atws.activity.base.BaseActivity;
import atws.activity.ibkey.enableuser.IbKeySecondAuthHelpActivity;
import atws.app.ClientManager;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.AuthUtils;
import atws.shared.bulletin.ActivityMarker;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;

import com.connection.auth2.AuthMechanism;
import com.connection.auth2.TokenAuthMechanism;

public class AuthActivity extends BaseActivity<LoginSubscription> implements LoginResultListener, AuthLogic.AuthHost, ActivityMarker {
    /**
     * Each array lists the view ids AuthLogic hides or shows for one authentication type; NONE
     * leaves the inflated layout as is.
     */
    private static final int[] HIDE_IN_BINGO = new int[] { R.id.sdsa, R.id.text_temp_sec_code, R.id.text_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code };
    private static final int[] HIDE_IN_TEMPORARY = new int[] { R.id.sdsa, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_challenge, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code };
    private static final int[] HIDE_IN_ALPINE = new int[] { R.id.sdsa, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_temp_sec_code, R.id.text_challenge, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code };
    private static final int[] HIDE_IN_PLATINUM = new int[] { R.id.sdsa, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_temp_sec_code, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code };
    private static final int[] HIDE_IN_SDSA = new int[] { R.id.edit_auth_code, R.id.text_challenge, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_temp_sec_code, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_submit, R.id.button_req_new_security_code };
    private static final int[] SHOW_IN_SDSA = new int[] { R.id.button_cancel };
    private static final int[] SHOW_NO_SDSA = new int[] { R.id.no_dsa_message };
    private static final int[] SHOW_OTP_VOICE_DELIVERY = new int[] { R.id.button_req_new_security_code };
    private static final int[] NONE = new int[0];
    private AuthLogic m_logic;
    private static final PrefixedLogger LOG = new PrefixedLogger( "AuthActivity: " );
    /**
     * Read from the cancelAuthOnBack extra, defaulting to true. When false, back closes the screen
     * without releasing the login state or calling finishAuth.
     */
    private boolean m_cancelAuthOnBack;
    /**
     * Stays true until the first resume runs the first challenge pass. Restored instances set it
     * to false, so the pass is not repeated.
     */
    private boolean m_initialState = true;
    private View m_contentView;

    @Override
    public boolean fromLoginActivity() {
        // Reports the logic's read-only mode, and onBackPressed passes the negation of this value
        // to finishAuth.
        return m_logic.isReadOnly();
    }

    @Override
    protected void onCreateGuarded( Bundle savedInstanceState ) {
        if( finishIfAlreadyAuthenticated() )
            return;
        Intent intent = getIntent();
        Uri data = intent.getData();
        // An intent with a data URI is passed to AuthUtils.handleAuthUri and the screen closes
        // without building any UI, which leaves m_logic null.
        if( data != null ) {
            LOG.logInfo( "AuthActivity invoked with URI - this is response from IB Key(sDSA)" );
            atws.shared.auth.AuthUtils.handleAuthUri( data, this );
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        // getExtras() is used without a null check, so this path requires the caller to supply
        // extras.
        boolean fromLogin = extras.getBoolean( "atws.form.login.fromLogin" );
        m_cancelAuthOnBack = extras.getBoolean( "atws.form.login.cancelAuthOnBack", true );
        int[] hideIds = NONE;
        int[] showIds = NONE;
        int authType = extras.getInt( "atws.form.login.authenticationType" );
        boolean isDsaSubType = false;
        // Type 1 uses the BINGO hide set, 2 the TEMPORARY set, and 3 and 7 the ALPINE set. Type 8
        // also uses ALPINE but shows the new-security-code button. Any unlisted type keeps NONE
        // for both lists.
        switch( authType ) {
            case 1:
                hideIds = HIDE_IN_BINGO;
                break;
            case 2:
                hideIds = HIDE_IN_TEMPORARY;
                break;
            case 3:
                hideIds = HIDE_IN_ALPINE;
                break;
            case 4:
                // Type 4 casts the auth processor to TokenAuthMechanism, so it must be one here. A
                // DSA subtype with sDSA available hides the SDSA set and shows the cancel button.
                // A DSA subtype without it hides the PLATINUM set and shows the no-DSA message,
                // and a non-DSA type hides PLATINUM and shows nothing extra.
                isDsaSubType = AuthUtils.isDsaSubType( (TokenAuthMechanism)authProcessor() );
                boolean sdsaAvailable = isDsaSubType && AuthLogic.getSdsaState( authProcessor() ).isAvailable();
                LOG.logWithFlag( "  isDsaSubType=" + isDsaSubType + "; sdsaAvailable=" + sdsaAvailable, true );
                if( isDsaSubType && sdsaAvailable ) {
                    hideIds = HIDE_IN_SDSA;
                } else {
                    hideIds = HIDE_IN_PLATINUM;
                }
                if( isDsaSubType ) {
                    showIds = sdsaAvailable ? SHOW_IN_SDSA : SHOW_NO_SDSA;
                }
                break;
            case 7:
                hideIds = HIDE_IN_ALPINE;
                break;
            case 8:
                hideIds = HIDE_IN_ALPINE;
                showIds = SHOW_OTP_VOICE_DELIVERY;
                break;
        }
        // Copied into a final local so the anonymous Runnable below can read it.
        final boolean dsa = isDsaSubType;
        m_contentView = inflate( dsa ? R.layout.auth_login_dsa : R.layout.auth_login );
        setContentView( m_contentView );
        final TwsToolbar toolbar = getTwsToolbar();
        toolbar.getNavigationView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                onBackPressed();
            }
        } );
        // The Runnable is AuthLogic's help action. DSA screens open IbKeySecondAuthHelpActivity;
        // the others show dialog 85, which onCreateDialog asks m_logic to build first.
        m_logic = new AuthLogic( this, savedInstanceState, hideIds, showIds, authType, isDsaSubType, fromLogin, new Runnable() {
            @Override public void run() {
                if( dsa ) {
                    Intent intent = new Intent( AuthActivity.this, IbKeySecondAuthHelpActivity.class );
                    startActivity( intent );
                } else {
                    showDialog( 85 );
                }
            }
        } );

        if( extras.getBoolean( "show.dsa.ads", false ) ) {
            m_logic.showTwoFactorAd( intent );
        }

        boolean reduceBingoDescription = extras.getBoolean( "reduce.bingo.description", false );
        m_logic.updateButtonsVisibility( reduceBingoDescription, dsa );
        // A restored instance must not rerun the first pass in onResumeGuarded.
        if( savedInstanceState != null ) {
            m_initialState = false;
        }
        m_logic.setChangeDeviceVisible( extras.getBoolean( "atws.auth.second_factor.change_device", false )  );

        // For example, type 2 or 4 shows the hint, while type 1 shows it only when
        // isSecurityCodeType(1) returns true.
        final boolean hintVisible = authType == 2 || authType == 3 || AuthLogic.isSecurityCodeType( authType ) || authType == 4;
        m_logic.updateHint( hintVisible, dsa );

        boolean isSecurityCode = (authType == 2 || authType == 3 || AuthLogic.isSecurityCodeType( authType ) || authType == 4 );
        // Adds type 3 (already counted), so type 1 keeps CARD_VALUES; a DSA screen overrides
        // both.
        isSecurityCode = isSecurityCode || ( authType == 3 );
        String screenTitle = AppResources.getString( dsa ? R.string.IBKEY_LANDING_TWO_FACTOR_TITLE : (isSecurityCode ? R.string.ENTER_SECURITY_CODE : R.string.CARD_VALUES ) );
        TextView titleTextView = (TextView)toolbar.getTitleView();
        titleTextView.setInputType( InputType.TYPE_TEXT_FLAG_CAP_WORDS );
        toolbar.setTitleText( screenTitle );

        if( !dsa ) {
            // Only non-DSA screens adjust the waiting note, which is visible just for
            // security-code types.
            m_logic.findTextView( R.id.waiting_note ).setVisibility( AuthLogic.isSecurityCodeType( authType ) ? View.VISIBLE : View.GONE );
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Checked again on each resume, because authentication may have completed while the screen
        // was not in front.
        if( finishIfAlreadyAuthenticated() )
            return;
        // m_logic is null when onCreateGuarded returned early.
        if( m_initialState && m_logic != null ) {
            m_logic.doOnePass2();
            m_initialState = false;
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        if( m_logic != null ) {
            // When AuthLogic returns null for an id, the request falls through to the base
            // activity.
            Dialog dlg = m_logic.createDialog( id );
            if( dlg != null )
                return dlg;
        }
        return super.onCreateDialog( id );
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.abortIfAuthPassed( authProcessor(), this );
    }

    @Override
    protected void onNewIntentGuarded( Intent intent ) {
        Uri data = intent.getData();
        LOG.logInfo( "AuthActivity.onNewIntent() intent=" + intent + "; data=" + data );
        if( data != null ) {
            atws.shared.auth.AuthUtils.handleAuthUri( data, this );
            finish();
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded( Bundle bundle ) {
        // Lets AuthLogic store its state so a recreated activity gets it back through
        // savedInstanceState.
        m_logic.saveState( bundle );
    }

    /**
     * Refreshes the challenge after the auth processor changes; it does nothing before m_logic
     * exists.
     */
    public void initChallenge() {
        if( m_logic != null ) {
            m_logic.refreshOnProcessorChange();
        }
    }

    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int editAuthCode2ViewId() {
        return R.id.edit_auth_code_2;
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    public void authenticationError( boolean message ) {
        // Only an error that carries a message closes the screen; otherwise the screen stays open.
        if( message ) {
            finish();
        }
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The back key is routed through onBackPressed so its cancellation logic runs, and the
        // event still goes on to the base handler.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        return super.onKeyDown( keyCode, event );
    }

    public void onSubmitClick( View view ) {
        m_logic.submitAuthCode();
    }

    public void onCancelClick( View view ) {
        AppLog.warn( "onCancelClick()" );
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // This guard keeps a back press that arrives after finish() from releasing state and
        // ending authentication a second time.
        if( !isFinishing() ) {
            if( m_cancelAuthOnBack && m_logic != null ) {
                // The current login state is released before finishAuth; a missing state is only
                // logged.
                final ActivityStateBinder.AbstractState current = ClientManager.initAlertService().initFyiSettings().getCurrentState();

                if( current != null ) {
                    current.releaseCurrent();
                } else {
                    AppLog.debug( "Current login state is null in AuthActivity/onBackPressed()." );
                }
                // finishAuth receives true unless m_logic is in read-only mode.
                AuthLogic.finishAuth( !fromLoginActivity() );
            }
            super.onBackPressed();
        } else {
            AppLog.debug( "onBackPressed called when AuthActivity already finishing. Ignore it." );
        }
    }

    @Override
    public AuthMechanism authProcessor() {
        // The processor is looked up through the service on every call rather than kept in the
        // activity.
        return ClientManager.initAlertService().initFyiSettings().getAuthProcessor();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onAuthCodeSubmit( String code ) {
        ClientManager.initAlertService().initFyiSettings().sendAuthResponse( code );
    }

    @Override
    public void onB2fRoClick() {
        ClientManager.initAlertService().initFyiSettings().onB2fRo();
    }

    @Override
    public void onChangeDevice() {
        // Closes this screen before starting the change-device flow.
        finish();
        Control.getInstance().startChangeDevice();
    }

    @Override
    public Activity activity() {
        return this;
    }
}
