/*
 * Base for contract details sections whose content is a web app shown in a wrapped web view. The
 * section is hidden right after inflation. showWebView creates the wrapper once, registers this
 * section as its listener, adds a right margin to the web view and makes the root visible.
 * clearListeners destroys the wrapper and drops it, so a later showWebView builds a fresh one.
 * Subclasses can override getWebappType to load a different kind of web app.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.WebAppListener;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.R;
import atws.shared.localization.AppResources;
import app.prompt.ContractInfo;

public abstract class WebViewSection extends ContractDetailsSection implements WebAppListener {

    protected WebViewSection(String id, ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract, int contentId, int title) {
        super(id, parent, detailsContext, contract, contentId, AppResources.getString(title), true);
    }

    protected WebViewSection(String id, ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract, int contentId, String title) {
        super(id, parent, detailsContext, contract, contentId, title, true);
    }

    /**
     * Returns null before the first showWebView and after clearListeners.
     */
    public PerformanceDetailsWebViewWrapper getWebViewWrapper() {
        return webSection;
    }

    @Override
    protected void onSetup(Object config) {
        // We do nothing here as it's done in showWebView() after the UI is inflated
    }

    @Override
    public void onWebAppEvent() {
        // We don't do anything here.
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        if (webSection != null) {
            // The wrapper is destroyed and the field set to null, so showWebView builds a new one
            // instead of reusing the destroyed one.
            webSection.destroy();
            webSection = null;
        }
    }

    protected WebDrivenWebAppProcessor.WebappType getWebappType() {
        return WebDrivenWebAppProcessor.WebappType.IServerWebapp;
    }

    public void showWebView() {
        final View root = getRootView();
        if (webSection == null) {
            // The wrapper is built once per lifetime; repeated calls only make the section visible
            // again.
            webSection = new PerformanceDetailsWebViewWrapper(getRootView(), getDetailsContext().activity(), getWebappType());
            webSection.setWebAppListener(this);
            final WebView webView = webSection.webView();
            // Extra right margin for the web view content
            final ViewGroup.LayoutParams layoutParams = webView != null ? webView.getLayoutParams() : null;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.rightMargin = AppResources.getDimensionPixels(R.dimen.component_med_gap);
            }
        }
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onInflated() {
        // The section stays hidden until showWebView is called.
        getRootView().setVisibility(View.GONE);
    }

    public boolean isWebViewVisible() {
        // Reports only the root's visibility, not whether the wrapper exists.
        return getRootView().getVisibility() == View.VISIBLE;
    }

    private PerformanceDetailsWebViewWrapper webSection;
}
