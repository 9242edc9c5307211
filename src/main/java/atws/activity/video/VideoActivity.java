/*
 * Hosts one VideoFragment in a full-screen layout and manages picture-in-picture around it.
 * createFragment builds the fragment from the launching intent's extras. PiP is entered through
 * requestPip, which the fragment reaches through VideoContainer, or by tapping the title in
 * development builds. PipUtils records whether PiP is on: the flag is set on entry, updated on
 * each mode change and cleared in onStop. Closing the web app, or dismissing PiP, finishes the
 * activity and then calls PipUtils.bringTaskToFront. Back presses are routed to the web app.
 */
package atws.activity.video;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.PipUtils;
import atws.shared.util.UiUtils;

public class VideoActivity extends WebDrivenFragmentActivity< VideoSubscription > implements VideoContainer
{
    private VideoFragment m_videoFragment;

    public VideoFragment videoFragment() {
        return m_videoFragment;
    }

    @Override
    protected WebDrivenFragment createFragment() {
        m_videoFragment = new VideoFragment();
        Bundle arguments = getIntent().getExtras();
        // Arguments must be set before setActive, because setActive creates the subscription, and
        // that reads the tool link and query from these arguments.
        m_videoFragment.setArguments( arguments );
        m_videoFragment.setActive( true );
        // The full-screen layout replaces the fragment's default web-driven layout.
        m_videoFragment.customLayout( R.layout.video_fragment_fullscreen_layout );
        return m_videoFragment;
    }

    @Override
    protected void onResumeGuarded()
    {
        super.onResumeGuarded();
        // Only development builds get the title-tap shortcut into PiP.
        if( NetworkIdentity.getInstance().isDevelopmentVersion() )
            getTwsToolbar().getTitleView().setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view)
                {
                    requestPip();
                }
            } );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Once the activity is no longer visible, PiP is marked off whatever mode it was in.
        PipUtils.setPipEnabled( false );
    }

    @Override
    protected void onPipModeCloseWithDismiss() {
        finishWebAppActivity();
    }

    @Override
    public void finishWebAppActivity() {
        super.finishWebAppActivity();
        PipUtils.bringTaskToFront( VideoActivity.class );
    }

    @Override
    public void onPictureInPictureModeChanged( boolean isInPipMode )
    {
        logState( "onPictureInPictureModeChanged:" + isInPipMode );
        super.onPictureInPictureModeChanged( isInPipMode );
        PipUtils.setPipEnabled( isInPipMode );
        // The toolbar is hidden while in PiP and shown again when PiP ends.
        UiUtils.setVisibleOrGone( getTwsToolbar(), !isInPipMode );
    }

    @Override
    public void toggleWebAppSize( boolean expand, String title )
    {
        AppLog.info( "VideoActivity.toggleWebAppSize() webAppFullScreen=" + expand + "; title=" + title );
        // The expand flag is only logged here; an empty title falls back to the VIDEO string
        // resource.
        setTitle( AppLog.isEmpty( title ) ? AppResources.getString( R.string.VIDEO ) : title );
        BaseActivity.updateIconsVisibility( this );
    }

    @Override
    public void requestPip() {
        if( PipUtils.isPipSupported() )
        {
            // PiP opens at a 16:9 ratio with the action set for PLAY mode, which is a single Pause
            // button.
            Rational aspectRatio = new Rational( 16, 9 );
            PipUtils.setPipEnabled( true );
            enterPictureInPictureMode( new PictureInPictureParams.Builder().
                                               setAspectRatio( aspectRatio ).
                                               setActions(VideoFragment.getPipRemoteActions( this, VideoFragment.VideoMode.PLAY ) ).
                                               build() );
        }
    }

    @Override
    public BackPressHandler.BackPressAction backPressAction()
    {
        // The back key goes to the web app rather than closing the activity.
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    public void onNavMenuClick( View anchor )
    {
        // The navigation button skips the web app and uses the superclass back handling directly.
        super.onBackPressed();
    }

    @Override
    public void onWebAppBack()
    {
        finishWebAppActivity();
    }

    @Override
    protected int customTitleLayoutId()
    {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean isNavigationRoot()
    {
        return false;
    }

    @Override
    protected View wrapContentPanelIfNeeded( View contentPanel ) {return contentPanel;}
}
