/*
 * Drives the second-factor login screen that a host activity embeds. The constructor looks up the
 * host's views, hides or shows them by the passed id lists, wires key, editor and click listeners
 * and restores a saved challenge. After that the host calls refreshOnProcessorChange when its auth
 * processor changes; this stores the new image bytes (challenge type 1) or token string (type 4)
 * and redraws them. The typed code leaves through submitAuthCode to the host's onAuthCodeSubmit.
 * Dialog ids passed to the host Activity's showDialog come back through createDialog, and
 * bingoChallenge and platinumChallenge are the only state carried across recreation by saveState
 * and the constructor's Bundle.
 */
package atws.shared.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.IntListUtils;
import app.core.PrefixedLogger;
import app.core.StringUtils;

import app.control.Control;

import atws.shared.ResourceIds.DimenIds;
import atws.shared.ResourceIds.DrawableIds;
import atws.shared.ResourceIds.LayoutIds;
import atws.shared.ResourceIds.StringIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.app.BaseClient;
import atws.shared.auth.AuthUtils.SdsaState;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.UiUtils;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthMechanism;
import com.connection.auth2.AuthStateHandler;
import com.connection.auth2.ByteAuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.connection.auth2.SwtkAuthMessage;
import com.connection.auth2.TokenAuthMechanism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.core.AppLog.areEqual;
import static app.core.AppLog.isEmpty;
import static app.core.AppLog.isNotEmpty;
import static app.core.AppLog.nullToEmpty;

@SuppressWarnings("Convert2Lambda")
public class AuthLogic {
    private static final PrefixedLogger log = new PrefixedLogger("AuthLogic: ");

    private final EditText codeInput;
    private final TextView addsText;
    private final View addsContainer;
    private final View closeButton;
    private final View challengeText;
    private final View bingoMessageText;
    private final View indexNumbersView;
    /**
     * Ids from hiddenIds, kept so updateButtonsVisibility can leave the index-numbers view hidden
     * when the host asked for that.
     */
    private final List<Integer> indexNumbers;
    private ImageView securityCodeHelpIcon;

    /**
     * Raw image bytes of the last type-1 challenge; null until one arrives, and compared with
     * Arrays.equals to tell a new challenge from a repeat.
     */
    private byte[] bingoChallenge;
    /**
     * Last type-4 challenge text; null or empty until one arrives, and the value saveState writes
     * out.
     */
    private String platinumChallenge;

    private final View changeDeviceView;

    /**
     * Returns true after finishing act when the screen should not run: a null processor is taken
     * as auth already passed, and a FlaggedAuthMechanism as a device change. Callers must stop
     * their own setup on true, since the activity is already finishing.
     */
    public static boolean abortIfAuthPassed( AuthMechanism authProcessor, Activity act ) {
        String abortReason = null;
        if( authProcessor == null ) {
            abortReason = "Abort due to already passed auth! ";
        } else if( authProcessor instanceof FlaggedAuthMechanism ) {
            abortReason = "Abort due \"CHANGE DEVICE\"! ";
        }
        if( AppLog.isNotEmpty( abortReason ) ) {
            AppLog.info( abortReason + act );
            act.finish();
            return true;
        }
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private final View readOnlySubmit;
    private final View readOnlyInfo;

    /**
     * Uses the code field's window token, so it works whichever field currently has focus.
     */
    private void hideKeyboard() {
        UiUtils.hideSoftInput( host.contentView().getContext(), codeInput.getWindowToken() );
    }

    /**
     * Enables the second code field once the first holds at least minCodeLength characters, and
     * moves focus to it at the moment it flips to enabled. It never disables the field again,
     * because the whole check is skipped once it is enabled. It reads the field itself rather than
     * its arguments, so applyPlatinumChallenge can call it with nulls.
     */
    private final TextWatcher codeTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {
            String symbol = codeInput.getText().toString();
            boolean length = symbol.length() >= minCodeLength;
            boolean second = codeInput2.isEnabled();
            if( !second ) {
                codeInput2.setEnabled( isNotEmpty( symbol ) && length );
                if( !codeInput2.hasFocus() && ( second != codeInput2.isEnabled() ) ) {
                    codeInput2.requestFocus();
                }
            }
        }
    };

