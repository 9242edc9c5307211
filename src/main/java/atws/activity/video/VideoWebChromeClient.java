/*
 * Moves the WebView's full-screen custom view into a dedicated container and back, hiding the
 * normal view while full screen is shown. Both transitions are posted to a Handler on the calling
 * thread's looper, so fields and visibility change only when that task runs. onFullScreenChanged
 * is a hook that runs after each transition with the new state. handleBackPressed lets the host
 * leave full screen on a back press.
 */
package atws.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import app.core.AppLog;

class VideoWebChromeClient extends WebChromeClient {
    private final View nonFullScreenView;
    private final ViewGroup fullScreenView;
    /**
     * Set only inside the posted show and hide tasks, so a back press that arrives before the show
     * task runs is not consumed.
     */
    private boolean fullScreen;
    /**
     * The layout and callback are captured on show so that the hide task can detach the same view
     * and notify the WebView.
     */
    private FrameLayout fullScreenLayout;
    private CustomViewCallback customViewCallback;
    
    public boolean isFullScreen() {
        return fullScreen;
    }
    
    VideoWebChromeClient(View nonFullScreenView, ViewGroup fullScreenView) {
        AppLog.warn("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
        this.nonFullScreenView = nonFullScreenView;
        this.fullScreenView = fullScreenView;
    }
    
    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        try {
            AppLog.warn("onShowCustomView: " + view);
            
            // Views that are not FrameLayouts are ignored and no callback is kept; fullScreen
            // stays false, so a later onHideCustomView does nothing.
            if (view instanceof FrameLayout) {
                // A Handler created without arguments binds to the current thread's looper; if
                // that thread has none, the constructor throws and the outer catch logs it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FrameLayout layout = (FrameLayout) view;
                            AppLog.warn(" focusedChild: " + layout.getFocusedChild() + "; m_nonFullScreenView: " + nonFullScreenView + "; m_fullScreenView: " + fullScreenView);

                            customViewCallback = callback;
                            fullScreenLayout = layout;

                            nonFullScreenView.setVisibility(View.GONE);

                            fullScreenView.addView(fullScreenLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            fullScreenView.setVisibility(View.VISIBLE);
                            
                            fullScreen = true;
                            onFullScreenChanged(fullScreen);
                        } catch (Exception e) {
                            AppLog.logError("onShowCustomView.post error: " + e, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logError("onShowCustomView error: " + e, e);
        }
    }
    
    @Override
    public void onShowCustomView(android.view.View view, int requestedOrientation, android.webkit.WebChromeClient.CustomViewCallback callback) {
        // The orientation variant ignores the requested orientation and uses the FrameLayout
        // path above.
        onShowCustomView(view, callback);
    }
    
    @Override
    public void onHideCustomView() {
        AppLog.warn("onHideCustomView() m_isVideoFullScreen=" + fullScreen);
        // Does nothing unless full screen is showing, so a hide without an earlier show is
        // ignored.
        if (fullScreen) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // notify the callback while the full screen view is still attached
                     if (fullScreenView.isAttachedToWindow() && customViewCallback != null) {
                        try {
                            customViewCallback.onCustomViewHidden();
                        } catch (Exception e) {
                            AppLog.logError("Error calling callback.onCustomViewHidden(): " + e, e);
                        }
                    }

                    nonFullScreenView.setVisibility(View.VISIBLE);
                    fullScreenView.removeView(fullScreenLayout);
                    fullScreenView.setVisibility(View.GONE);
                    fullScreen = false;
                    customViewCallback = null;

                    onFullScreenChanged(fullScreen);
                }
            });
        }
    }
    
    public void onFullScreenChanged(@SuppressWarnings("UnusedParameters") boolean isFullScreen) {
        // callback stub
    }
    
    public boolean handleBackPressed() {
        AppLog.info("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + fullScreen);
        if (fullScreen) {
            onHideCustomView();
            // Returning true tells the caller the back press was consumed by leaving full screen;
            // the exit itself completes only when the posted hide task runs.
            return true;
        }
        return false;
    }
}
