/*
 * Shows bulletins one at a time in a web view, with Previous and Next buttons, a "current of
 * total" counter and a view shown when there are no bulletins. The shared BulletinHandler holds
 * the list and the current position. The buttons ask it to navigate, and it calls back
 * updateFromBulletinHandler while this fragment is registered as its listener, between resume and
 * pause. Each bulletin shown is marked read after a short delay, but only while the host reports
 * the fragment on screen. If the web view cannot be inflated, a fallback layout offering to
 * install the system WebView is used and the bulletin views stay null.
 */
package atws.activity.bulletin;

import app.news.NewsUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.app.ClientManager;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.bulletin.BulletinListener;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.Dismissible;
import atws.shared.util.UiUtils;

import bulletins.Bulletin;

/**
 * Shows bulletins one at a time in a web view.
 */
public class BulletinDetailsFragment extends BaseFragment implements ActivityHost, BulletinListener {

    /**
     * The view fields below are only set when the web view layout inflated; in the fallback layout
     * they stay null.
     */
    private TextView m_bulletinCountIndex;
    private View m_noBulletinText;
    private View m_warningImage;
    private Button m_prevButton;
    private Button m_nextButton;
    private WebView m_webView;
    /**
     * Set by the host through onScreen; read-marking is scheduled only while this is true.
     */
    private boolean m_onScreen;
    /**
     * When set, Next turns into a Done button on the last bulletin and dismisses the listener
     * instead of navigating.
     */
    private Dismissible m_listener;
    /**
     * Holds CSS built from the current theme colours; getCustomStyle injects it into bulletins
     * that bring no styling of their own.
     */
    private String m_bulletinStyle;
    private BulletinHandler m_bulletinsHandler;
    /**
     * Server id of the bulletin to open, or -1 to let the handler pick the current one.
     */
    private int m_bulletinToShow;
    private ViewGroup m_containerView;

