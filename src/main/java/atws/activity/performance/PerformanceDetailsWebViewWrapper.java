/*
 * Hosts the performance details web app inside a container view. The constructor inflates the
 * WebView layout, or a no-WebView layout with an install button if inflation throws, and records
 * which happened in webViewReady. Only when it is ready does it bind the WebView and loading views
 * and create the processor that the data calls pass to; otherwise those calls do nothing and the
 * view accessors return null. The subscription and listener come later through setters, and
 * destroy() clears the listener and sets the flag that destroyed() returns.
 */
package atws.activity.performance;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.AppLog;
import atws.activity.webdrv.WebAppListener;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenView;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.activity.webdrv.WebDrivenWebAppProcessor.WebappType;
import atws.activity.webdrv.restapiwebapp.NoSsoWebAppSubscription;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.util.UiUtils;

public class PerformanceDetailsWebViewWrapper implements WebDrivenView, WebDrivenHost {

    private Activity activity;
    private WebDrivenSubscription subscription;
    private WebView webView;
    private TextView loadingSign;
    private TextView loadingText;
    private View contentView;
    /**
     * Set once in the constructor; when false, activity, webappType, webapp and webView stay null.
     */
    private boolean webViewReady;
    private WebappType webappType;
    private WebDrivenWebAppProcessor webapp;
    private WebAppListener webAppListener;
    private boolean destroyed;

    @Override
    public WebappType webappType() {
        return webappType;
    }

    @Override
    public void onPageLoadingFinished() {
        // Null after destroy(), so page-load events are dropped from then on.
        if (webAppListener != null) {
            webAppListener.onWebAppEvent();
        }
    }

    public void setSubscription(WebDrivenSubscription aSubscription) {
        subscription = aSubscription;
    }

    public void setWebAppListener(WebAppListener listener) {
        webAppListener = listener;
    }

    public PerformanceDetailsWebViewWrapper(View container, Activity activity) {
        // Uses IServerWebapp as the web app type.
        this(container , activity, WebappType.IServerWebapp);
    }

    public PerformanceDetailsWebViewWrapper(View container, Activity activity, WebappType webappType) {
        contentView = container;
        FrameLayout containerLayout  = (FrameLayout) contentView.findViewById(R.id.web_driven_layout_container);
        View view = null;
        webViewReady = false;

        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            view = inflater.inflate(R.layout.web_driven_layout, null);
            webViewReady = true;
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            view = inflater.inflate(R.layout.no_webview, null);
            Button installBtn = (Button) view.findViewById(R.id.install_button);

            installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a store link for the system WebView package; a non-null link goes to
                    // ClientManager, a null one is only logged.
                    String androidMarketDirectChromeLink = UiUtils.buildStoreLink("com.google.android.webview");
                    if (null != androidMarketDirectChromeLink) {
                        final ClientManager manager = ClientManager.initAlertService();
                        manager.setFlag(androidMarketDirectChromeLink, false);
                    } else {
                        AppLog.logAlert("Unable to open app market! " + androidMarketDirectChromeLink);
                    }
                }
            });
        }

        // The chosen view must be added first, since the lookups below search contentView, which
        // contains containerLayout.
        containerLayout.removeAllViews();
        containerLayout.addView(view);
        if (webViewReady) {
            webView = (WebView) contentView.findViewById(R.id.tws_web_view);
            loadingSign = (TextView) contentView.findViewById(R.id.loading_sign);
            loadingText = (TextView) contentView.findViewById(R.id.loading_text);

            this.activity = activity;
            this.webappType = webappType;
            // IServerWebapp gets a processor whose needsHandshake returns false; any other type
            // uses NoSsoWebAppSubscription.
            this.webapp = (webappType == WebappType.IServerWebapp) ? new WebDrivenWebAppProcessor(this) { @Override protected boolean needsHandshake() { return false; } } : new NoSsoWebAppSubscription(this);

            webapp.initWebView(null);
        }
    }

    /**
     * Leaves the WebView and processor alone; it only sets the flag and clears the listener.
     */
    public void destroy() {
        destroyed = true;
        webAppListener = null;
    }

    @Override
    public void loadWebViewData(String data) {
        if (webViewReady) {
            // Null or empty data is logged and not passed on.
            if (AppLog.isNotEmpty(data)) {
                webapp.loadWebViewData(data);
            } else {
                AppLog.logAlert(this.getClass().getSimpleName() + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
            }
        }
    }

    @Override
    public void sendToWebApp(String data) {
        if (webViewReady) {
            webapp.sendToWebApp(data);
        }
    }

    @Override
    public void sendHttpResponseToWebApp(String response) {
        if (webViewReady) {
            webapp.sendHttpResponse(response);
        }
    }

    @Override
    public Resources getResources() {
        // Null when the WebView layout could not be inflated.
        return webViewReady ? webView.getResources() : null;
    }

    @Override
    public String webViewData() {
        // The WebView's original URL, or null without a WebView.
        return webViewReady ? webView.getOriginalUrl() : null;
    }

    @Override
    public void stopLoadingAnimation() {
        if (webViewReady) {
            webapp.onWebAppLoaded();
        }
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public WebView webView() {
        return webView;
    }

    @Override
    public WebDrivenSubscription subscription() {
        return subscription;
    }

    @Override
    public TextView loadingSign() {
        return loadingSign;
    }

    @Override
    public TextView loadingText() {
        return loadingText;
    }

    @Override
    public View contentView() {
        return contentView;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // Needs a subscription set beforehand; sending the handshake also marks it active.
        subscription.sendHandshake();
    }

    @Override
    public void unsubscribe() {
        // nop
    }

    @Override
    public boolean destroyed() {
        return destroyed;
    }
}
