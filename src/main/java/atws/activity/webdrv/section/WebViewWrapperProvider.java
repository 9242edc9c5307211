/*
 * Implemented by activities that hand out web view wrappers by URL or by tab type. CdSectionWebApp
 * binds through the URL form.
 */
package atws.activity.webdrv.section;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;

import web.request.TabRequest;

public interface WebViewWrapperProvider {
    PerformanceDetailsWebViewWrapper webViewWrapper(String url);
    PerformanceDetailsWebViewWrapper webViewWrapper(TabRequest.TabType tab);
}
