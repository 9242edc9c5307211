/*
 * Builds a dialog that renders notification HTML in a WebView, with a Done button that dismisses
 * it and a window height of 70% of the real display height. If inflating the WebView layout
 * throws, a fallback layout with an install button is shown instead. In that case the WebView
 * setup, the HTML load and the dialog sizing are all skipped. Link taps inside the page are not
 * loaded by the WebView but handed to AssoAuthenticator.handleLink.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import atws.shared.localization.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.connection.Providers;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;
import app.core.AppLog;

/**
 * Custom FYI dialog with web view that allows users to view complete FYI/Bulletin notification content.
 */
public class ExtendedFyiDialog extends SafeAlertDialog {

    private ViewGroup contentView;
    private WebView webView;
    private Button doneButton;

    public ExtendedFyiDialog(final Context context, String html) {
        super(context);

        // Stays true only if the WebView layout inflated; it gates every later step that needs the
        // WebView or the Done button.
        boolean success = true;

        try {
            contentView = (ViewGroup) getLayoutInflater().inflate(AppResources.LayoutIds.fyi_extended_notification, null);
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            // A failed inflation is treated as WebView being unavailable, so the user is offered
            // the store page for the system WebView package.
            contentView = (ViewGroup) getLayoutInflater().inflate(AppResources.LayoutIds.no_webview, null);
            Button installButton = (Button) contentView.findViewById(AppResources.ViewIds.install_button);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String market = UiUtils.buildStoreLink("com.google.android.webview");
                    if (market != null) {
                        Providers.getAppFacade().openUrl(market, false);
                    } else {
                        AppLog.logAlert("Unable to open app market! " + market);
                    }
                }
            });
            success = false;
        }

        setView(contentView);
        // Touches outside do not close the dialog, so Done or back are the ways out.
        setCanceledOnTouchOutside(false);

        // Example: a real display height of 2000 px gives a window height of 1400 px; the cast
        // truncates any fraction.
        getWindow().getAttributes().height = (int) (UiUtils.getRealDisplayMetrics(context).heightPixels * 0.7);

        if (success) {
            doneButton = (Button) contentView.findViewById(AppResources.ViewIds.done_button);
            webView = (WebView) contentView.findViewById(AppResources.ViewIds.extended_fyi_web_view);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            setupWebView();
            webView.loadData(html, "text/html", "UTF-8");
            // Runs after the content is set up; it is skipped on the fallback layout, which keeps
            // the height set above.
            UiUtils.setDialogSize(this);
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // Cached resources are used when present, and the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true); // enable javascript

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AssoAuthenticator.handleLink(view.getContext(), url);
                // Returning true tells the WebView the URL was handled, so the page itself never
                // navigates away.
                return true;
            }
        });
    }

    public static ExtendedFyiDialog create(Activity activity, String html) {
        return new ExtendedFyiDialog(activity, html);
    }
}
