/*
 * Renders contract research as HTML in a WebView placed in the section's web container, with two
 * clickable summary views beside it. If inflating the research layout throws, a fallback layout
 * with an install button takes its place and webViewReady stays false. loadData2 shows the
 * subscription's HTML, or a loading page after storing the container width. onJsAlert stores alert
 * messages as the research HTML. showData keeps one pending callback, which runs 200 ms after the
 * page reaches full progress.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppLog;
import app.news.NewsUtils;
import app.sso.SsoAction;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.shared.connection.Providers;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.UiUtils;

public class ResearchView {

    /**
     * Placeholder page: the localized LOADING text, centered in the theme's primary text color,
     * with trailing line breaks that give it height.
     */
    private final String emptyHtml;
    private final ViewGroup container;
    /**
     * False when the research layout could not be inflated; loadData2 and destroy then do nothing.
     */
    private boolean webViewReady;
    private ContractDetailsSubscription2 researchData;
    private TextView sentimentNewsView;
    private TextView analystRatingsView;
    private View tipRanksContainer;
    private WebView webView;
    /**
     * The callback for the load in progress. It is cleared once scheduled, and posted at once if a
     * newer showData replaces it.
     */
    private Runnable pendingCallback;

    public ResearchView( final ContractDetailsActivity2 activity, ViewGroup container ) {
        emptyHtml = "<html><body><center><font color=" +
             NewsUtils.toHexColor( UiUtils.resolveThemeColor( activity, R.attr.primary_text ) ) + ">" +
                AppResources.getString( R.string.LOADING ) + "</font></center><br/><br/><br/><br/><br/><br/><br/><br/></body></html>";
        this.container = container;

        ViewGroup webContainer = (ViewGroup) this.container.findViewById( R.id.web_container );

        webViewReady = false;
        LayoutInflater inflater = activity.getLayoutInflater();
        View root;
        // Any exception while inflating the WebView layout switches to the fallback layout in the
        // catch.
        try {
            root = inflater.inflate( R.layout.contract_research_new, null );
            root.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            webViewReady = true;
        } catch( Exception e ) {
            AppLog.logError( "Unable to initialize webview", e );
            root = inflater.inflate( R.layout.no_webview, null );
            Button installButton = (Button) root.findViewById( R.id.install_button );
            installButton.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick( View view ) {
                    // Opens the store page for the WebView package when a link can be built.
                    String marketAddress = UiUtils.buildStoreLink( "com.google.android.webview" );
                    if( marketAddress != null ) {
                        Providers.getAppFacade().openUrl( marketAddress, false );
                    } else {
                        AppLog.logAlert( "Unable to open app market! " + marketAddress );
                    }
                }
            } );
        }
        // Whichever layout was chosen replaces the container's previous children.
        webContainer.removeAllViews();
        webContainer.addView( root );

        if( webViewReady ) {
            researchData = activity.getSubscription();

            webView = (WebView) this.container.findViewById( R.id.research_view );
            webView.setBackgroundColor( UiUtils.resolveThemeColor( activity, android.R.attr.windowBackground ) );
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled( true );
            // No caching, so each load renders exactly the HTML string given.
            webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
            // The font size is the dimension in pixels divided by the scale factor; for example,
            // 28 px at factor 2.0 gives 14.
            webSettings.setDefaultFontSize((int)(AppResources.getDimensionPixels(R.dimen.cd_research_default)
                    /UiUtils.getScaleFactor()));
            webSettings.setAppCacheEnabled(false);
            webView.setWebChromeClient( new WebChromeClient() {
                @Override public void onProgressChanged( WebView view, int newProgress ) {
                    AppLog.warn( "researchView.onProgressChanged() newProgress=" + newProgress );
                    // Only the final progress event schedules the callback, and only once, because
                    // it is cleared right after.
                    if( newProgress == 100 && pendingCallback != null ) {
                        final Runnable runnable = pendingCallback;
                        // run the callback shortly after loading completes
                        webView.postDelayed( new Runnable() {
                            @Override public void run() {
                                runnable.run();
                            }
                        }, 200 );
                        // Cleared before the delayed run fires, so a following showData does not
                        // post it again.
                        pendingCallback = null;
                    }
                }

                @Override public boolean onJsAlert( WebView view, String url, final String message, final JsResult result ) {
                    // The alert text is stored as the research HTML. Returning true stops WebView
                    // from showing its own dialog, and the result is cancelled 300 ms later.
                    researchData.setResearchHtml( message );
                    // cancel the alert after a short delay
                    view.postDelayed( new Runnable() {
                        public void run() {
                            result.cancel();
                        }
                    }, 300 );
                    return true;
                }
            } );

            webView.setWebViewClient( new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    AppLog.warn( "Opening sso link: " + url );
                    if (!url.startsWith( "sso://" )) {
                        AssoAuthenticator.authenticate(SsoAction.TA_MARKET_DATA, true);
                    } else {
                        AssoAuthenticator.handleLink(view.getContext(), url);
                    }
                    return true;
                }
            } );
            GuardedWebView.attachDownloadHandler( container.getContext(), webView);

            tipRanksContainer = this.container.findViewById( R.id.tipranks_container );
            analystRatingsView = (TextView) tipRanksContainer.findViewById( R.id.tipranks_analyst_ratings );
            sentimentNewsView = (TextView) tipRanksContainer.findViewById( R.id.tipranks_sentiment_news );

            analystRatingsView.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // Each summary opens its own widget type first and adds the other only while
                    // that view is visible; both visible gives [COVERAGE, ANALYSIS].
                    CharSequence[] extra = new CharSequence[ sentimentNewsView.getVisibility() == View.VISIBLE ? 2 : 1];
                    extra[0] =  TipRanksUrlFormer.WidgetType.COVERAGE.name();
                    if (extra.length == 2) {
                        extra[1] =  TipRanksUrlFormer.WidgetType.ANALYSIS.name();
                    }
                    activity.openTipRanks( TipRanksUrlFormer.WidgetType.COVERAGE, extra );
                }
            } );

            sentimentNewsView.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    CharSequence[] extra = new CharSequence[ analystRatingsView.getVisibility() == View.VISIBLE ? 2 : 1];
                    extra[0] =  TipRanksUrlFormer.WidgetType.ANALYSIS.name();
                    if (extra.length == 2) {
                        extra[1] =  TipRanksUrlFormer.WidgetType.COVERAGE.name();
                    }
                    activity.openTipRanks( TipRanksUrlFormer.WidgetType.ANALYSIS, extra );
                }
            } );
        }
    }

    public void destroy() {
        if (webViewReady) {
            // Nulled so that showData returns early after destroy.
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Required by loadDataWithBaseURL; the page content comes from the string, not from this
     * address.
     */
    private static final String baseUrl = "fake://not/needed";
    private static final String dataType = "text/html";
    private static final String encoding = "utf-8";

    public void loadData2( Runnable paintedFlag ) {
        if( webViewReady ) {
            String researchHtml = researchData.getResearchHtml();
            AppLog.warn( "loadData() researchHtml.isNull=" + AppLog.isEmpty( researchHtml ) );
            // Only null selects the loading page; an empty string is rendered as given.
            if( researchHtml == null ) {
                int w = container.getWidth();
                // Recorded before any HTML exists; it is 0 if the container has not been laid out
                // yet.
                researchData.setResearchWidth( w ); // <= store width
                researchHtml = emptyHtml;
            }
            showData( researchHtml, paintedFlag );
        }
    }

    protected void showData( String str, Runnable callbackFlag ) {
        if (webView == null) {
            return;
        }
        // The summary block and each summary follow the subscription's current flags on every
        // load.
        UiUtils.setVisibleOrGone( tipRanksContainer, researchData.isTipRanksSupported() );
        UiUtils.setVisibleOrGone( analystRatingsView, researchData.hasTipRanksSummary() );
        UiUtils.setVisibleOrGone( sentimentNewsView, researchData.hasTipRanksDetailed() );

        // Only the first 40 characters are logged.
        String shortStr = (str.length() > 40 ? str.substring( 0, 40 ): str);
        AppLog.warn( "showDataInt() researchView.height=" + webView.getHeight() + "; str=" + shortStr );

        // done callback MUST be called just once, if any previous callback was not executed - execute it now
        Runnable prev = pendingCallback;
        pendingCallback = callbackFlag;
        if( prev != null ) {
            webView.post( prev );
        }

        webView.loadDataWithBaseURL( baseUrl, str, dataType, encoding, null );
    }

}
