/*
 * Shows one news article. A NewsDetailsView built at the end of onCreateGuarded drives the
 * content, keys, dialogs and context menu, and the activity hands it views, the news subscription
 * and the surrounding news list through the NewsView accessors. The intent extras carry the
 * article id, an optional contract spec and an optional parent contract-details id. The article id
 * keys a NewsDetailsLogic subscription that is reused when one is found. If the news layout cannot
 * be inflated, a fallback layout is shown and the progress bar and copy-text action are left out.
 * onPrepareDialog enables the page configuration actions from the loaded details.
 */
package atws.activity.news;

import app.news.NewsDetailsCollector;
import app.news.NewsTickerData;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsSubscription2;
import atws.app.ClientManager;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.config2.PageConfigItem.ItemType;
import atws.shared.news.NewsController;
import atws.shared.news.NewsDetailsView;
import atws.shared.news.NewsDialogs;
import atws.shared.news.NewsModel;
import atws.shared.news.NewsRecordListener;
import atws.shared.news.NewsStorageProvider;
import atws.shared.news.NewsView;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import app.prompt.ContractSpec;
import app.table.RowList;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailsActivity extends BaseActivity implements PageConfigHost, NewsView {

    /**
     * Article id read from the intent; it also names the subscription key, so it must be set
     * before the subscription is located or created.
     */
    private String m_newsId;
    private NewsDetailsLogic m_subscription;
    private TextView m_titleTextView;
    private NewsDetailsView m_viewLogic;
    private View m_prevButton;
    private View m_nextButton;
    private View m_backButton;
    private View m_contentView;
    /**
     * True only when the news layout inflated; it gates the progress bar lookup and the copy-text
     * action.
     */
    private boolean m_initialized;
    /**
     * Assigned only when m_initialized is true.
     */
    private ProgressBar m_progressBar;
    private Button m_openPDFViewer;
    /**
     * Contract whose news list the article belongs to; null when the extra is absent or empty, in
     * which case the general news list is used.
     */
    private ContractSpec m_conidEx;
    /**
     * Id of a ContractDetailsActivity2 subscription whose news list is borrowed; null when the
     * extra is absent.
     */
    private Integer m_parentContractDetailsId;

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public ContractSpec conidEx() {
        return m_conidEx;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_news_details;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        LayoutInflater inflater = getLayoutInflater();
        m_initialized = false;

        try {
            // Inflation failure is caught, as the log text ties it to the WebView, and leads to
            // the fallback layout below.
            m_contentView = inflater.inflate(R.layout.news_details_facelift, null);
            m_initialized = true;

        } catch (Exception e) {
            AppLog.logError("Unable to initialize webview", e);
            m_contentView = inflater.inflate(R.layout.no_webview, null);
            final Button installButton = (Button) m_contentView.findViewById(R.id.install_button);

            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String webViewPackageName = UiUtils.appMarketUrl("com.google.android.webview");

                    if (webViewPackageName != null) {
                        ClientManager.getInstance().setFlag(webViewPackageName, false);
                    } else {
                        AppLog.warn("Unable to open app market! " + webViewPackageName);
                    }
                }
            });
        }

        // Must come before the findViewById calls that follow, which search this content view.
        setContentView(m_contentView);

        m_backButton = getTwsToolbar().getNavigationView();
        m_titleTextView = (TextView) getTwsToolbar().getTitleView();
        m_nextButton = findViewById(R.id.next_news_Button);
        m_prevButton = findViewById(R.id.prev_news_Button);

        // Both arrows start hidden; whatever shows them later has to change their visibility.
        m_nextButton.setVisibility(View.GONE);
        UiUtils.setupAccessibility(m_nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");
        m_prevButton.setVisibility(View.GONE);
        UiUtils.setupAccessibility(m_prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
        if (m_initialized) {
            m_progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        }
        m_openPDFViewer = ((Button) findViewById(R.id.open_pdf_viewer));

        final Bundle extras = getIntent().getExtras();
        m_newsId = extras.getString("atws.act.order.orderId");
        String conidExStr = extras.getString("atws.activity.conidExchange");
        m_conidEx = !AppLog.isNullOrEmpty(conidExStr) ? new ContractSpec(conidExStr) : null;
        // Checked with get first, so an absent id stays null rather than becoming getInt's default
        // of 0.
        m_parentContractDetailsId = extras.get("atws.intent.counter.delegate") != null ? extras.getInt("atws.intent.counter.delegate") : null;

        // Reuses a subscription already registered under this article's key, so a recreated screen
        // keeps its loaded details; a new one is made only when none is found.
        m_subscription = (NewsDetailsLogic) locateSubscription();

        if (m_subscription == null) {
            m_subscription = new NewsDetailsLogic(m_newsId, createSubscriptionKey());
        }

        // Built last, so the views, ids and subscription it can request through the NewsView
        // accessors are already set.
        m_viewLogic = new NewsDetailsView(this, getIntent(), m_initialized);
    }

    @Override
    public SubscriptionKey createSubscriptionKey() {
        // Gives each article its own key, for example id N1 gives
        // "atws.activity.news.NewsDetailsActivity_N1"; an empty id falls back to the base key.
        if (AppLog.isNotEmpty(m_newsId)) {
            return new SubscriptionKey(getClass().getName() + "_" + m_newsId);
        } else {
            return super.createSubscriptionKey();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        m_viewLogic.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The view logic gets first chance at every dialog id, and null means it is not one of its
        // own.
        final Dialog d;
        if ((d = m_viewLogic.onCreateDialog(id)) == null) {
            return super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The view logic and super prepare the dialog before the enable flags below are applied.
        m_viewLogic.onPrepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);

        // 82 is the page configuration dialog
        if (id == 82) {
            if (dialog instanceof ConfigDialog) {
                NewsDetailsCollector.NewsDetailsProxy proxy = m_subscription.getDetails();
                ConfigDialog cfg = (ConfigDialog) dialog;
                final List relatedTickers = m_viewLogic.getRelatedTickers();
                List<Pair<String, Boolean>> list = new ArrayList<Pair<String, Boolean>>();
                // Copy URL needs loaded details with markup content, Open in browser needs only
                // loaded details, and Related tickers needs a non-empty ticker list; Copy text is
                // not in this list.
                list.add(new Pair<String, Boolean>(AppResources.getString(R.string.COPY_URL), proxy != null && proxy.isMarkupContent()));
                list.add(new Pair<String, Boolean>(AppResources.getString(R.string.OPEN_IN_BROWSER), proxy != null));
                list.add(new Pair<String, Boolean>(AppResources.getString(R.string.RELATED_TICKERS), relatedTickers != null && relatedTickers.size() > 0));
                cfg.setItemsEnabled(list);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key combinations the view logic handles are consumed here and never reach the default
        // handling.
        boolean combinationHandled = m_viewLogic.onKeyDown(keyCode, event);
        if (combinationHandled) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        m_viewLogic.onDestroyView();
    }

    @Override
    public void hideProgressBar() {
        m_progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgressBar() {
        m_progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLoadingProgress(int p) {
        m_progressBar.setProgress(p);
    }

    @Override
    public View nextButton() {
        return m_nextButton;
    }

    @Override
    public View prevButton() {
        return m_prevButton;
    }

    @Override
    public View backButton() {
        return m_backButton;
    }

    @Override
    public void closePressed() {
        finish();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public void registerForContextMenu() {
        registerForContextMenu(m_titleTextView);
    }

    @Override
    public NewsModel subscription() {
        return m_subscription;
    }

    @Override
    public void openContractDetails(NewsTickerData data) {
        NewsDialogs.openContractDetails(data, conidEx(), this);
    }

    /**
     * A null or empty title is ignored and the previous text stays.
     */
    @Override
    public void title(String t) {
        if (AppLog.isNotEmpty(t)) {
            m_titleTextView.setText(t);
        }
    }

    @Override
    public RowList newsRows() {
        // Null when no news list can be found, so callers must handle a missing list.
        final NewsController controller = newsRowsTableModel();
        return controller == null ? null : controller.getRows();
    }

    @Override
    public NewsController newsRowsTableModel() {
        final NewsStorageProvider newsStorageProvider;
        if (m_conidEx != null) {
            final ContractDetailsSubscription2 contractDetailsSubscription = m_parentContractDetailsId == null ? null :
                    (ContractDetailsSubscription2) SubscriptionManager.getSubscription(new SubscriptionKey(ContractDetailsActivity2.class.getName(), m_parentContractDetailsId));
            if (contractDetailsSubscription != null && m_conidEx.equals(contractDetailsSubscription.getContractSpec())) {
                newsStorageProvider = contractDetailsSubscription.getNewsSubscription();
            } else {
                newsStorageProvider = null;
                if (contractDetailsSubscription == null) {
                    AppLog.info("NewsListSubscription can not be retrieved contract subscription missing");
                } else {
                    AppLog.warn("NewsListSubscription - Different conids! contractDetails:" + contractDetailsSubscription.getContractSpec() + " newsDetails:" + m_conidEx);
                }
            }
        } else {
            newsStorageProvider = getiNewsListSubscription();
        }

        // The warning is logged only in the general case; the contract case has already logged its
        // own reason.
        if (newsStorageProvider == null) {
            if (m_conidEx == null) {
                AppLog.warn("NewsListSubscription is not initialized.");
            }
            return null;
        }
        return newsStorageProvider.getTableModel();
    }

    /**
     * Tries three sources in order: a NewsStorageProvider registered under the key named in the
     * extras, then the global news list, then the news list of the combined subscription's
     * delegate. It returns null when none exists.
     */
    private NewsStorageProvider getiNewsListSubscription() {
        String subscriptionKeyString = getIntent().getExtras().getString("atws.subscription.key");

        if (AppLog.isNotEmpty(subscriptionKeyString)) {
            SubscriptionKey subscriptionKey = new SubscriptionKey(subscriptionKeyString);
            BaseSubscription subscription = SubscriptionManager.getSubscription(subscriptionKey);

            // A key naming a subscription of another type is skipped, and the global lists are
            // tried instead.
            if (subscription instanceof NewsStorageProvider) {
                return (NewsStorageProvider) subscription;
            }
        }

        final NewsListLogic newsSubscription = SubscriptionManager.getNews();

        if (newsSubscription != null) {
            return newsSubscription;
        }

        // fall back to the news list held by the delegate of the combined news subscription
        NewsSubscription combinedSubscription = SubscriptionManager.getNewsAndVideo();
        if (combinedSubscription != null) {
            NewsActivityBase delegate = combinedSubscription.getDelegate();
            if (delegate != null) {
                return delegate.getNewsList();
            }
        }
        return null;
    }

    @Override
    public View openInPDFViewerButton() {
        return m_openPDFViewer;
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> list = new ArrayList<PageConfigItem<? extends Object>>();
        final Runnable copyUrlRunnable = new Runnable() {
            @Override
            public void run() {
                m_viewLogic.copyUrl();
            }
        };
        PageConfigItem copyConfigItem = new PageConfigItem<Runnable>(AppResources.getString(R.string.COPY_URL), ItemType.ACTION, copyUrlRunnable, null, "CopyUrl");
        list.add(copyConfigItem);

        final Runnable openBrowserRunnable = new Runnable() {
            @Override
            public void run() {
                m_viewLogic.openInBrowser();
            }
        };
        PageConfigItem openBrowserConfigItem = new PageConfigItem<Runnable>(AppResources.getString(R.string.OPEN_IN_BROWSER), ItemType.ACTION, openBrowserRunnable, null, "OpenInBrowser");
        list.add(openBrowserConfigItem);

        // Copy text relies on the news view, so it is offered only when the news layout inflated.
        if (m_initialized) {
            final Runnable copyTextRunnable = new Runnable() {
                @Override
                public void run() {
                    m_viewLogic.copySelectedText();
                }
            };
            PageConfigItem copyTextConfigItem = new PageConfigItem<Runnable>(AppResources.getString(R.string.COPY_TEXT), ItemType.ACTION, copyTextRunnable, null, "CopyText");
            list.add(copyTextConfigItem);
        }

        Runnable relatedTickersRunnable = new Runnable() {
            @Override
            public void run() {
                // Opens the context menu of the title view, which registerForContextMenu
                // registers; onCreateContextMenu then lets the view logic fill it.
                openContextMenu(m_titleTextView);
            }
        };
        PageConfigItem relatedTickersConfigItem = new PageConfigItem<Runnable>(AppResources.getString(R.string.RELATED_TICKERS), ItemType.ACTION, relatedTickersRunnable, null, "RelatedTickers");
        list.add(relatedTickersConfigItem);

        return list;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return this;
    }

    NewsRecordListener viewLogic() {
        return m_viewLogic;
    }
}