    private static final int READ_MSG = 1;
    /**
     * Built without an explicit Looper, so it runs on the thread that created the fragment. Each
     * delayed READ_MSG carries the bulletin to mark as read.
     */
    private final Handler m_readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bulletin bulletin = (Bulletin) msg.obj;
            m_bulletinsHandler.markAsRead(bulletin);
        }
    };

    /**
     * Called from host activity to indicate whether the fragment is on screen.
     */
    @Override
    public void onScreen(boolean onScreen) {
        m_onScreen = onScreen;
        // Becoming visible schedules read-marking for the bulletin already shown, since none was
        // scheduled while off screen.
        if (m_onScreen && m_bulletinsHandler != null) {
            markAsReadIfNeeded(m_bulletinsHandler.getCurrentBulletin());
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isWebViewLoaded = false;
        try {
            // Inflating a layout with a WebView throws when the system WebView is unavailable, so
            // the fallback layout is used in that case.
            m_containerView = (ViewGroup) inflater.inflate(R.layout.bulletin_details, null);
            isWebViewLoaded = true;
        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            m_containerView = (ViewGroup) inflater.inflate(R.layout.no_webview, null);
            Button installButton = (Button) m_containerView.findViewById(R.id.install_button);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String googlePlayViewLink = UiUtils.buildStoreLink("com.google.android.webview");
                    if (googlePlayViewLink != null) {
                        ClientManager.initAlertService().setFlag(googlePlayViewLink, false);
                    } else {
                        AppLog.logAlert("Unable to open app market! " + googlePlayViewLink);
                    }
                }
            });
        }
        // The handler is fetched in both branches because the lifecycle methods use it even when
        // only the fallback layout is shown.
        m_bulletinsHandler = Providers.getAppFacade().getSettings().getBulletinHandler();
        if (isWebViewLoaded) {
            // Example: with a white primary text colour, the rule reads body { color: #...;
            // background-color: ... } with each hex value taken from the theme attribute of the
            // container.
            m_bulletinStyle = " body { color: " + NewsUtils.toHexColor(UiUtils.getThemeColorForView(container, R.attr.primary_text)) + "; "
                    + "background-color: " + NewsUtils.toHexColor(UiUtils.getThemeColorForView(container, R.attr.bulletin_bg)) + "}"
                    + "  a:link { color: " + NewsUtils.toHexColor(UiUtils.getThemeColorForView(container, R.attr.colorAccent)) + " } ";
            m_prevButton = (Button) m_containerView.findViewById(R.id.prev_button);
            m_nextButton = (Button) m_containerView.findViewById(R.id.next_button);
            m_webView = (WebView) m_containerView.findViewById(R.id.bulletin_web_view);
            View.OnClickListener nextButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_bulletinsHandler.hasNext()) {
                        m_bulletinsHandler.navigate(BulletinHandler.Direction.NEXT);
                    } else if (m_listener != null) {
                        m_listener.dismiss();
                    }
                }
            };
            View.OnClickListener prevButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_bulletinsHandler.navigate(BulletinHandler.Direction.PREVIOUS);
                }
            };
            m_nextButton.setOnClickListener(nextButtonListener);
            m_prevButton.setOnClickListener(prevButtonListener);
            m_bulletinCountIndex = (TextView) m_containerView.findViewById(R.id.bulletin_count_index);
            m_noBulletinText = m_containerView.findViewById(R.id.no_bulletin_text);
            m_warningImage = m_containerView.findViewById(R.id.warning_image);
            configureWebView();
            // On first creation the id comes from the fragment arguments. After recreation it
            // comes from the id saved in onSaveInstanceGuarded, so the same bulletin reopens.
            if (savedInstanceState == null) {
                Bundle extras = getArguments();
                m_bulletinToShow = extras != null ? extras.getInt("atws.act.order.orderId", -1) : -1;
            } else {
                m_bulletinToShow = savedInstanceState.getInt("atws.act.order.orderId", -1);
            }
        }
        return m_containerView;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The tracker flag passed to findCurrentBulletin is true only on first creation, not when
        // the fragment is restored.
        boolean initTracker = savedInstanceState == null;
        if (m_bulletinToShow == -1) {
            updateFromBulletinHandler(m_bulletinsHandler.findCurrentBulletin(initTracker));
        } else {
            updateFromBulletinHandler(m_bulletinsHandler.getBulletinById(m_bulletinToShow));
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        m_bulletinsHandler.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending read-marking so a bulletin left within the delay is not marked, and
        // unregisters so no updates arrive while paused.
        m_readHandler.removeMessages(READ_MSG);
        m_bulletinsHandler.setListener((BulletinListener) null);
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        Bulletin bulletin = m_bulletinsHandler.getCurrentBulletin();
        if (bulletin != null) {
            // Saved under the same key that onCreateViewGuarded reads back.
            outState.putInt("atws.act.order.orderId", bulletin.getServerId());
        }
    }

    /**
     * Any earlier pending mark is cancelled first, so only a bulletin that stays shown for the
     * full 500 ms gets marked. Paging quickly through three bulletins marks only the last one.
     */
    private void markAsReadIfNeeded(Bulletin bulletin) {
        m_readHandler.removeMessages(READ_MSG);
        if (bulletin != null && m_onScreen) {
            // the bulletin is marked as read after a short delay
            Message readMessage = m_readHandler.obtainMessage(READ_MSG, bulletin);
            m_readHandler.sendMessageDelayed(readMessage, 500);
        }
    }

    @Override
    public void updateFromBulletinHandler(Bulletin bulletin) {
        // Returns early in the fallback layout, where no bulletin views exist.
        if (m_webView == null) {
            return;
        }
        markAsReadIfNeeded(bulletin);
        if (bulletin != null) {
            // A null bulletin leaves the previous page in the web view, while the counter and
            // buttons below are still refreshed.
            m_webView.loadDataWithBaseURL(null, NewsUtils.wrapHtml(bulletin.getText(),
                    getCustomStyle(bulletin.getText())), "text/html", "UTF-8", null);
        }
        int tlen = m_bulletinsHandler.size();
        if (tlen > 0) {
            // The index is zero-based, so the first of 3 bulletins shows as 1 and 3 in the title
            // format.
            m_bulletinCountIndex.setText(String.format(AppResources.getString(R.string.BULLETIN_TITLE), m_bulletinsHandler.getCurrentIndex() + 1, tlen));
            m_noBulletinText.setVisibility(View.GONE);
            m_warningImage.setVisibility(View.VISIBLE);
            m_webView.setVisibility(View.VISIBLE);
        } else {
            m_noBulletinText.setVisibility(View.VISIBLE);
            m_warningImage.setVisibility(View.GONE);
            m_webView.setVisibility(View.GONE);
        }
        boolean hasNextOrListener = m_bulletinsHandler.hasNext() || m_listener != null;
        // Next shows when there is a following bulletin or a dismiss listener. Otherwise it is
        // INVISIBLE, keeping its space while bulletins exist, or GONE when the list is empty.
        // Example: on the last of 3 inside the dialog it stays visible and reads Done.
        m_nextButton.setVisibility(hasNextOrListener ? View.VISIBLE : (tlen > 0 ? View.INVISIBLE : View.GONE));
        m_nextButton.setText(AppResources.getString(m_bulletinsHandler.hasNext() ? R.string.NEXT : R.string.DONE));
        // Previous follows the same rule, based only on whether an earlier bulletin exists.
        m_prevButton.setVisibility(m_bulletinsHandler.hasPrevious() ? View.VISIBLE : (tlen > 0 ? View.INVISIBLE : View.GONE));
    }

    /**
     * Returns the default style unless the bulletin text brings its own styling.
     */
    protected String getCustomStyle(String bulletinText) {
        // The checks use case-sensitive substring tests. Text containing " style=" or " color="
        // anywhere gets an empty style, so the theme colours are not applied to it.
        return bulletinText.indexOf("<style") < 0 &&
                bulletinText.indexOf("<TABLE style") < 0 &&
                bulletinText.indexOf(" color=") < 0 &&
                bulletinText.indexOf(" style=") < 0 ? m_bulletinStyle : "";
    }

    /**
     * Passes every link to the app's link handler instead of loading it in the web view.
     */
    private static class LinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AssoAuthenticator.handleLink(view.getContext(), url);
            // Returning true keeps the web view from loading the URL itself.
            return true;
        }
    }

    private void configureWebView() {
        WebSettings webSettings = m_webView.getSettings();
        // Cached content is used when present, even if stale; the network is used only on a cache
        // miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        m_webView.setWebViewClient(new LinkWebViewClient());
    }

    /**
     * Called by the hosting dialog. Without it, Next is hidden on the last bulletin.
     */
    public void dismissListener(Dismissible dismissListener) {
        m_listener = dismissListener;
    }
}
