package atws.activity.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.util.PipUtils;
import atws.shared.util.UiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends WebDrivenFragment< VideoSubscription >
{
    /**
     * Set only by setActive; subscribeIfNeeded subscribes only when this is true.
     */
    private boolean m_isActive;
    /**
     * Cached subscription, filled on first lookup or by setSubscription, and returned from then
     * on.
     */
    private VideoSubscription m_videoSubscription;
    /**
     * Integer.MAX_VALUE means no custom layout was given, so getWebDrivenLayout falls back to the
     * superclass layout.
     */
    private int m_customLayout = Integer.MAX_VALUE;
    /**
     * Created in createChromeClient and null before then, which is why each user of it checks for
     * null.
     */
    private VideoWebChromeClient m_videoWebChromeClient;
    /**
     * Created along with the chrome client, enabled on each full-screen change and disabled on
     * detach.
     */
    private OrientationEventListener m_orientationListener;

    /**
     * Tracks whether m_receiver is registered, so register and unregister run only when the wanted
     * state differs.
     */
    private boolean m_receiverRegistered = false;

    /**
     * Whether the video fragment is active
     */
    public boolean isActive() {
        return m_isActive;
    }

    public VideoSubscription videoSubscription()
    {
        return m_videoSubscription;
    }

    public void customLayout( int layoutId ) {
        m_customLayout = layoutId;
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        // On attach, the receiver is matched to the activity's current PiP state.
        handlePipButtonReceiver();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Detaching always asks for the receiver to be unregistered, so no registration outlives
        // the fragment.
        handlePipButtonReceiver( false );
        if( m_orientationListener != null )
        {
            m_orientationListener.disable();
        }
    }

    @Override
    public void onPictureInPictureModeChanged( boolean isInPip )
    {
        super.onPictureInPictureModeChanged( isInPip );
        // After any PiP change, orientation goes back to following the sensor, which undoes any
        // landscape lock from full screen.
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
        handlePipButtonReceiver( isInPip );
    }

    @Override
    protected void onPipModeCloseWithDismiss()
    {
        super.onPipModeCloseWithDismiss();
        // Dismissing PiP also unsubscribes the video subscription.
        getSubscription().setSubscribed( false );
    }

    private void handlePipButtonReceiver() {
        if( PipUtils.isPipSupported() )
        {
            // The PiP query is made only after the support check, because the method needs a
            // platform that has PiP.
            handlePipButtonReceiver( getActivity().isInPictureInPictureMode() );
        }
    }

    private void handlePipButtonReceiver( boolean isInPip )
    {
        Activity activity = getActivity();
        // Returns early when PiP is unsupported, the fragment is detached, or the receiver is
        // already in the wanted state; entering PiP twice therefore registers only once.
        if( !PipUtils.isPipSupported() || activity == null || ( m_receiverRegistered == isInPip ) )
        {
            return;
        }

        try
        {
            if( isInPip )
            {
                activity.registerReceiver( m_receiver, new IntentFilter( ACTION_VIDEO_CONTROL ) );
                m_receiverRegistered = true;
            }
            else
            {
                activity.unregisterReceiver( m_receiver );
                if( m_videoWebChromeClient != null )
                {
                    // When PiP ends, the chrome client's back handling runs once.
                    m_videoWebChromeClient.handleBackPressed();
                }

                m_receiverRegistered = false;
            }
        }
        catch( IllegalArgumentException e )
        {
            // receiver was already registered or was not
            AppLog.logAlert( "Error registering / unregistering receiver - invalid state" );
        }
    }

    /**
     * PLAY maps to "gaining_focus", PAUSE to "losing_focus", and anything else to "UNKNOWN";
     * "data" is always an empty string. For example, PLAY gives an object with action
     * "gaining_focus" and empty data.
     */
    private String getVideoControlMessage( VideoMode videoMode ) throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();
        String action;
        if( (videoMode == VideoMode.PLAY) )
        {
            action = "gaining_focus";
        }
        else if( (videoMode == VideoMode.PAUSE) )
        {
            action = "losing_focus";
        }
        else
        {
            action = "UNKNOWN";
        }
        jsonObject.put( "action", action );
        jsonObject.put( "data", "" );
        return jsonObject.toString();
    }

    @Override
    protected int getWebDrivenLayout() {
        // Uses the sentinel check described on m_customLayout.
        return m_customLayout == Integer.MAX_VALUE ? super.getWebDrivenLayout() : m_customLayout;
    }

    @TargetApi( Build.VERSION_CODES.O )
    private static RemoteAction videoAction( Context context, int requestCode, int controlType, int iconId,
                                             String title )
    {
        // The broadcast intent carries the control type as an extra, and the receiver reads it
        // back from there; the title doubles as the content description.
        final PendingIntent fi = PendingIntent.getBroadcast( context, requestCode,
                                                             new Intent( ACTION_VIDEO_CONTROL )
                                                                     .putExtra( EXTRA_CONTROL_TYPE, controlType ), 0 );
        Icon icon = Icon.createWithResource( context, iconId );
        return new RemoteAction( icon, title, title, fi );
    }

    /**
     * The mode is the current playback state the action set is built for: PLAY shows a Pause
     * button, PAUSE shows a Play button.
     */
    enum VideoMode {
        PLAY,
        PAUSE
    }

    @TargetApi( Build.VERSION_CODES.O )
    public static ArrayList< RemoteAction > getPipRemoteActions( Context context, VideoMode videoMode )
    {
        ArrayList< RemoteAction > actions = new ArrayList<>( );
        // Each known mode yields exactly one action; the default branch only logs and returns an
        // empty list.
        switch( videoMode ) {
            case PLAY:
                // The request codes differ (2 for Pause, 1 for Play) because extras do not make
                // PendingIntents distinct. Without this, both actions would share one intent with
                // the same action string.
                actions.add( videoAction( context, 2, CONTROL_TYPE_PAUSE, android.R.drawable.ic_media_pause,
                                          "Pause" ) );
                break;
            case PAUSE:
                actions.add( videoAction( context, 1, CONTROL_TYPE_PLAY, android.R.drawable.ic_media_play,
                                          "Play" ) );
                break;
            default:
                AppLog.logAlert( "Get video actions error. Unknown video mode = " + videoMode );
        }
        return actions;
    }

    /**
     * Missing extras read as 0, which matches no case in the receiver, so such broadcasts are
     * ignored.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;

    /**
     * The same string is used for the IntentFilter and for the action intents, so both must stay
     * equal.
     */
    private static final String ACTION_VIDEO_CONTROL = "atws.activity.video.control";
    private static final String EXTRA_CONTROL_TYPE = "atws.activity.video.extra_control_type";

    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @TargetApi( Build.VERSION_CODES.O )
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            // Broadcasts with any other action are ignored.
            if( !AppLog.isEqual( action, ACTION_VIDEO_CONTROL ) ) return;
            final int controlType = intent.getIntExtra( EXTRA_CONTROL_TYPE, 0 );
            final Activity activity = getActivity();
            switch( controlType )
            {
                case CONTROL_TYPE_PLAY:
                    try
                    {
                        sendToWebApp( getVideoControlMessage( VideoMode.PLAY ) );
                        // After Play is sent, the PiP window shows a Pause button, and the reverse
                        // after Pause.
                        activity.setPictureInPictureParams( new PictureInPictureParams.Builder().setActions(
                                getPipRemoteActions( activity, VideoMode.PLAY ) ).build() );
                    }
                    catch( JSONException e )
                    {
                        AppLog.logWithFlag( "JSON error on play video action: " + e.getMessage(), true );
                    }
                    break;
                case CONTROL_TYPE_PAUSE:
                    try
                    {
                        sendToWebApp( getVideoControlMessage( VideoMode.PAUSE ) );
                        activity.setPictureInPictureParams( new PictureInPictureParams.Builder().setActions(
                                getPipRemoteActions( activity, VideoMode.PAUSE ) ).build() );
                    }
                    catch( JSONException e )
                    {
                        AppLog.logWithFlag( "JSON error on pause video action: " + e.getMessage(), true );
                    }
                    break;
            }
        }
    };

    protected VideoSubscription locateOrCreateSubscription() {
        // Delegates with no saved state; the saved state is not used in the lookup.
        return locateOrCreateSubscription( null );
    }

    @Override
    protected VideoSubscription locateOrCreateSubscription( Bundle savedInstanceState ) {
        // The lookup and url parsing run only once; later calls return the cached subscription.
        if( m_videoSubscription == null ) {
            m_videoSubscription = locateSubscription( SubscriptionManager.videoKey );
            if( m_videoSubscription == null ) {
                m_videoSubscription = new VideoSubscription( SubscriptionManager.videoKey );
            }
            // parsing url from ToolLink
            if( getArguments().containsKey( "atws.tws.link.tool" )
                && getArguments().containsKey( "atws.uri.query" ) ) {
                final String url = new Uri.Builder().scheme( "tws" )
                        .authority( getArguments().getString( "atws.tws.link.tool" ) )
                        .encodedQuery( getArguments().getString( "atws.uri.query" ) )
                        .toString();
                m_videoSubscription.setUrl( url );
            }
        }
        return m_videoSubscription;
    }

    public void setActive( boolean active ) {
        m_isActive = active;
        // An inactive fragment leaves its subscription pending, and an active one does not.
        locateOrCreateSubscription().setPendingSubscribe( !active );
    }

    public void subscribeIfNeeded() {
        if( m_isActive ) {
            // Only an active fragment subscribes here.
            locateOrCreateSubscription().setSubscribed( m_isActive );
        }
    }

    @Override
    public WebDrivenWebAppProcessor createWebDrivenWebAppProcessor()
    {
        return new WebDrivenWebAppProcessor( this )
        {
            @Override
            protected void configureSettings( WebSettings settings )
            {
                super.configureSettings( settings );
                // Pages loaded from file URLs may reach any origin, and media may start without a
                // user gesture.
                settings.setAllowUniversalAccessFromFileURLs( true );
                settings.setMediaPlaybackRequiresUserGesture( false );
            }

            @Override
            public WebChromeClient createChromeClient()
            {
                final BaseActivity activity = (BaseActivity) VideoFragment.this.getActivity();
                AppLog.info( "createWebChromeClient() activity=" + activity );
                // Each video layout is looked up in the activity's content root first, then in the
                // fragment's own view. Either may still be null when passed to the chrome client.
                View nonFullScreenView = activity.findViewByIdFromContentRoot( R.id.non_full_screen_video_layout );
                if( nonFullScreenView == null && VideoFragment.this.contentView() != null ) {
                    nonFullScreenView = VideoFragment.this.contentView().findViewById( R.id.non_full_screen_video_layout );
                }
                ViewGroup fullScreenView = (ViewGroup) activity.findViewByIdFromContentRoot(
                        R.id.full_screen_video_layout );
                if( fullScreenView == null && VideoFragment.this.contentView() != null ) {
                    fullScreenView = (ViewGroup) VideoFragment.this.contentView().findViewById(
                            R.id.full_screen_video_layout );
                }
                AppLog.info( " nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView );

                final OrientationEventListener listener = new OrientationEventListener( activity )
                {
                    @Override
                    public void onOrientationChanged( int orientation )
                    {
                        // The bounds are exclusive, so 81–99 or 261–279 degrees count as
                        // landscape. The orientation is then handed back to the user's setting and
                        // the listener stops until the next full-screen change.
                        if( isNear( orientation, 90, 10 ) || isNear( orientation, 270, 10 ) ) {
                            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );

                            disable();
                        }
                    }

                    private boolean isNear( int orientation, int rotation, int threshold )
                    {
                        return orientation > ( rotation - threshold ) && orientation < ( rotation + threshold );
                    }
                };

                m_orientationListener = listener;
                m_videoWebChromeClient = new VideoWebChromeClient( nonFullScreenView, fullScreenView )
                {
                    @Override
                    public void onFullScreenChanged( boolean isFullScreen ) {
                        final BaseActivity activity = (BaseActivity) VideoFragment.this.getActivity();
                        AppLog.warn( "VideoWebChromeClient.onToggledFullScreen(fullScreen=" + isFullScreen + "), activity=" + activity );
                        if( activity != null ) {
                            UiUtils.setVisibleOrGone( activity.getTwsToolbar(), !isFullScreen );
                            // Full screen locks to sensor landscape, and leaving it returns to the
                            // sensor, which the orientation listener can then release.
                            activity.setRequestedOrientation( isFullScreen ?
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR );

                            // The listener is re-enabled on every change, because it disables
                            // itself after each landscape match.
                            listener.enable();

                            final Window window = activity.getWindow();
                            final WindowManager.LayoutParams attrs = window.getAttributes();
                            // Fullscreen and keep-screen-on are set together on entry and cleared
                            // together on exit.
                            if (isFullScreen) {
                                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            } else {
                                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            }
                            window.setAttributes( attrs );

                            View decorView = window.getDecorView();
                            int uiOptions;
                            if (isFullScreen) {
                                // Low profile dims the system bars in full screen;
                                // SYSTEM_UI_FLAG_VISIBLE restores them.
                                uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                            } else {
                                uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                            }
                            decorView.setSystemUiVisibility( uiOptions );

                        }
                    }
                };
                return m_videoWebChromeClient;
            }
        };
    }

    public boolean onBackPressed() {
        boolean handled = false;
        final WebView webView = webView();
        AppLog.logWithFlag( "VideoFragment.onBackPressed() webView=" + webView
                + "; videoWebChromeClient=" + m_videoWebChromeClient, true );
        // With both a web view and a chrome client present, the press is always consumed. If the
        // client does not handle it, the press is forwarded to the subscription; otherwise false
        // is returned.
        if (webView != null && m_videoWebChromeClient != null) {
            handled = m_videoWebChromeClient.handleBackPressed();
            AppLog.logWithFlag( " handled by videoWebChromeClient=" + handled, true );
            if (!handled) {
                locateOrCreateSubscription().sendBackPress();
            }
            return true;
        }

        return handled;
    }

    @Override
    public void setSubscription( final VideoSubscription subscription ) {
        // The cache is updated before the superclass call, so locateOrCreateSubscription returns
        // this subscription from then on.
        m_videoSubscription = subscription;
        super.setSubscription( subscription );
    }

    public void onWebAppBack() {
        // Ignored unless the fragment is resumed.
        if( isResumed() ) {
            VideoContainer fr = locateContainer();
            if( fr != null ) {
                fr.onWebAppBack();
            }
        }
    }

    public void onToggleWebappSize( String size, final String title ) {
        AppLog.warn( "VideoFragment.onToggleWebappSize() size=" + size + "; title=" + title );
        final String tempSize = size;
        // Runs on the UI thread because the container changes the title, icons and PiP state.
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // "regular" maps to false and "extended" to true. "condensed" only requests PiP
                // and leaves expand null, and any other size does nothing.
                Boolean expand = null;
                if( AppLog.isEqual( tempSize, "regular" ) )
                    expand = false;
                else if( AppLog.isEqual( tempSize, "extended" ) )
                    expand = true;
                else if( AppLog.isEqual( tempSize, "condensed" ) ) {
                    final VideoContainer fr = locateContainer();
                    if( fr != null ) {
                        fr.requestPip();
                    }
                }
                AppLog.info( "VideoFragment.onToggleWebappSize() size=" + tempSize + "; webAppFullScreen=" + expand + "; title=" + title );
                if( expand != null ) {
                    final VideoContainer fr = locateContainer();
                    if( fr != null ) {
                        fr.toggleWebAppSize( expand, title );
                        // The subscription records the new size and title only when a container
                        // exists.
                        locateOrCreateSubscription().updateExtended( expand, title );
                    }
                }
            }
        } );
    }

    public boolean isVideoFullScreen() {
        // False until the chrome client has been created.
        return m_videoWebChromeClient != null && m_videoWebChromeClient.isFullScreen();
    }

    private VideoContainer locateContainer() {
        // The parent fragment takes precedence over the activity; null means no container exists
        // and callers skip the request.
        final Fragment parent = getParentFragment();
        if( parent instanceof VideoContainer ) {
            return (VideoContainer) parent;
        } else if( getActivity() instanceof VideoContainer ) {
            return (VideoContainer) getActivity();
        }
        return null;
    }
}
