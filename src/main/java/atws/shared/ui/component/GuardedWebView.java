/*
 * A WebView that catches exceptions from touch dispatch, key dispatch and destroy, logging them
 * instead of letting them propagate. Each construction increments a static AtomicInteger and
 * finalize decrements it, with a log line once more than five instances are live. Navigation is
 * kept inside the same view by a client that reloads each requested URL. Key-up events are also
 * passed, as a character, to ActivityHandler unless UiUtils.rolloutEnabled is set.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AppLog;
import atws.activity.base.ActivityHandler;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.util.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom webview which is isolated from RuntimeException exceptions
 */
public class GuardedWebView extends WebView {

    /**
     * When set, every new instance throws AndroidRuntimeException from its constructor after it
     * has already been counted.
     */
    public static boolean failureSimulated = false;
    private static AtomicInteger instanceCount = new AtomicInteger(0);

    public GuardedWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    private void initWebView() {
        LanguageHelper.applyLocaleForNougat(getContext());
        setWebViewClient(new UrlLoadingWebViewClient());
        // The count is raised before the simulated failure check, so a simulated failure still
        // counts the instance.
        adjustInstanceCount(true);
        if (failureSimulated) {
            throw new AndroidRuntimeException("simulated webview failure");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stays false when super dispatch throws, so the event is reported as not handled.
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            AppLog.logError("Failed dispatchTouchEvent: " + ex, ex);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        try {
            result = super.dispatchKeyEvent(event);
            // Only key-up events are forwarded, and only after the WebView itself has processed
            // the event.
            if (event.getAction() == KeyEvent.ACTION_UP && !UiUtils.rolloutEnabled) {
                Activity activity = UiUtils.unwrapActivity(getContext());
                if (activity != null) {
                    // getUnicodeChar returns 0 for keys that produce no character, so such keys
                    // are forwarded as the char 0.
                    int unicodeChar = event.getUnicodeChar();
                    final char c = (char) unicodeChar;
                    ActivityHandler.getInstance().handleKey(c, activity);
                }
            }
        } catch (Exception ex) {
            AppLog.logError("Failed dispatchKeyEvent: " + ex, ex);
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        adjustInstanceCount(false);
        super.finalize();
    }

    private void adjustInstanceCount(boolean increment) {
        final int count = increment ? instanceCount.incrementAndGet() : instanceCount.decrementAndGet();
        // Logs only on increments, starting with the sixth live instance; decrements never log.
        if (increment && count > 5) {
            AppLog.info("TwsWebView has " + count + " instances");
        }
    }

    /**
     * Guarded destroying of webview.
     */
    @Override
    public void destroy() {
        try {
            // The chrome client is detached and child views removed before super.destroy, and a
            // failure at any step skips the remaining ones.
            setWebChromeClient(null);
            removeAllViews();
            destroyDrawingCache();
            super.destroy();
        } catch (Exception ex) {
            AppLog.logError("Failed to destroy TwsWebView: " + ex, ex);
        }
    }

    /**
     * Downloads are not handled inside the WebView; each download URL is handed to
     * UiUtils.openUrlString with the captured context.
     */
    public static void attachDownloadHandler(final Context context, WebView webView) {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String urlString, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                UiUtils.openUrlString(context, urlString);
            }
        });
    }

    private static class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this view instead of
            // passing it to the default handler.
            view.loadUrl(url);
            return true;
        }
    }
}
