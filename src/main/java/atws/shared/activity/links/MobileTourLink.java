/*
 * Loads the mobile tour page into a web view. If a saved Bundle already holds the tour URL, that
 * URL is reloaded directly. Otherwise the "mobile_tour" link set is requested from LinksCache,
 * with this object as the callback. A received base URL gets a language query for supported
 * locales. Both paths post the load through BaseTwsPlatform and record the URL in the shared url
 * field, which saveState writes back under the same key.
 */
package atws.shared.activity.links;

import android.os.Bundle;

import app.control.LinksCache;

import app.core.AppLog;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.TwsWebView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

public class MobileTourLink implements LinksCallback {
	/**
	 * Set only inside posted runnables, so saveState called before a load runs writes nothing.
	 */
	private String url;
	
	private final TwsWebView webView;
    
    public MobileTourLink(final Bundle bundle, final TwsWebView webView) {
        this.webView = webView;
        if (bundle != null && bundle.containsKey("atws.activity.links.webviewUrl")) {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    url = bundle.getString("atws.activity.links.webviewUrl");
                    AppLog.logWithFlag("Loading tour from cache" + url, true);
                    webView.loadUrl(url);
                }
            });
        } else {
        	LinksCache.getInstance().requestLinks("mobile_tour", this);
        }
    }
    
    @Override
    public void onLinksReceived(final Map<String, List<LinkItem>> map) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Only the first link of the tour entry is used. If there is none, nothing loads.
                LinkItem linkItem = LinksCache.findFirstLink("mobile_tour", map);
                if (linkItem != null) {
                    Locale locale = Locale.getDefault();
                    url = MobileTourLink.buildTourUrl(linkItem.getUrl(), locale);
                    AppLog.logWithFlag("Loading tour:" + url, true);
                    webView.loadUrl(url);
                }
            }
        });
    }
    
    @Override
    public void onLinksFailed(String error) {
        // A failure is only logged, and the web view keeps whatever it showed.
        AppLog.logAlert("failed to get the link from server due to the reason: " + error);
    }

    public void saveState(Bundle bundle) {
        if (AppLog.isNotEmpty((CharSequence) url) && bundle != null) {
            bundle.putString("atws.activity.links.webviewUrl", url);
        }
    }

    /**
     * An empty base or unsupported language returns the base unchanged. Chinese becomes zh_CN or
     * zh_TW by country, and any other Chinese country stays "zh". Example: "tour" with
     * Locale.TAIWAN gives "tour/?language=zh_TW"; with Locale.FRANCE it gives "tour/?language=fr".
     */
    private static String buildTourUrl(String baseUrl, Locale locale) {
        if (AppLog.isNullOrEmpty((CharSequence) baseUrl)) {
            AppLog.logAlert("MobileTourLink base URL is empty:" + baseUrl);
            return baseUrl;
        }
        String language = locale.getLanguage();
        if (!TourFragment.isSupportedLanguage(language)) {
            return baseUrl;
        }
        if (Locale.CHINESE.getLanguage().equals(language)) {
            if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(locale.getCountry())) {
                language = Locale.SIMPLIFIED_CHINESE.toString();
            } else if (Locale.TRADITIONAL_CHINESE.getCountry().equals(locale.getCountry())) {
                language = Locale.TRADITIONAL_CHINESE.toString();
            }
        }
        // The trailing slash goes before the query, so "tour" and "tour/" produce the same URL.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl + "?language=" + language;
    }
}
