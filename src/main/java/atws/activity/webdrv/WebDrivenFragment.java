/*
 * Fragment that hosts a guarded WebView for a web app and serves as both its WebDrivenView and its
 * WebDrivenHost. It inflates the web layout when WebView setup succeeds, and otherwise a screen
 * asking the user to install WebView. Its subscription is resolved lazily through
 * locateOrCreateSubscription. Loading, sending and response delivery are delegated to a processor
 * created at construction. A handshake-sent flag on that processor is cleared whenever a URL is
 * loaded or the host unsubscribes; sendHandshakeIfNeeded then sends one handshake before flushing
 * queued requests.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.webdrv.restapiwebapp.NoSsoWebAppSubscription;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.UiUtils;

public abstract class WebDrivenFragment<T extends WebDrivenSubscription<?>> extends BaseFragment<T> implements WebDrivenView, WebDrivenHost {
    public static final boolean DEBUG_WEB_APPS = true;

    private GuardedWebView m_webView;
    private TextView m_loadingSign;
    private TextView m_loadingText;
    private ViewGroup m_contentView;
    private WebDrivenSubscription m_subscription;
    /**
     * Created in a field initializer, so createWebDrivenWebAppProcessor and webappType run during
     * construction, before subclass fields are set. Overrides of webappType must not depend on
     * those fields.
     */
    private final WebDrivenWebAppProcessor m_webAppProcessor = createWebDrivenWebAppProcessor();

    @Override
    public String webViewData() {
        return m_webView != null ? m_webView.getOriginalUrl() : null;
    }

    @Override
    public void stopLoadingAnimation() {
        m_webAppProcessor.onWebAppLoaded();
    }

    @Override
    public WebDrivenWebAppProcessor.WebappType webappType() {
        // This default type selects the plain WebDrivenWebAppProcessor; a subclass that returns
        // another type gets a NoSsoWebAppSubscription instead.
        return WebDrivenWebAppProcessor.WebappType.IServerWebapp;
    }

    protected void setSubscription(T subscription) {
        m_subscription = subscription;
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On either failure path m_webView and the loading labels stay null and the processor's
        // initWebView is skipped, yet the subscription is still resolved below.
        boolean inited = false;
        try {
            if (TwsWebView.initWebView()) {
                m_contentView = (ViewGroup) inflater.inflate(getWebDrivenLayout(), null);
                inited = true;
            } else {
                AppLog.logAlert("CookieManager was not initialized");
                showError(inflater);
            }
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            showError(inflater);
        }

        if (inited) {
            m_webView = (GuardedWebView) m_contentView.findViewById(R.id.tws_web_view);
            m_loadingSign = (TextView) m_contentView.findViewById(R.id.loading_sign);
            m_loadingText = (TextView) m_contentView.findViewById(R.id.loading_text);
            m_webAppProcessor.initWebView(savedInstanceState);
        }
        m_subscription = getOrCreateSubscription();
        return m_contentView;
    }

    public WebDrivenWebAppProcessor createWebDrivenWebAppProcessor() {
        return webappType() == WebDrivenWebAppProcessor.WebappType.IServerWebapp ? new WebDrivenWebAppProcessor(this) : new NoSsoWebAppSubscription(this);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // nothing to do.
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // Only the first call after a reset sends the handshake and flushes queued requests;
        // later calls do nothing until the flag is cleared.
        if (!m_webAppProcessor.setHandshakeSent(true)) {
            // The handshake goes first so that queued requests are flushed after it.
            m_subscription.sendHandshake();
            m_webAppProcessor.flushQueuedRequests();
        }
    }

    @Override
    public boolean destroyed() {
        return isDestroyed();
    }

    @Override
    public void unsubscribe() {
        // Clearing the flag makes the next sendHandshakeIfNeeded send a fresh handshake.
        m_webAppProcessor.setHandshakeSent(false);
    }

    @Override
    public void onPageLoadingFinished() {
    }

    private void showError(LayoutInflater inflater) {
        m_contentView = (ViewGroup) inflater.inflate(R.layout.no_webview, null);
        Button b = (Button) m_contentView.findViewById(R.id.install_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UiUtils.buildStoreLink("com.google.android.webview");
                if (url != null) {
                    ClientManager.initAlertService().setFlag(url, false);
                } else {
                    AppLog.logAlert("Unable to open app market! " + url);
                }
            }
        });

        // If initWebView now reports success, as when the failure came from the exception path,
        // the message asks for a restart instead.
        if (TwsWebView.initWebView()) {
            TextView errMsg = (TextView) m_contentView.findViewById(R.id.error_msg);
            errMsg.setText(R.string.PLEASE_INSTALL_WEBVIEW_RESTART);
        }
    }

    protected abstract WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState);

    @Override
    public BaseSubscription<?> getSubscription() {
        return getOrCreateSubscription();
    }

    /**
     * Created lazily with a null bundle; onCreateViewGuarded, getSubscription and subscription()
     * all share this single instance.
     */
    private WebDrivenSubscription getOrCreateSubscription() {
        if (m_subscription == null) {
            m_subscription = locateOrCreateSubscription(null);
        }
        return m_subscription;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The web view exists only when setup succeeded; saveState stores its navigation state in
        // the bundle.
        if (m_webView != null) {
            m_webView.saveState(outState);
        }
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public WebDrivenSubscription subscription() {
        return getOrCreateSubscription();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public TextView loadingSign() {
        return m_loadingSign;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public void loadWebViewData(String data) {
        // The flag is reset before loading so that the new page gets its own handshake.
        m_webAppProcessor.setHandshakeSent(false);
        m_webAppProcessor.loadWebViewData(data);
    }

    @Override
    public void sendToWebApp(String string) {
        m_webAppProcessor.sendToWebApp(string);
    }

    @Override
    public void sendHttpResponseToWebApp(String string) {
        m_webAppProcessor.sendHttpResponse(string);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 128 comes from the subscription. Removing it on dismiss stops the activity from
        // reusing a cached instance the next time it is shown; the activity is null once the
        // fragment is detached.
        if (id == 128) {
            final Dialog previewDlg = m_subscription.getDialog();
            previewDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.removeDialog(128);
                    }
                }
            });
            return previewDlg;
        }
        return super.onCreateDialog(id, args);
    }

    protected int getWebDrivenLayout() {
        return R.layout.web_driven_layout;
    }
}
