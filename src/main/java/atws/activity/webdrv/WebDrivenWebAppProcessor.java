/*
 * Hosts a web app in an Android WebView and passes messages both ways between its JavaScript and
 * the host's subscription. initWebView sets up the view: a chrome client that sends console output
 * to the app log, a page client that adds the JS bridge functions when a page finishes, and this
 * object exposed to scripts as "native". Messages from the page go to the subscription through
 * sendToNativeApp, but while a handshake is pending they are queued. After setHandshakeSent(true),
 * flushQueuedRequests forwards them in the order they came. A dot animation runs until
 * onWebAppLoaded first reveals the web view.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebDrivenWebAppProcessor {

    /**
     * Set once by onWebAppLoaded. It stops the loading animation and makes sure showWebAppView
     * runs only once.
     */
    private boolean finished = false;
    /**
     * Cycles the loading text "" → "." → ".." → "..." → "" every 300 ms. Each run posts itself
     * again, so the check at the top is the only thing that ends the loop.
     */
    private final Runnable loadingAnimation = new Runnable() {
        @Override
        public void run() {
            if (finished || host.destroyed()) {
                // all finished, skip
                return;
            }

            TextView loadingTextView = host.loadingSign();
            CharSequence currentText = loadingTextView.getText();
            String newStr;
            // For example, "..." has length 3, so the next text is "" and the cycle starts over.
            if (currentText.length() < 3) {
                newStr = currentText + ".";
            } else {
                newStr = "";
            }
            loadingTextView.setText(newStr);
            loadingTextView.postDelayed(loadingAnimation, 300L);
        }
    };
    protected final WebDrivenView host;

    /**
     * Only IServerWebapp gets the theme cookie in loadWebViewData.
     */
    public enum WebappType {
        IServerWebapp, RestApiWebapp
    }

    public WebDrivenWebAppProcessor(final WebDrivenView host) {
        this.host = host;
    }

    /**
     * Whether the handshake has been sent; starts as true when no handshake is needed.
     */
    private final AtomicBoolean handshakeSent = new AtomicBoolean(!needsHandshake());

    /**
     * Messages from the web app queued until the handshake is sent.
     */
    private final List<String> queuedRequests = new ArrayList<>();

    /**
     * Returns the previous value, so a caller can tell whether this call changed the state.
     * Setting true does not forward queued messages; flushQueuedRequests must be called
     * afterwards.
     */
    boolean setHandshakeSent(boolean sent) {
        return handshakeSent.getAndSet(sent);
    }

    /**
     * Does nothing, not even the animation, when the host has no web view.
     */
    public void initWebView(final Bundle webViewBundle) {
        final WebView webView = host.webView();
        if (webView == null) {
            return;
        }

        // start loading sign animation
        host.loadingSign().postDelayed(loadingAnimation, 300L);

        configureSettings(webView.getSettings());

        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());

        // Registered under the same name that the script injected in onPageFinished calls, as
        // native.sendToNativeApp and native.nativeHttpRequest.
        webView.addJavascriptInterface(this, "native");

        // The bundle is null when there is no saved state; then the page comes from
        // loadWebViewData.
        if (webViewBundle != null) {
            // restore web view state
            webView.restoreState(webViewBundle);
        }

        // Gives the web view the theme's window background colour.
        webView.setBackgroundColor(UiUtils.getThemeColorForView(host.contentView(), android.R.attr.windowBackground));
    }

    protected WebViewClient createWebViewClient() {
        return new BaseWebViewClient(host);
    }

    protected void configureSettings(final WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Divides the pixel dimension by the UiUtils scale factor and drops the fraction. For
        // example, 32 px with a factor of 2.0 gives a font size of 16.
        settings.setDefaultFontSize((int) (AppResources.getDimensionPixels(R.dimen.cd_research_default) / UiUtils.getScaleFactor()));
    }

    public WebChromeClient createChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each log entry gets the "JBC:" prefix and the script line number.
                String msg = String.format("JBC: %s line=%s",
                        consoleMessage.message(),
                        consoleMessage.lineNumber());
                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        AppLog.logAlert(msg);
                        break;
                    case DEBUG:
                        AppLog.warn(msg);
                        break;
                    case LOG:
                        AppLog.logWithFlag(msg, true);
                        break;
                    case WARNING:
                        AppLog.debug(msg);
                        break;
                    case TIP:
                        AppLog.info(msg);
                        break;
                }

                // Returning true marks the message as handled, so the WebView skips its own
                // default console output.
                return true;
            }
        };
    }

    /**
     * Called from the handshakeSent field initializer while the object is being built. An override
     * must therefore not rely on fields that its own subclass sets later.
     */
    protected boolean needsHandshake() {
        return true;
    }

    /**
     * Does nothing when the activity or web view is missing. Both branches run on the UI thread. A
     * null URL shows a failure toast and closes the activity.
     */
    public void loadWebViewData(final String url) {
        final Activity activity = host.activity();
        final WebView webView = host.webView();
        if (activity != null && webView != null) {
            if (url != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (host.webappType() == WebappType.IServerWebapp) {
                            // The cookie is set before loadUrl, so the first request already
                            // carries the theme name.
                            CookieManager.getInstance().setCookie(url, "IB_THEME=" + UiUtils.getThemeName());
                        }

                        webView.loadUrl(url);
                        AppLog.logWithFlag("WebDrivenWebAppProcessor.loadWebViewData Web app loaded. URL = " + url, true);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.WEB_APP_LOADING_FAILED, Toast.LENGTH_SHORT).show();
                        activity.finish();
                        AppLog.logWithFlag("WebDrivenWebAppProcessor.loadWebViewData Web app not loaded, url is null", true);
                    }
                });
            }
        }
    }

    public void sendToWebApp(final String processedDataString) {
        if (processedDataString != null) {
            if (Control.isAuthenticating()) {
                AppLog.logWithFlag("WebDrivenWebAppProcessor.sendToWebApp processedData: " + processedDataString, true);
            }

            // The string is put in as-is as the call argument, so it must already be a valid
            // JavaScript expression such as JSON text.
            final String script = "javascript:sendToWebApp(" + processedDataString + ")";

            final Activity activity = host.activity();
            final WebView webView = host.webView();
            if (activity != null && webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if (Control.isAuthenticating()) {
                                    AppLog.logWithFlag("sendToWebApp; data = " + processedDataString, true);
                                }

                                // The first completed evaluation also counts as the app being
                                // loaded, which reveals the view if onPageFinished has not done so
                                // yet.
                                onWebAppLoaded();
                            }
                        });
                    }
                });
            }
        }
    }

    public void onWebAppLoaded() {
        if (!finished) {
            finished = true;
            showWebAppView();
        }
    }

    /**
     * Reached only through onWebAppLoaded. It swaps the loading sign and text for the web view,
     * then tells the host.
     */
    protected void showWebAppView() {
        final WebView webView = host.webView();
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        host.loadingSign().setVisibility(View.GONE);
        host.loadingText().setVisibility(View.GONE);
        host.onPageLoadingFinished();
    }

    public void sendHttpResponse(final String responseData) {
        if (responseData != null) {
            // Works like sendToWebApp but calls nativeHttpResponse, ignores the result and does
            // not mark the app as loaded.
            final String script = "javascript:nativeHttpResponse(" + responseData + ")";

            final Activity activity = host.activity();
            final WebView webView = host.webView();
            if (activity != null && webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    /**
     * Invoked from JS side
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void sendToNativeApp(final String jsonString) {
        // Null is replaced with placeholder text, so the subscription always gets a string.
        // JavascriptInterface methods run on a WebView background thread, not the UI thread.
        final String rawData = jsonString != null ? jsonString : "data is null";
        if (Control.isAuthenticating()) {
            AppLog.logWithFlag("WebDrivenWebAppProcessor.sendToNativeApp rawData: " + rawData, true);
        }

        if (needsHandshake()) {
            // Uses the same lock as flushQueuedRequests. A message either joins the queue before a
            // flush copies it, or sees the flag already set and goes straight through.
            synchronized (handshakeSent) {
                if (!handshakeSent.get()) {
                    // Queue payload until the handshake is sent; flushQueuedRequests() forwards it.
                    queuedRequests.add(rawData);
                    AppLog.logWithFlag("sendToNativeApp request queued", true);
                    return;
                }
            }
        }

        // Forwarded outside the lock.
        forwardToSubscription(rawData);
        AppLog.logWithFlag("sendToNativeApp", true);
    }

    /**
     * If the host has no subscription, the data is dropped after an alert is logged.
     */
    private void forwardToSubscription(String rawData) {
        WebDrivenSubscription subscription = host.subscription();
        if (subscription != null) {
            subscription.handleSentData(rawData);
        } else {
            AppLog.logAlert("WebDrivenWebAppProcessor.sendToNativeApp failed due null subscription");
        }
    }

    /**
     * Invoked from JS side
     */
    @JavascriptInterface
    public void nativeHttpRequest(final String jsonString) {
        // A null payload is ignored without logging. HTTP requests are not held back by the
        // handshake.
        if (jsonString != null) {
            WebDrivenSubscription subscription = host.subscription();
            if (subscription != null) {
                subscription.sendHttpRequest(jsonString);
            } else {
                AppLog.logAlert("WebDrivenWebAppProcessor.nativeHttpRequest failed due null subscription");
            }
        }
    }

    /**
     * Called once handshake has been sent in order to forward buffered data to the subscription.
     */
    void flushQueuedRequests() {
        // The queue is copied and cleared under the lock, then forwarded outside it, so the
        // subscription's handling never holds the lock. If the handshake flag is still false,
        // nothing happens and the queue is kept.
        final List<String> copy;
        synchronized (handshakeSent) {
            if (handshakeSent.get()) {
                AppLog.logWithFlag("onHandshakeSent, flushing queuedRequests size=" + queuedRequests.size(), true);
                copy = new ArrayList<>(queuedRequests);
                queuedRequests.clear();
            } else {
                copy = null;
            }
        }
        if (copy != null) {
            for (String raw : copy) {
                forwardToSubscription(raw);
            }
        }
    }

    /**
     * Keeps its own host reference, supplied by createWebViewClient.
     */
    public class BaseWebViewClient extends WebViewClient {

        private final WebDrivenView host;

        public BaseWebViewClient(WebDrivenView host) {
            this.host = host;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            AppLog.info("WebDrivenWebAppProcessor.BaseWebViewClient.onPageFinished URL: " + url);

            super.onPageFinished(view, url);

            final WebView webView = host.webView();
            // Defines the page-side sendToNativeApp wrapper, which turns its argument into JSON
            // text. It also creates window.$app if it is missing and sets
            // option.traditionalChineseColors from the inverse tick colour setting.
            webView.evaluateJavascript("javascript:" +
                            "function sendToNativeApp(data) { " +
                            "native.sendToNativeApp(JSON.stringify(data)); " +
                            "} " +
                            "window.$app = window.$app || {}; " +
                            String.format(
                                    "window.$app.option = { traditionalChineseColors: %b };",
                                    ApplicationSettings.instance.isInverseTickColors()),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // Runs only after the first script finishes. It defines
                            // nativeHttpRequest, and its own callback then asks the host to send
                            // the handshake, so both bridge functions exist before the handshake
                            // goes out.
                            webView.evaluateJavascript("javascript:" +
                                            "function nativeHttpRequest(data) { " +
                                            "native.nativeHttpRequest(JSON.stringify(data)); " +
                                            "}",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            host.sendHandshakeIfNeeded();
                                        }
                                    });
                        }
                    });

            // Called straight away, not after the injection callbacks, so the view shows even
            // before the handshake.
            onWebAppLoaded();
        }

        /**
         * http and https links stay in the WebView, which is the false return. Other schemes, such
         * as a tel: link, go to UiUtils.openUri, and its result decides whether the WebView skips
         * the load. With no activity, the default behaviour applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Activity activity = host.activity();
            if (activity != null) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();

                if (!AppLog.isSameScheme("http", scheme) && !AppLog.isSameScheme("https", scheme)) {
                    if (AppLog.isEnabled()) {
                        AppLog.info("RestWebAppProcessor.RestWebAppWebViewClient.shouldOverrideUrlLoading: request " + request.getUrl().toString() + " overrided");
                    }

                    return UiUtils.openUri(activity, uri);
                } else {
                    return false;
                }
            } else {
                AppLog.logAlert("RestWebAppProcessor.RestWebAppWebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }
}
