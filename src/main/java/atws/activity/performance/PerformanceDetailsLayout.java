/*
 * Header panel for the performance details section that keeps a PerformanceDetailsWebViewWrapper,
 * gives its WebView equal left and right margins, and hides the legs sum when its views are
 * created.
 */
package atws.activity.performance;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.OrderEntryHeaderPanel;

public class PerformanceDetailsLayout extends OrderEntryHeaderPanel {

    private final PerformanceDetailsWebViewWrapper webViewWrapper;

    public PerformanceDetailsWebViewWrapper getWebViewWrapper() {
        return webViewWrapper;
    }

    public PerformanceDetailsLayout(PerformanceDetailsWebViewWrapper webViewWrapper, View container, int layoutId, int captionColorId, String captionText, boolean isTwoColumnsLayout) {
        super(container, layoutId, captionColorId, captionText, isTwoColumnsLayout);
        this.webViewWrapper = webViewWrapper;
        WebView webView = this.webViewWrapper.webView();
        // If the wrapper has no WebView, because its fallback layout was inflated, or the params
        // carry no margins, the margins stay as they are.
        ViewGroup.LayoutParams layoutParams = webView != null ? webView.getLayoutParams() : null;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = AppResources.getDimensionPixels(R.dimen.component_med_gap);
        }
    }

    @Override
    protected void onCreateViews() {
        super.onCreateViews();
        hideLegsSum();
    }
}
