/*
 * Builds the tour screen and installs it as the activity's content view. If inflating the tour
 * layout throws, a fallback layout is shown instead, with a button that opens the store page for
 * the system web view, and no tour is loaded. Otherwise the web view is configured, the close icon
 * runs the caller's runnable on the UI thread, and a MobileTourLink is created to load the page,
 * restoring from the bundle when possible. saveState forwards to that MobileTourLink only when one
 * was created.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.TextView;

import app.control.Control;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.CloseIcon;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.UiUtils;

import java.util.Arrays;
import java.util.List;

import text.TextTemplates;

public class TourFragment {
    /**
     * MobileTourLink adds a language query only for these codes, via isSupportedLanguage.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(new String[]{"de", "fr", "es", "it", "zh", "ja", "ru"});
    /**
     * Stays null when the fallback layout was used.
     */
    private MobileTourLink tourController;

    public static boolean isSupportedLanguage(String language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    public View createView(final Activity activity, final Runnable runnable, LayoutInflater layoutInflater, Bundle bundle) {
        View v;
        boolean webViewOk;
        try {
            v = layoutInflater.inflate(R.layout.mobile_tour, null);
            webViewOk = true;
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            View no_webview = layoutInflater.inflate(R.layout.no_webview, null);
            ((Button) no_webview.findViewById(R.id.install_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null store link is only logged, and nothing opens.
                    String storeLink = UiUtils.buildStoreLink("com.google.android.webview");
                    if (storeLink != null) {
                        Providers.getAppFacade().openUrl(storeLink, false);
                    } else {
                        AppLog.logAlert("Unable to open app market! " + storeLink);
                    }
                }
            });
            v = no_webview;
            webViewOk = false;
        }
        activity.setContentView(v);
        if (webViewOk) {
            TwsWebView twsWebView = (TwsWebView) v.findViewById(R.id.tourWebView);
            twsWebView.setWebChromeClient(new WebChromeClient());
            twsWebView.getSettings().setJavaScriptEnabled(true);
            twsWebView.getSettings().setCacheMode(1);
            // Demo builds replace the title with the template filled with a fixed product name.
            if (Control.isDemoBuild()) {
                String format = TextTemplates.format(AppResources.getString(R.string.MOBILE_TOUR_TITLE), new String[]{"Acme Trader"});
                TextView textView = (TextView) v.findViewById(R.id.titleTextView);
                if (textView != null) {
                    textView.setText(format);
                }
            }
            ((CloseIcon) v.findViewById(R.id.tourCloseIcon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close action is posted to the UI thread rather than run inside the
                    // click.
                    activity.runOnUiThread(runnable);
                }
            });
            // Created last, after the web view is configured, because MobileTourLink loads its URL
            // into that view.
            this.tourController = new MobileTourLink(bundle, twsWebView);
        }
        return v;
    }

    /**
     * Skipped when no web view was set up or there is no bundle.
     */
    public void saveState(Bundle bundle) {
        MobileTourLink mobileTourLink = this.tourController;
        if (mobileTourLink != null && bundle != null) {
            mobileTourLink.saveState(bundle);
        }
    }
}