    /**
     * Set only for six-digit challenges: 4 when the token processor offers SDSA, else 5; stays
     * zero otherwise.
     */
    private int minCodeLength;

    /**
     * Done on the soft keyboard submits the code; every action is reported handled, so none falls
     * through to default handling.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction( TextView exampleView, int actionId, KeyEvent event ) {
            if( actionId == EditorInfo.IME_ACTION_DONE )
                submitAuthCode();
            return true;
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event ) {
            int viewId = v.getId();
            // Only ACTION_DOWN submits, so one Enter press, which sends both a down and an up
            // event, submits once; other keys are left to the field.
            if( ( viewId == host.editAuthCodeViewId() || viewId == host.editAuthCode2ViewId() ) && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER ) {
                submitAuthCode();
                return true;
            }
            return false;
        }
    };

    private AuthHost host;
    /**
     * Selects behaviour: 1 draws an image challenge, 4 a token challenge, 7 and 8 use
     * security-code input, and 8 also wires the new-code request button.
     */
    private int challengeType;
    private final EditText codeInput2;
    private final boolean readOnly;

    /**
     * hiddenIds and showIds are view ids forced to GONE and VISIBLE. noAds switches the toolbar to
     * back navigation, loads the HTML challenge description and makes both fields numeric.
     * helpAction runs when the toolbar's help icon is tapped.
     */
    public AuthLogic( AuthHost host, Bundle savedInstanceState, final int[] hiddenIds, int[] showIds, int challengeType, boolean noAds,
                      boolean readOnly, final Runnable helpAction ) {
        this.host = host;
        this.challengeType = challengeType;
        this.readOnly = readOnly;

        final View contentView = host.contentView();

        codeInput = (EditText) contentView.findViewById( host.editAuthCodeViewId() );
        codeInput.setOnEditorActionListener( editorActionListener );
        codeInput.setOnKeyListener( keyListener );

        codeInput2 = (EditText) contentView.findViewById( host.editAuthCode2ViewId() );

        addsText = (TextView) contentView.findViewById( ViewIds.adds_text_view );
        addsContainer = contentView.findViewById( ViewIds.adds_container );
        closeButton = contentView.findViewById( ViewIds.close_button_id );

        challengeText = contentView.findViewById( ViewIds.challenge_txt );
        bingoMessageText = contentView.findViewById( ViewIds.text_bingo_message_txt );
        indexNumbersView = contentView.findViewById( ViewIds.text_index_numbers );
        indexNumbers = IntListUtils.toList( hiddenIds );

        // The ad panel starts hidden; only showTwoFactorAd reveals it.
        if( addsContainer != null ) addsContainer.setVisibility( View.GONE );

        TwsToolbar twsToolbar = host.getTwsToolbar();
        securityCodeHelpIcon = (ImageView) twsToolbar.findViewById( ViewIds.securityCodeHelp );

        if( noAds ) twsToolbar.setNavigationType( TwsToolbar.NavigationType.BACK );
        securityCodeHelpIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                helpAction.run();
            }
        } );
        applyViewVisibility( contentView, hiddenIds, showIds );

        if( noAds ) {
            TextView textView = (TextView) contentView.findViewById( ViewIds.challenge_description );
            textView.setText( Html.fromHtml( AppResources.getString( StringIds.CHALLENGE_DESCRIPTION ) ) );
        }
        View submitBtn = contentView.findViewById( ViewIds.button_submit );
        View cancelBtn = contentView.findViewById( ViewIds.button_cancel );
        // When just one of submit and cancel is visible, that one is stretched to full width so it
        // fills the row alone.
        if( submitBtn != null && cancelBtn != null ) {

            if( ( submitBtn.getVisibility() == View.VISIBLE ) && ( cancelBtn.getVisibility() != View.VISIBLE ) ) {
                submitBtn.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if( ( submitBtn.getVisibility() != View.VISIBLE ) && ( cancelBtn.getVisibility() == View.VISIBLE ) ) {
                cancelBtn.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // Restore runs after both code fields are found because applyPlatinumChallenge
        // reconfigures them; the keys match those written by saveState.
        if( savedInstanceState != null ) {
            bingoChallenge = savedInstanceState.getByteArray( "bingoChallenge" );
            if( bingoChallenge != null ) {
                showBingoImage();
            }
            platinumChallenge = savedInstanceState.getString( "platinumChallenge" );
            if( isNotEmpty( platinumChallenge ) ) {
                applyPlatinumChallenge();
            }
        }

        readOnlySubmit = contentView.findViewById( ViewIds.auth_read_only_submit );
        readOnlySubmit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                submitReadOnly();
            }
        } );
        readOnlyInfo = contentView.findViewById( ViewIds.ro_info );
        final Activity act = host.activity();
        if( readOnlyInfo != null ) {
            readOnlyInfo.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Dialog 88 is the read-only description message built in createDialog.
                    act.showDialog( 88 );
                }
            } );
        }

        changeDeviceView = contentView.findViewById( ViewIds.auth_change_device );
        changeDeviceView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Hides the keyboard before handing control to the host.
                hideKeyboard();
                AuthLogic.this.host.onChangeDevice();
            }
        } );

        TextView noDsaMessage = (TextView) contentView.findViewById( ViewIds.no_dsa_message );
        if( noDsaMessage != null ) {
            noDsaMessage.setText( AppResources.getFormattedString( StringIds.NO_DSA_MESSAGE, new Object[]{"Sample Authenticator"} ) );
        }

        TextView sdsa = (TextView) contentView.findViewById( ViewIds.sdsa );
        if( sdsa != null ) {
            sdsa.setText( AppResources.getFormattedString( StringIds.WAITING_DSA, new Object[]{"Sample Authenticator"} ) );
        }

        // Security-code types accept at most 6 characters on a numeric keyboard.
        if( AuthLogic.isSecurityCodeType( this.challengeType ) ) {
            codeInput.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 6 )} );
            codeInput.setInputType( InputType.TYPE_CLASS_NUMBER );
        }

        // Type 8 gets a button that opens dialog 143, the delivery-method picker from
        // createNewSecurityCodeDialog. That dialog also opens at once if the processor is an
        // AuthStateHandler that already reports finished.
        if( this.challengeType == 8 ) {
            View requestNewSecurityCode = contentView.findViewById( ViewIds.button_req_new_security_code );
            requestNewSecurityCode.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    if( AuthLogic.this.host.activity() != null ) {
                        AuthLogic.this.host.activity().showDialog( 143 );
                    }
                }
            } );

            AuthMechanism processor = host.authProcessor();
            boolean showRequestDialog = ( processor instanceof AuthStateHandler ) && ( (AuthStateHandler) processor ).isFinished();
            if( showRequestDialog ) {
                act.showDialog( 143 );
            }
        }
        // Runs after the type-specific setup, so with noAds both fields end up numeric whatever
        // the challenge type.
        if( noAds ) {
            codeInput.setInputType( InputType.TYPE_CLASS_NUMBER );
            codeInput2.setInputType( InputType.TYPE_CLASS_NUMBER );
        }
    }

    /**
     * Hides hiddenIds first, then shows showIds, so an id in both ends up visible. When the
     * read-only panel's id is in hiddenIds it stays hidden; otherwise the panel is shown only in
     * demo mode, overriding showIds.
     */
    private static void applyViewVisibility( View contentView, int[] hiddenIds, int[] showIds ) {
        boolean allowedRoMode = false;
        for( final int hiddenId : hiddenIds ) {
            View view = contentView.findViewById( hiddenId );
            if( view != null ) {
                view.setVisibility( View.GONE );
            }
            allowedRoMode = ( hiddenId == ViewIds.auth_read_only_panel ) || allowedRoMode;
        }

        for( final int showId : showIds ) {
            View view = contentView.findViewById( showId );
            if( view != null ) {
                view.setVisibility( View.VISIBLE );
            }
        }

        if( !allowedRoMode ) {
            View roPanel = contentView.findViewById( ViewIds.auth_read_only_panel );
            if( roPanel != null ) {
                roPanel.setVisibility( Providers.getAppFacade().isDemo() ? View.VISIBLE : View.GONE );
            }
        }
    }

    /**
     * The help icon shows for platinum or when requested. Challenge text and bingo message swap
     * with isPlatinum, and the index-numbers view shows only when not platinum and its own id was
     * not in hiddenIds.
     */
    public void updateButtonsVisibility( boolean isPlatinum, boolean showSecurityCodeHelp ) {
        securityCodeHelpIcon.setVisibility( isPlatinum || showSecurityCodeHelp
                ? View.VISIBLE
                : View.GONE );

        if( challengeText != null ) challengeText.setVisibility(
                isPlatinum
                        ? View.VISIBLE
                        : View.GONE );

        if( bingoMessageText != null ) bingoMessageText.setVisibility(
                isPlatinum
                        ? View.GONE
                        : View.VISIBLE );

        if( indexNumbersView != null ) {
            int id = indexNumbersView.getId();
            indexNumbersView.setVisibility(
                    isPlatinum || indexNumbers.contains( id )
                            ? View.GONE
                            : View.VISIBLE );
        }
    }

    /**
     * Close hides the panel, sets the "show.dsa.ads" extra on the passed intent to false so the
     * intent no longer asks for the ad, and calls AuthUtils.hideDsaAds.
     */
    public void showTwoFactorAd( final Intent intent ) {
        if( addsText != null ) {
            closeButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    addsContainer.setVisibility( View.GONE );
                    intent.putExtra( "show.dsa.ads", false );
                    AuthUtils.hideDsaAds();
                }
            } );
            addsContainer.setVisibility( View.VISIBLE );
            String adTextStr = AppResources.getFormattedString( StringIds.TWO_FACTOR_ADVERTISEMENT, "${keyApp}" );
            addsText.setText( adTextStr );
        }
    }

    /**
     * Acts only for type 4 with SDSA available and in STANDALONE state; in every other case it
     * only logs. It builds a JSON object from the current platinumChallenge, the token code as
     * tokenSubtype, the subtype string as verifier and a callback, adds "chgdev" when more than
     * one feature is listed, Base64-encodes it and passes it to AuthUtils.sendToAuthenticator.
     */
    public void doOnePass2() {
        log.logInfo( "doOnePass()" );
        if( challengeType == 4 ) {
            // Type 4 hosts must supply a TokenAuthMechanism here; any other processor fails the
            // cast.
            TokenAuthMechanism authProcessor = (TokenAuthMechanism) host.authProcessor();
            final boolean isDsa = AuthUtils.isSdsaAvailable( authProcessor );
            if( isDsa ) {
                String verifier = authProcessor.getSubType();
                SdsaState sdsaState = AuthUtils.computeSdsaState( authProcessor.getValue(), verifier );

                log.logWithFlag( " sdsaAvailable=" + sdsaState, true );

                if( sdsaState == SdsaState.STANDALONE ) {
                    int tokenSubType = authProcessor.getCode();
                    List<?> tokens = authProcessor.getFeatures();
                    // On only with two or more features; a null list, an empty list or a single
                    // entry leaves it off.
                    final boolean chgDev = !isEmpty( tokens ) && tokens.size() > 1;
                    if( AuthConfig.isDebugLogging() )
                        log.logWithFlag( " verifier=" + verifier + " tokenSubType=" + tokenSubType + ( chgDev ? ( ";tokens list=" + tokens ) : "" ), true );

                    AppLog.logWithFlag( "Sample Authenticator is not activated", true );

                    String challenge = platinumChallenge;

                    // Values are spliced in as text, so a challenge "123 456", code 3 and verifier
                    // "v" give {"challenge":"123 456","tokenSubtype":3,"verifier":"v",...}, with
                    // tokenSubtype unquoted as a number.
                    StringBuilder jsonTop = new StringBuilder( "{" );
                    jsonTop.append( "\"challenge\":" + "\"" + challenge + "\"" + ",\"tokenSubtype\":" + tokenSubType + ",\"verifier\":" + "\"" + verifier + "\"" );
                    jsonTop.append( ",\"callback\":" + "\"sampleapp://DSA/\"" );
                    if( chgDev )
                        jsonTop.append( ",\"chgdev\": \"enabled\"" );
                    jsonTop.append( "}" );

                    String base64Json = AuthUtils.encodeBase64( jsonTop.toString() );

                    if( AuthConfig.isDebugLogging() )
                        log.logWithFlag( " json=" + jsonTop + "  base64str=" + base64Json, true );
                    AuthUtils.sendToAuthenticator( host.activity(), base64Json );
                }
            }
        }
    }

    /**
     * Returns null after an alert log when the processor is not an AuthStateHandler. Otherwise it
     * builds a list dialog with the mode's token as subtitle and a row for text and one for voice
     * delivery, each added only when the mode's flag allows it, so the list can be empty.
     */
    private Dialog createNewSecurityCodeDialog() {
        AuthMechanism authMechanism = host.authProcessor();
        if( !( authMechanism instanceof AuthStateHandler ) ) {
            AppLog.logAlert( "AuthLogic:reqNewCode failed due wrong processor." );
            return null;
        }
        final AuthStateHandler authStateHandler = (AuthStateHandler) authMechanism;
        final SwtkAuthMessage.SwtkInfo mode = authStateHandler.getMode();

        final Activity activity = host.activity();
        AlertDialog.Builder builder = new AlertDialog.Builder( activity ).setCancelable( true );

        View titleView = LayoutInflater.from( activity ).inflate( LayoutIds.app_compat_dialog_title, null );
        builder.setCustomTitle( titleView ).setCancelable( true );

        TextView title = (TextView) titleView.findViewById( ViewIds.title );
        TextView subtitle = (TextView) titleView.findViewById( ViewIds.subtitle );
        ViewGroup.MarginLayoutParams layoutParams = ( (ViewGroup.MarginLayoutParams) subtitle.getLayoutParams() );
        int componentMedGap = AppResources.getDimensionPixels( DimenIds.component_med_gap );
        layoutParams.setMargins( layoutParams.leftMargin, componentMedGap, layoutParams.rightMargin, layoutParams.bottomMargin );
        title.setText( StringIds.PICK_YOUR_DELIVERY_METHOD );
        subtitle.setText( mode.getToken() );

        List<Pair<String, Integer>> list = new ArrayList<>();
        if( mode.hasSmsFlag() )
            list.add( new Pair<>( AppResources.getString( StringIds.TEXT ), DrawableIds.baseline_textsms_black ) );

        if( mode.hasVoiceFlag() )
            list.add( new Pair<>( AppResources.getString( StringIds.VOICE ), DrawableIds.baseline_phone_black ) );

        final DeliveryMethodAdapter adapter = new DeliveryMethodAdapter( activity, list );

        // Rechecks the processor at click time, since the host may have replaced it after the
        // dialog was built. The chosen row is identified by comparing its label with the localized
        // TEXT and VOICE strings: text calls begin(), voice calls end(), and anything else shows a
        // toast.
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                if( !( host.authProcessor() instanceof AuthStateHandler ) ) {
                    AppLog.logAlert( "AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor" );
                    return;
                }
                AuthStateHandler authStateHandler = (AuthStateHandler) host.authProcessor();

                Pair<String, Integer> pair = null;
                if( which >= 0 ) {
                    pair = adapter.getItem( which );
                }

                if( AppLog.areEqual( pair.first, AppResources.getString( StringIds.TEXT ) ) ) {
                    authStateHandler.begin();
                } else if( AppLog.areEqual( pair.first, AppResources.getString( StringIds.VOICE ) ) ) {
                    authStateHandler.end();
                } else {
                    Toast.makeText( activity, StringIds.PICK_YOUR_DELIVERY_METHOD, Toast.LENGTH_LONG ).show();
                }
            }
        } );
        return builder.create();
    }

    /**
     * A recycled convertView already carries its ViewHolder in the tag, so only newly inflated
     * rows look up their text and image views.
     */
    private static class DeliveryMethodAdapter extends ArrayAdapter<Pair<String, Integer>> {

        public DeliveryMethodAdapter( Context context, List<Pair<String, Integer>> list ) {
            super( context, LayoutIds.image_and_text, list );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View view;
            if( convertView == null ) {
                view = LayoutInflater.from( getContext() ).inflate( LayoutIds.image_and_text, null );
                view.setTag( new ViewHolder( (TextView) view.findViewById( ViewIds.text ), ( (ImageView) view.findViewById( ViewIds.image ) ) ) );
            } else {
                view = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            Pair<String, Integer> item = getItem( position );
            viewHolder.labelView.setText( item.first );
            viewHolder.iconView.setImageResource( item.second );
            return view;
        }
    }

    private static class ViewHolder {
        private final ImageView iconView;
        private final TextView labelView;

        private ViewHolder( TextView labelView, ImageView iconView ) {
            this.iconView = iconView;
            this.labelView = labelView;
        }
    }

    /**
     * Returns MERGED_NOT_ACTIVATED for a null processor; otherwise derives the state from the
     * token's value and subtype. A non-token processor throws ClassCastException.
     */
    public static SdsaState getSdsaState( AuthMechanism authProcessor ) {
        SdsaState result = SdsaState.MERGED_NOT_ACTIVATED;
        TokenAuthMechanism tokenAuthMechanism = (TokenAuthMechanism) authProcessor;
        if( tokenAuthMechanism != null ) {
            String verifier = tokenAuthMechanism.getSubType();
            result = AuthUtils.computeSdsaState( tokenAuthMechanism.getValue(), verifier );
        }
        return result;
    }

    /**
     * @param out          bundle to write state.
     */
    public void saveState( Bundle out ) {
        // Null values are stored as well, so a restore sees the same null or empty state and skips
        // redrawing.
        out.putByteArray( "bingoChallenge", bingoChallenge );
        out.putString( "platinumChallenge", platinumChallenge );
    }

    /**
     * Supplies the view ids of both code fields and of the image and text challenge views, the
     * current auth processor, the activity, the content view and toolbar, and receives the
     * read-only click. onAuthCodeSubmit and onChangeDevice come from AuthUtils.AuthCallbacks.
     */
    public interface AuthHost extends AuthUtils.AuthCallbacks {
        int editAuthCodeViewId();

        int editAuthCode2ViewId();

        int imageChallengeViewId();

        int textChallengeViewId();

        AuthMechanism authProcessor();

        Activity activity();

        void onB2fRoClick();

        View contentView();

        TwsToolbar getTwsToolbar();
    }

    /**
     * Applies only a challenge that differs from the stored one. The inputs are cleared only when
     * it replaces an earlier challenge: the first image to arrive leaves typed text alone, while a
     * later, different one empties both fields.
     */
    public void refreshOnProcessorChange() {
        AuthMechanism processor = host.authProcessor();
        boolean resetFields = false;
        if( challengeType == 1 ) {
            ByteAuthMechanism byteProcessor = (ByteAuthMechanism) processor;
            if( byteProcessor != null ) {
                byte[] authCode = byteProcessor.getBytes();
                boolean sameChallenge = bingoChallenge != null && Arrays.equals( bingoChallenge, authCode );
                if( !sameChallenge ) {
                    resetFields = bingoChallenge != null;
                    bingoChallenge = authCode;
                    showBingoImage();
                }
            }
        } else if( challengeType == 4 ) {
            TokenAuthMechanism tokenProcessor = (TokenAuthMechanism) processor;
            if( tokenProcessor != null ) {
                String authCode = tokenProcessor.getValue();
                // null and "" both count as no earlier code, so the first value always gets
                // applied.
                boolean sameCode = !isEmpty( platinumChallenge ) && areEqual( platinumChallenge, authCode );
                if( !sameCode ) {
                    resetFields = isNotEmpty( platinumChallenge );
                    platinumChallenge = authCode;
                    applyPlatinumChallenge();
                }
            }
        }
        if( resetFields ) {
            codeInput.setText( "" );
            codeInput2.setText( "" );
        }
    }

    /**
     * With SDSA available and activated, the challenge is only logged and nothing is drawn.
     * Otherwise it is shown as "Challenge: <value>", and a six-digit value splits input across two
     * 5-em fields, the second starting disabled until codeTextWatcher enables it.
     */
    private void applyPlatinumChallenge() {
        TokenAuthMechanism authProcessor = (TokenAuthMechanism) host.authProcessor();
        boolean isDsa = AuthUtils.isSdsaAvailable( authProcessor );
        if( isDsa && ( getSdsaState( authProcessor ).isActivated() ) ) {
            log.logWithFlag( "AUTHENTICATION_SDSA m_platinumChallenge=" + platinumChallenge, true );
        } else {
            TextView textChallenge = findTextView( host.textChallengeViewId() );
            textChallenge.setText( StringUtils.concat( AppResources.getString( StringIds.CHALLENGE ), ": ", platinumChallenge ) );

            if( isSixDigitChallenge() ) {
                AppLog.info( "Auth 'Gold Card': challenge received - displaying 'Security Code' second field." );
                codeInput2.setEms( 5 );
                codeInput.setEms( 5 );
                codeInput2.setVisibility( View.VISIBLE );
                codeInput2.setEnabled( false );
                minCodeLength = isDsa ? 4 : 5;
                codeInput.addTextChangedListener( codeTextWatcher );
                // Sets the second field's state from whatever the first field already holds,
                // instead of waiting for the next keystroke.
                codeTextWatcher.onTextChanged( null, 0, 0, 0 );
                codeInput2.setOnEditorActionListener( editorActionListener );
                codeInput2.setOnKeyListener( keyListener );
            }
        }
    }

    public TextView findTextView( int viewId ) {
        View contentView = host.contentView();
        return (TextView) contentView.findViewById( viewId );
    }

    /**
     * Spaces are removed before counting, so "123 456" counts as six characters, and a null
     * challenge counts as zero.
     */
    private boolean isSixDigitChallenge() {
        String challenge = nullToEmpty( platinumChallenge ).replaceAll( " ", "" );
        return challenge.length() == 6;
    }

    /**
     * Decodes the stored bytes and scales the bitmap for screen density; bingoChallenge must be
     * non-null when this runs.
     */
    private void showBingoImage() {
        Bitmap bitmap = UiUtils.scaleBitmapForDensity( BitmapFactory.decodeByteArray( bingoChallenge, 0, bingoChallenge.length ) );
        ImageView imageChallenge = (ImageView) host.contentView().findViewById( host.imageChallengeViewId() );
        imageChallenge.setImageBitmap( bitmap );
    }

    /**
     * Resumes the auth monitor before handing the code to the host. For a six-digit challenge the
     * two trimmed fields are joined, e.g. "1234" and "56789" give "123456789"; otherwise only the
     * first field is sent.
     */
    public void submitAuthCode() {
        final String textTrim1 = codeInput.getText().toString().trim();

        Control.getInstance().getDispatcher().getAuthMonitor().resume();
        hideKeyboard();
        String singleCode = isSixDigitChallenge()
                ? ( textTrim1 + codeInput2.getText().toString().trim() )
                : textTrim1;

        host.onAuthCodeSubmit( singleCode );
    }

    /**
     * Same resume-and-hide steps as submitAuthCode, but hands control to the host's read-only
     * handler with no code.
     */
    public void submitReadOnly() {
        hideKeyboard();
        Control.getInstance().getDispatcher().getAuthMonitor().resume();
        host.onB2fRoClick();
    }

    /**
     * Builds the dialogs for the ids this class passes to showDialog: 85 and 88 give message
     * dialogs and 143 the delivery-method picker, which may itself be null. Any other id gives
     * null.
     */
    public Dialog createDialog( int id ) {
        switch( id ) {
            case 85:
                final Activity act = host.activity();
                return UiUtils.createMessageDialog( act, StringIds.BINGO_LOGIN_INFO_MESSAGE, null );
            case 88:
                return UiUtils.createMessageDialog( host.activity(), StringIds.ENTER_READ_DESCRIPTION, null );
            case 143:
                return createNewSecurityCodeDialog();
        }
        return null;
    }

    /**
     * Same as finishAuthentication with no activity to close.
     */
    public static void finishAuth( final boolean finishActivity ) {
        finishAuthentication( finishActivity, null );
    }

    /**
     * Clears auth state before disconnecting the client, then closes act when one is given.
     */
    public static void finishAuthentication( final boolean finishActivity, final Activity act ) {
        AuthUtils.clearAuthState();
        BaseClient.getInstance().disconnect( finishActivity );
        if( act != null ) act.finish();
    }

    public void setChangeDeviceVisible( final boolean visible ) {
        changeDeviceView.setVisibility( visible ? View.VISIBLE : View.GONE );
    }

    /**
     * The security-code hint takes priority over the platinum hint; with neither set, the
     * card-values hint is used.
     */
    public void updateHint( boolean isPlatinum, boolean isSecurityCode ) {
        codeInput.setHint(
                AppResources.getString(
                        isSecurityCode
                                ? StringIds.ENTER_RESPONSE_CODE
                                : isPlatinum
                                        ? StringIds.ENTER_CODE
                                        : StringIds.CARD_VALUES
                )
        );
    }

    /**
     * The constructor limits these two types to six numeric characters, and type 8 also gets the
     * new-code button.
     */
    public static boolean isSecurityCodeType( int challengeType ) {
        return challengeType == 7 || challengeType == 8;
    }
}
