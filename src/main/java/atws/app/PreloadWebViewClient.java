/*
 * Preloads a web page and reports once, through PreloadCallback, when it is ready or the attempt
 * has ended. startPreload records the start time and arms a 10-second timeout. onPageFinished
 * injects a script that gives the page a sendToNativeApp function. The page's mounted telemetry
 * message, a load error or the timeout ends the preload. markFinished lets only the first of these
 * report: success and load errors pass null to the callback, and the timeout passes a message.
 */
package atws.app;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import atws.shared.persistent.ApplicationSettings;

import app.core.AppLog;
import app.core.PrefixedLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class PreloadWebViewClient extends WebViewClient {
    public PreloadWebViewClient(PreloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Call once per instance: finishPreload cancels the Timer, a cancelled Timer rejects new
     * tasks, and finished is never reset.
     */
    public void startPreload() {
        log.logWithFlag("Preload started", true);
        startTime = System.currentTimeMillis();
        // The timeout reports only if finishPreload has not reported first.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // markFinished returns true to one caller only, so the timeout reports only if no
                // finish came first, and then it passes its message instead of null.
                if (null != callback && markFinished()) {
                    log.logFatal(" predownload finished by timeout. Timeout: 10000 ms");
                    callback.onPreloadFinished(" predownload finished by timeout. Timeout: 10000 ms");
                }
            }
        };
        timeoutTimer.schedule(task, 10000L);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        log.logWithFlag("onPageFinished URL: " + url, true);
        super.onPageFinished(view, url);
        // Defines sendToNativeApp in the page so that it forwards JSON text to an object named
        // native; this client must be exposed to the page under that name for messages to reach
        // the method below. %b fills the colors option from the settings.
        view.evaluateJavascript(String.format("javascript:function sendToNativeApp(data) { native.sendToNativeApp(JSON.stringify(data)); } window.$app = window.$app || {}; window.$app.option = { traditionalChineseColors: %b };", ApplicationSettings.instance.isInverseTickColors()), null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        log.logInfo("shouldInterceptRequest " + request.getUrl().toString());
        // Returning null lets the WebView load the request itself; this override only logs.
        return null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        log.logFatal("onReceivedError. Error occured on request URL: " + request.getUrl().toString());
        // A load error ends the preload with null info, which is the same report that success
        // gives.
        finishPreload();
    }

    @JavascriptInterface
    public void sendToNativeApp(String rawData) {
        log.logWithFlag("sendToNativeApp rawData = " + rawData, true);
        // After the mount has been seen, further messages are ignored.
        if (pageMounted) {
            return;
        }
        try {
            JSONObject jsonData = new JSONObject(rawData);
            if (AppLog.isSameText("web_app_telemetry", jsonData.optString("action"))) {
                JSONObject data = jsonData.optJSONObject("data");
                // Example: {"action":"web_app_telemetry","data":{"a":"mounted"}} ends the preload;
                // other actions, or a missing data object, are ignored.
                if (data != null && AppLog.isSameText("mounted", data.optString("a"))) {
                    pageMounted = true;
                    finishPreload();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            log.logFatal("sendToNativeApp error parse to JSON rawData = " + rawData);
        }
    }

    private void finishPreload() {
        if (!markFinished()) {
            return;
        }
        log.logWithFlag("preLoadFinished duration: " + (System.currentTimeMillis() - startTime) + " ms", true);
        // Stops the timer thread so that the pending timeout task never runs after this finish.
        timeoutTimer.cancel();
        if (null != callback) {
            callback.onPreloadFinished(null);
        }
    }

    private final PrefixedLogger log = new PrefixedLogger("PreloadWebViewClient.");
    private PreloadCallback callback;
    private boolean pageMounted;
    private boolean finished;
    private long startTime;
    private Timer timeoutTimer;

    {
        timeoutTimer = new Timer();
    }

    /**
     * Synchronized because the timer thread, the WebView callbacks and the JavaScript bridge may
     * call it on different threads; it returns true for the first call only.
     */
    private synchronized boolean markFinished() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    interface PreloadCallback {
        void onPreloadFinished(String preloadErrorInfo);
    }
}
