/*
 * Shows the URL from the intent extras in a GuardedWebView, titled with the caption extra. If
 * inflating the WebView layout throws, a fallback layout with an install button is shown instead,
 * and all WebView setup and loading is skipped. SSO links are passed to AssoAuthenticator instead
 * of being loaded, and downloads are opened outside the page. The options list offers an
 * open-in-browser action when the extras allow it, and hardware Back walks the page history before
 * leaving.
 */
package atws.activity.links;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppLog;

import app.sso.SsoAction;

import atws.activityhelper.ActivityHelper;
import atws.activity.base.BaseActivity;
import atws.activity.menu.NavigateAwayListener;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom  WebView activity.
 */
public class WebViewActivity extends BaseActivity implements NavigateAwayListener, PageConfigHost {

    /**
     * Stays null when the fallback layout is used, which is why onBackPressed checks it.
     */
    private GuardedWebView m_view;
    private SsoAction m_ssoAction;
    /**
     * Defaults to true when the extra is missing; it decides whether configItemsList offers any
     * action.
     */
    private boolean m_allowNavigationToExternalBrowser;
    private String m_url;
    private ProgressBar m_progressBar;

    @Override protected boolean supportsTheming() {
        return true;
    }

    @Override protected boolean showNavMenu() {
        // The navigation menu is shown only while a session exists.
        return ClientManager.initAlertService().hasSession();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        View content;
        boolean webviewready = true;
        try {
            content = getLayoutInflater().inflate(
                    isMarketBrief() ? R.layout.guarded_webview_activity : R.layout.tws_webview_activity, null);
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            content = getLayoutInflater().inflate(R.layout.no_webview, null);
            Button button = (Button) content.findViewById(R.id.install_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String link = UiUtils.buildStoreLink("com.google.android.webview");
                    if (link != null) {
                        ClientManager.initAlertService().setFlag(link, false);
                    } else {
                        AppLog.logAlert("Unable to open app market! " + link);
                    }
                }
            });
            webviewready = false;
        }
        setContentView(content);
        View backButton = getTwsToolbar().getNavigationView();
        TextView titleTV = (TextView) getTwsToolbar().getTitleView();

        if (webviewready) {
            m_progressBar = (ProgressBar) findViewById(R.id.header_ProgressBar);
            m_view = (GuardedWebView) findViewById(R.id.tws_web_view);
            m_view.setWebChromeClient(new ProgressWebChromeClient());
            m_view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading SSO links itself; every other
                    // URL loads normally.
                    if (SsoAction.isSsoUrl(url)) {
                        AssoAuthenticator.handleLink(view.getContext(), url);
                        return true;
                    }
                    return false;
                }
            });
            m_view.setDownloadListener(new DownloadListener() {
                @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    // When the cached symbol matches this page's URL, it is cleared and the
                    // activity finishes. The download URL is opened in either case.
                    if (AppLog.equalsIgnoreEmpty(UiUtils.cachedSymbol, m_url)) {
                        UiUtils.cachedSymbol = null;
                        finish();
                    }
                    UiUtils.openUrlString(WebViewActivity.this, url);
                }
            });
            WebSettings ws = m_view.getSettings();
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // JavaScript is enabled only for the Research or showInternal extras; showInternal
            // also turns on DOM storage.
            if (isMarketBrief()) {
                ws.setJavaScriptEnabled(true);
            }
            if (isShowInternal()) {
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calls the base Back directly, skipping this class's history-walking override, so
                // the toolbar arrow leaves at once.
                WebViewActivity.super.onBackPressed();
            }
        });

        m_ssoAction = null;
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                m_allowNavigationToExternalBrowser = b.getBoolean("atws.activity.allow.navigation.to.external.browser", true);
                titleTV.setText(b.getCharSequence("atws.activity.links.webviewCaption"));
                m_url = b.getString("atws.activity.links.webviewUrl");
                if (webviewready) {
                    // The URL is loaded only with a working WebView; it is still kept for the
                    // open-in-browser action.
                    m_view.loadUrl(m_url);
                }
                if (b.containsKey("atws.activity.links.webview.callback")) {
                    m_ssoAction = (SsoAction) b.getSerializable("atws.activity.links.webview.callback");
                }
            }
        }
    }

    @Override public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> list = new ArrayList<PageConfigItem<?>>();
        // Without permission to navigate externally, the list stays empty.
        if (m_allowNavigationToExternalBrowser) {
            Runnable runnable = new Runnable() {
                @Override public void run() {
                    // With an SSO callback, authentication runs and the page closes; otherwise the
                    // stored URL is passed to the alert service.
                    if (m_ssoAction != null) {
                        AssoAuthenticator.authenticate(m_ssoAction, false);
                        finish();
                    } else {
                        ClientManager.initAlertService().setFlag(m_url, false);
                    }
                }
            };
            list.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.OPEN_IN_BROWSER), PageConfigItem.ItemType.ACTION, runnable, null, "OpenInBrowser"));
        }
        return list;
    }

    @Override public void navigateAway(Runnable runnable) {
        // Nothing to confirm here, so the navigation runs immediately.
        runnable.run();
    }

    private boolean isMarketBrief() {
        return getBooleanFromIntentExtras("Research");
    }

    private boolean isShowInternal() {
        return getBooleanFromIntentExtras("showInternal");
    }

    /**
     * True only when the intent, its extras and a true value for the key all exist; anything
     * missing gives false.
     */
    private boolean getBooleanFromIntentExtras(String key) {
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null && b.getBoolean(key)) {
                return true;
            }
        }
        return false;
    }

    class ProgressWebChromeClient extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int newProgress) {
            // The bar is visible while progress is below 100, and hidden once loading reaches 100.
            ActivityHelper.setViewVisibleOrGone(m_progressBar, newProgress < 100);
            m_progressBar.setProgress(newProgress);
        }
    }

    @Override public void onBackPressed() {
        if (m_view != null && m_view.canGoBack()) {
            m_view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override public boolean allowAsyncDialogRecreate() {
        return false;
    }

    @Override protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override protected boolean supportsMaxWidth() {
        return false;
    }

}
