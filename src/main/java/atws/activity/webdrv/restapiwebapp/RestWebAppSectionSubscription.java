/*
 * Drives one REST web app section on the contract details screen: builds the widget URL from the
 * section's URLs and a contract ID, requests SSO parameters and loads the result into the bound
 * web view wrapper. The owning section toggles active, and subscribing proceeds only when the
 * subscription is active and has a non-zero conid and a title. onSubscribed then refreshes the
 * builder's conid and starts SSO, and onUnsubscribe resets the builder. An SSO failure swaps the
 * web view for a "nothing to display" text and hides the section's more link.
 */
package atws.activity.webdrv.restapiwebapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.control.ContractRecord;
import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.section.CdSectionWebApp;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.CdSectionWrapperId;

import web.request.HandshakePayload;
import web.request.TabRequest;

public class RestWebAppSectionSubscription extends CdSectionWebApp implements RestWebAppUrlLogic.UrlLogicCallback {

    private final CdSectionWrapperId sectionItem;
    private final WidgetsUrlBuilder urlBuilder;
    /**
     * Starts at Integer.MAX_VALUE until setConidForUrl is called; the constructor copies this
     * starting value into the URL params.
     */
    private int conidForUrl = Integer.MAX_VALUE;
    private boolean active;
    /**
     * Starts true and is set false by onSsoRequestFailed; no shown code sets it back.
     */
    private boolean ssoOk = true;
    private final ContractRecord sessionProvider;

    public RestWebAppSectionSubscription(CdSectionWrapperId cdSectionWrapperId, boolean active, ContractRecord sessionProvider) {
        super(cdSectionWrapperId.getId());
        this.sectionItem = cdSectionWrapperId;
        this.active = active;
        this.sessionProvider = sessionProvider;
        CdSectionWrapperId.SectionUrls urls = cdSectionWrapperId.getUrls();
        WebAppUrlParams wup = new WebAppUrlParams()
                .setAssetFileName(getWebAppName())
                .setRelUrl(urls.getUrl())
                .setConid(getConidForUrl());
        String customUrl = ApplicationSettings.instance.getReuters2NossoCustomUrl();
        // The custom base URL is used only on a device that NetworkIdentity reports as rooted, and
        // only when the setting is not empty; that path also skips SSO.
        if (NetworkIdentity.getInstance().isRooted() && AppLog.isNotEmpty(customUrl)) {
            wup.setBaseUrl(customUrl);
            wup.setSkipSsoAuthentication(true);
            AppLog.debug("RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
        } else {
            wup.setBaseUrl(urls.getBaseUrl());
        }
        this.urlBuilder = new WidgetsUrlBuilder(wup, this);
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.FUNDUMENTALS;
    }

    @Override
    protected String getWebAppName() {
        // The asset file is the section type plus ".html", so type "abc" maps to "abc.html".
        return sectionItem.getType() + ".html";
    }

    public void setConidForUrl(int conid) {
        this.conidForUrl = conid;
    }
    public int getConidForUrl() {
        return conidForUrl;
    }

    public CdSectionWrapperId getSectionItem() {
        return sectionItem;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean isActivated() {
        return active;
    }
    public boolean isSsoOk() { return ssoOk; }

    /**
     * True once a page is shown in the bound web view.
     */
    public boolean hasCachedData() {
        WebDrivenHost consumer = getConsumer();
        return consumer != null && AppLog.isNotEmpty(consumer.webViewData());
    }

    public void subscribe(boolean value) {
        setSubscribed(value);
    }

    public void openMoreUrl(String extraParam) {
        Activity activity = getActivity();
        // When the activity is missing or destroyed, nothing is started and the case is only
        // logged.
        if (activity == null || activity.isDestroyed()) {
            AppLog.logAlert("RestWebAppSectionSubscription.openMoreUrl: activity is null OR already destroyed");
            return;
        }
        CdSectionWrapperId.SectionUrls urls = sectionItem.getUrls();
        String relUrl = urls.getMoreUrl();
        int conidint = getConidForUrl();
        AppLog.info(String.format( "RestWebAppSectionSubscription.openMoreUrl %s (%s)", relUrl, conidint));
        // Uses the section's own base URL, not the custom URL chosen in the constructor, and
        // passes the exchange from the contract record.
        Intent intent = RestWebAppActivity.createIntent(activity, urls.getBaseUrl(), relUrl, getWebAppName(), conidint, extraParam, sessionProvider.getExchange());
        activity.startActivity(intent);
    }

    @Override
    protected void onSubscribed() {
        AppLog.logWithFlag( this + ".subscribe", true);
        // The builder captured the conid when it was built, so the current value is pushed in
        // before each SSO request and load.
        urlBuilder.setConid(getConidForUrl());
        urlBuilder.requestSsoAndLoad();
    }

    @Override
    public boolean shouldSubscribe() {
        // A conid of zero or an empty title blocks subscribing even when active.
        return active && !AppLog.isNullOrZero(getConidForUrl()) && !AppLog.isNullOrEmpty(getTitle());
    }

    @Override
    public void onUnsubscribe() {
        AppLog.logWithFlag( "RestWebAppSectionSubscription.unsubscribe", true);
        urlBuilder.reset();
    }
    @Override
    public void sendHandshake() {
    }

    @Override
    protected void updateTitle(String title, String callerId) {
        // Forwards only titles that AppLog.equalsIgnoreEmpty reports as different from the current
        // one.
        if (!AppLog.equalsIgnoreEmpty(getTitle(), title)) {
            super.updateTitle(title, callerId);
        }
    }

    @Override
    public void loadWebViewData(String html) {
        // The consumer must be a PerformanceDetailsWebViewWrapper; any other type fails the cast.
        PerformanceDetailsWebViewWrapper webviewWrapper = (PerformanceDetailsWebViewWrapper)getConsumer();
        if (webviewWrapper == null) {
            AppLog.logAlert("RestWebAppSectionSubscription.loadWebapp failed: no consumer found");
            return;
        }
        // The web view is made visible before loading, so the content replaces any loading text.
        showWebViewOrLoadingText(true, webviewWrapper);
        webviewWrapper.loadWebViewData(html);
        AppLog.logWithFlag(String.format("RestWebAppSectionSubscription.loadWebapp:%s, assetFile=%s", urlBuilder.getBaseUrl(), urlBuilder.getAssetFile()), true);
    }

    @Override
    public void onSsoRequestFailed() {
        ssoOk = false;
        final PerformanceDetailsWebViewWrapper webviewWrapper = (PerformanceDetailsWebViewWrapper)getConsumer();
        if (webviewWrapper == null) {
            AppLog.logAlert("RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found");
            return;
        }
        webviewWrapper.stopLoadingAnimation();
        // The loading animation stops and the web view is hidden in favour of the message text.
        showWebViewOrLoadingText(false, webviewWrapper);
        webviewWrapper.loadingText().setText(R.string.NOTHING_TO_DISPLAY_AT_THIS_TIME);
    }

    private static void showWebViewOrLoadingText(boolean showWebView, PerformanceDetailsWebViewWrapper webviewWrapper) {
        webviewWrapper.webView().setVisibility(showWebView? View.VISIBLE : View.GONE);
        webviewWrapper.loadingText().setVisibility(showWebView? View.GONE : View.VISIBLE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + sectionItem.getId() + ";conidForURL=" + getConidForUrl();
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        return null;
    }

    @Override
    protected String getStorageKey() {
        // The storage key is made per URL by appending the inherited url field.
        return super.getStorageKey() + "_" + url;
    }
}
