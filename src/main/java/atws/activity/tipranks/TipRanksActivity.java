/*
 * Shows TipRanks widgets for one ticker in a WebView with two tabs. If the WebView layout cannot
 * be inflated, it shows a screen that offers to install the system WebView instead.
 * onCreateGuarded wires up the tabs, WebView clients and settings, then reads the ticker and the
 * widget to show from saved state or intent extras and selects the matching tab, which starts the
 * first load. Selecting a tab calls loadUrl, which asks the shared TipRanksUrlFormer for a URL
 * and, when the token is stale or the links are gone, fetches them and retries. m_isRootLoaded
 * ties tab loads, onPageFinished and back handling together so that history starts fresh at each
 * widget.
 */
package atws.activity.tipranks;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.menu.NavigateAwayListener;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.ClientManager;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TipRanksActivity extends BaseActivity implements NavigateAwayListener, PageConfigHost {
    public static final String TICKER = "ticker";
    public static final String WIDGET_AVAILIBILITY = "tipranks_widget_availability";
    public static final String WIDGET_SELECTION = "tipranks_widget";
    private int m_bgColor;
    /**
     * True from a tab selection until the next page finishes. While it is set, back leaves the
     * activity, and the finished page clears WebView history so back never returns to the previous
     * widget.
     */
    private boolean m_isRootLoaded;
    private ProgressBar m_progressBar;
    private TabLayout m_tabView;
    private String m_ticker;
    private GuardedWebView m_view;
    /**
     * Widget of the selected tab; stays null until a tab is selected, and then nothing is saved
     * for recreation.
     */
    private TipRanksUrlFormer.WidgetType m_widgetSelection;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        String locationWidgets = null;
        View view;
        boolean webviewInitialized;
        // Inflating the WebView layout can throw when the device has no usable WebView. The catch
        // path shows the install screen and leaves m_tabView and m_view null, so later code checks
        // webviewInitialized or null before using them.
        try {
            view = getLayoutInflater().inflate(R.layout.tipranks_activity, null);
            webviewInitialized = true;
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            view = getLayoutInflater().inflate(R.layout.no_webview, null);
            ((Button) view.findViewById(R.id.install_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the store page for the system WebView package when a link can be
                    // built; otherwise it only logs.
                    String link = UiUtils.buildStoreLink("com.google.android.webview");
                    if (link != null) {
                        ClientManager.initAlertService().openUrl(link, false);
                        return;
                    }
                    AppLog.logAlert("Unable to open app market! " + link);
                }
            });
            webviewInitialized = false;
        }
        setContentView(view);
        View m_navigationButton = getTwsToolbar().getNavigationView();
        m_bgColor = UiUtils.resolveThemeColor(this, 16842836);
        if (webviewInitialized) {
            m_tabView = (TabLayout)findViewById(R.id.tabs);
            // Tabs are added unselected so no page loads until the code at the end of this method
            // picks one, after the ticker has been read.
            m_tabView.addTab(m_tabView.newTab().setText(R.string.ANALYST_RATINGS), false);
            m_tabView.addTab(m_tabView.newTab().setText(R.string.SENTIMENT_NEWS), false);
            m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Position 0 maps to COVERAGE and 1 to ANALYSIS; any other position keeps the
                    // previous selection.
                    switch (tab.getPosition()) {
                        case 0:
                            m_widgetSelection = TipRanksUrlFormer.WidgetType.COVERAGE;
                            break;
                        case 1:
                            m_widgetSelection = TipRanksUrlFormer.WidgetType.ANALYSIS;
                            break;
                    }
                    // Restores the theme background, since following a link inside a widget
                    // switches it to white.
                    m_view.setBackgroundColor(m_bgColor);
                    loadUrl(m_widgetSelection);
                    // Set after starting the load, which finishes asynchronously, so
                    // onPageFinished for the new root page sees it as true.
                    m_isRootLoaded = true;
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the current tab reloads its widget from the root page.
                    onTabSelected(tab);
                }
            });
            m_progressBar = (ProgressBar)findViewById(R.id.header_ProgressBar);
            m_view = (GuardedWebView)findViewById(R.id.tws_web_view);
            m_view.setBackgroundColor(m_bgColor);
            m_view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar shows while progress is below 100, so 40 shows it at 40 and 100
                    // hides it.
                    ActivityHelper.setViewVisibleOrGone(m_progressBar, progress < 100);
                    m_progressBar.setProgress(progress);
                }
            });
            m_view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only the first page that finishes after a tab load clears history, which
                    // makes it the bottom of the back stack; pages reached through links keep
                    // their history.
                    if (m_isRootLoaded) {
                        m_isRootLoaded = false;
                        m_view.clearHistory();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links open inside the same WebView rather than in another app, on a white
                    // background.
                    m_view.setBackgroundColor(Color.WHITE);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Toast.makeText(TipRanksActivity.this, AppResources.getString(R.string.LOADING_DATA_FAILED), Toast.LENGTH_SHORT).show();
                    AppLog.logAlert("Received error while loading page: " + description);
                }
            });
            WebSettings webSettings = m_view.getSettings();
            webSettings.setCacheMode(2);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
        }
        m_navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar navigation button skips WebView history and always leaves the
                // activity.
                TipRanksActivity.super.onBackPressed();
            }
        });
        // Saved state takes precedence over the intent extra, so a recreated activity reopens the
        // widget the user last chose.
        if (savedInstanceState != null) {
            locationWidgets = savedInstanceState.getString(WIDGET_SELECTION);
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                if (locationWidgets == null) {
                    locationWidgets = params.getString(WIDGET_SELECTION);
                }
                CharSequence[] availability = params.getCharSequenceArray(WIDGET_AVAILIBILITY);
                // With fewer than two available widgets the tab strip is hidden, but a widget is
                // still selected below and loads.
                if (availability.length < 2 && m_tabView != null) {
                    m_tabView.setVisibility(View.GONE);
                }
                m_ticker = params.getString(TICKER);
            }
        }
        // Selecting a tab triggers onTabSelected and the first load; a widget name that is absent
        // or unknown leaves the page empty.
        if (locationWidgets != null && webviewInitialized) {
            if (locationWidgets.equals(TipRanksUrlFormer.WidgetType.COVERAGE.name())) {
                m_tabView.getTabAt(0).select();
            } else if (locationWidgets.equals(TipRanksUrlFormer.WidgetType.ANALYSIS.name())) {
                m_tabView.getTabAt(1).select();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity when there is no WebView, no history, or a root page is still
        // loading. Otherwise it steps back through pages opened by links.
        if (m_view == null || !m_view.canGoBack() || m_isRootLoaded) {
            super.onBackPressed();
        } else {
            m_view.goBack();
        }
    }

    @Override
    public void navigateAway(Runnable runBeforeNavigateAway) {
        // Nothing holds navigation back; the callback runs at once.
        runBeforeNavigateAway.run();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // The enum name is stored so onCreateGuarded can compare it with COVERAGE.name() or
        // ANALYSIS.name() on recreation.
        if (m_widgetSelection != null) {
            outState.putString(WIDGET_SELECTION, m_widgetSelection.name());
        }
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
    }

    /**
     * Tabs are disabled while the URL is built. If getUrl throws because the token is too old,
     * nothing loads and the tabs stay disabled until the token request returns; a successful reply
     * becomes the new token and the load is retried. If the shared former is gone, the links are
     * requested again and the load is retried afterwards.
     */
    private void loadUrl(final TipRanksUrlFormer.WidgetType widget) {
        if (TipRanksUrlFormer.getInstance() != null) {
            try {
                m_tabView.setEnabled(false);
                m_view.loadUrl(TipRanksUrlFormer.getInstance().getUrl(widget, m_ticker));
                m_tabView.setEnabled(true);
            } catch (TipRanksUrlFormer.TokenNotValidException e) {
                final TipRanksUrlFormer former = TipRanksUrlFormer.getInstance();
                former.sendRequest(new TipRanksUrlFormer.TipRanksRequest(former.getApiUrl()) {
                    @Override
                    public void onResult(int status, String response, String requestId) {
                        // Re-enables the tabs for every status before super routes 200 to
                        // onSuccess and any other status to onError.
                        m_tabView.setEnabled(true);
                        super.onResult(status, response, requestId);
                    }

                    @Override
                    public void onSuccess(String result) {
                        former.setToken(result);
                        loadUrl(widget);
                    }
                });
            }
        } else {
            AppLog.logAlert("TipRanks link cache was cleared, re-requesting links");
            TipRanksUrlFormer.requestLinks(new Runnable() {
                @Override
                public void run() {
                    // Uses the selection current when the links arrive rather than the argument,
                    // so a tab changed during the fetch is the one loaded.
                    loadUrl(m_widgetSelection);
                }
            });
        }
    }

    @Override
    public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> modeItems = new ArrayList();
        Runnable openInBrowserRunnable = new Runnable() {
            @Override
            public void run() {
                if (m_view != null) {
                    ClientManager.initAlertService().openUrl(m_view.getUrl(), false);
                }
            }
        };
        // The single menu action opens the WebView's current page, including any link followed
        // inside it, through the alert service's URL opener.
        modeItems.add(new PageConfigItem(AppResources.getString(R.string.OPEN_IN_BROWSER), PageConfigItem.ItemType.ACTION, openInBrowserRunnable, null, "OpenInBrowser"));
        return modeItems;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }
}
