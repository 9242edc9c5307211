/*
 * Runs the news article detail screen. It wires the prev, next, back and PDF buttons, sets up the
 * WebView, and renders the NewsModel's details each time onDetailsLoaded is called. Rendering is
 * posted to the WebView and takes one of four paths: a content URL stored by the web client,
 * markup content loaded as a URL, PDF content behind a prompt or button, or plain text wrapped in
 * HTML with theme CSS. Prev and next find the current article in the NewsView's row list by
 * symbol, then change only the model symbol and the intent extras. Callback URLs route in-page
 * clicks back here, and the destroyed flag stops late callbacks after onDestroyView.
 */
package atws.shared.news;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;
import app.core.Predicate;
import app.news.NewsDetailsCollector.NewsDetailsProxy;
import app.news.NewsTickerData;
import app.news.NewsUtils;
import app.table.RowList;
import atws.shared.localization.AppResources;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.persistent.NewsFileManager;
import atws.shared.util.UiUtils;
import text.TextTemplates;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import static atws.shared.i18n.L10N.getString;
import static atws.shared.util.UiUtils.resolveThemeColor;
import static atws.shared.util.UiUtils.setVisibleOrGone;
import static app.core.AppLog.areEqual;
import static app.core.AppLog.nullToEmpty;

public class NewsDetailsView implements NewsRecordListener {
    /**
     * CSS chosen for the last render. It is empty for URL, markup and PDF content and for text
     * with its own styling, and bodyCss otherwise. updateBackground reads it to pick the
     * background colour.
     */
    protected String styleCss;
    /**
     * Set when a load starts from about:blank and after each render. The chrome client clears
     * WebView history at 100% progress, so back navigation does not return to a blank page or the
     * previous article.
     */
    private boolean historyPending;
    /**
     * Set by onDestroyView. onDetailsLoaded and its posted runnable check it so that no view is
     * touched after teardown.
     */
    private boolean destroyed;

    private static final String loadingText = getString(AppResources.StringIds.LOADING);
    private static final String relatedArticlesText = getString(AppResources.StringIds.RELATED_ARTICLES);

    /**
     * Keeps navigation inside this WebView. handleUrl consumes callback URLs; any other non-empty
     * URL is loaded here and stored as the model's content URL, so the next render reloads that
     * page.
     */
    private class NewsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (NewsDetailsView.this.handleUrl(url)) {
                return true;
            }
            view.loadUrl(url);
            Uri uri = AppLog.isNotEmpty(url) ? Uri.parse(url) : null;
            if (uri != null) {
                newsModel.setContentUrl(url);
            }
            // Returns true even after loadUrl, so the platform does not also handle the URL.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The onNewsContent callback URL is the base URL passed to loadDataWithBaseURL. When
            // it shows up here, handleContentUrl clears the content URL and re-renders the current
            // details instead of letting the page start.
            if (NewsDetailsView.this.handleContentUrl(url)) {
                return;
            }
            // Flagging a blank page makes the chrome client drop history once the next load
            // finishes.
            if ("about:blank".equalsIgnoreCase(url)) {
                historyPending = true;
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    private static enum NavigationDirection {
        PREVIOUS, NEXT
    }

    protected WebView getWebView() {return webView;}

    private final NewsWebViewClient webViewClient = new NewsWebViewClient();
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView wv, int newProgress) {
            NewsDetailsView.this.view.setLoadingProgress(newProgress);
            // At 100% the load is done. Flagged history is cleared, the progress bar hides, and
            // the height returns to WRAP_CONTENT, undoing the 1-pixel height set for markup loads
            // so the view fits the new page.
            if (newProgress == 100) {
                if (historyPending) {
                    webView.clearHistory();
                    historyPending = false;
                }
                view.hideProgressBar();

                ViewGroup.LayoutParams layoutParams = wv.getLayoutParams();
                if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    wv.setLayoutParams(layoutParams);
                }
            } else {
                // For partial progress the bar is shown only when details exist.
                if (newsModel.getDetails() != null) {
                    view.showProgressBar();
                }
            }
        }
    };

    private final int linkColor;
    private final int backgroundColor;
    private final String bodyCss;


    private LinearLayout tickerContainer;

    private TextView headlineView;
    private TextView providerView;

    private WebView webView;
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openArticle(NavigationDirection.NEXT);
        }
    };
    private final View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openArticle(NavigationDirection.PREVIOUS);
        }
    };
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NewsDetailsView.this.view.closePressed();
        }
    };

    private final View.OnClickListener pdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openInBrowser0();
        }
    };

    private AppFacade getUrlOpener() {return Providers.getAppFacade();}

    private final NewsView view;
    /**
     * Parked on the row controller when the article is not yet in the row list. When it runs and
     * the article is found, it clears the parked action and renders again, so the prev and next
     * buttons reflect the rows.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (findCurrentIndex() >= 0) {
                NewsController model = view.newsRowsTableModel();
                if (model != null) {
                    model.setPendingAction(null);
                }
                NewsDetailsView.this.onDetailsLoaded(newsModel.getDetails());
            }
        }
    };

    private NewsModel newsModel;
    private Intent intent;

    public NewsDetailsView(NewsView view, Intent intent, boolean inflateViews) {
        this.view = view;
        this.newsModel = this.view.subscription();
        // A copy, so the putExtra calls in openArticle do not change the caller's intent.
        this.intent = new Intent(intent);
        linkColor = resolveThemeColor(view.context(), AppResources.ColorIds.link_blue);
        backgroundColor = resolveThemeColor(view.context(), android.R.attr.windowBackground);
        // Theme CSS for plain-text articles, built from the theme's text, background and link
        // colours as hex values. applyStyle uses it only for content without styling of its own.
        bodyCss = " body { color: " + NewsUtils.toHexColor(resolveThemeColor(view.context(), AppResources.ColorIds.primary_text))
                + "; background-color: " + NewsUtils.toHexColor(backgroundColor) + "}"
                + "  a:link { color: " + NewsUtils.toHexColor(linkColor) + " } ";
        if (this.view.nextButton() != null) {
            this.view.nextButton().setOnClickListener(nextClickListener);
        }
        if (this.view.prevButton() != null) {
            this.view.prevButton().setOnClickListener(prevClickListener);
        }
        if (this.view.backButton() != null) {
            this.view.backButton().setOnClickListener(backClickListener);
        }
        if (this.view.openInPDFViewerButton() != null) {
            this.view.openInPDFViewerButton().setOnClickListener(pdfClickListener);
        }
        View contentView = this.view.contentView();
        this.view.registerForContextMenu();
        // With inflateViews false the view fields stay null. The webView null checks in resetView,
        // onDetailsLoaded, onKeyDown and onDestroyView then skip their view work.
        if (inflateViews) {
            headlineView = (TextView) contentView.findViewById(AppResources.ViewIds.news_headline);
            webView = (WebView) contentView.findViewById(AppResources.ViewIds.news_web_view);
            tickerContainer = (LinearLayout) contentView.findViewById(AppResources.ViewIds.ticker_text);
            providerView = (TextView) contentView.findViewById(AppResources.ViewIds.news_provider);
            final WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setLongClickable(true);
            webView.setWebChromeClient(chromeClient);
            configureZoom();
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
        }
        this.view.title(loadingText);
    }

    private void configureZoom() {
        final WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        try {
            // Looked up by reflection so pinch zoom stays on while the on-screen zoom buttons are
            // hidden. If the lookup or call fails, the error is only logged and the buttons stay
            // visible.
            Method method = settings.getClass().getMethod("setDisplayZoomControls", boolean.class);
            method.invoke(settings, false);
        } catch (Exception e) {
            AppLog.logError("Failed to hide Zoom controls via reflection to call 'setDisplayZoomControls'", e);
        }
    }

    public void copySelectedText() {
        // a left shift key press puts the web view into text selection mode
        try {
            KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            key.dispatch(webView);
            Toast.makeText(view.context(),
                    getString(AppResources.StringIds.PLEASE_SELECT_TEXT_NOW),
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(view.context(), getString(AppResources.StringIds.COPY_TEXT_FAILED), Toast.LENGTH_LONG).show();
            AppLog.logError("Copy Text failed", e);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only non-news tickers count. With none, a toast is shown instead of the tickers dialog
        // that onCreateDialog builds for id 66.
        List<NewsTickerData> list = getRelatedTickers();
        List<NewsTickerData> tickers = new ArrayList<NewsTickerData>();
        if (list != null) {
            for (NewsTickerData ticker : list) {
                if (!ticker.isNews()) {
                    tickers.add(ticker);
                }
            }
        }
        if (tickers.size() == 0) {
            Toast.makeText(view.context(), AppResources.StringIds.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
            return;
        }
        view.showDialog(66);
    }

    public void openInBrowser() {
        final NewsDetailsProxy details = newsModel.getDetails();
        if (details != null) {
            // For markup content the content text is a URL (onDetailsLoaded loads it with
            // loadUrl), so it goes to the app facade. Other content is saved and opened through
            // NewsFileManager.
            if (details.isMarkupContent()) {
                getUrlOpener().setFlag(details.getContentText(), false);
            } else {
                NewsFileManager.saveAndOpenNews(details, view.context());
            }
        }
    }

    public void copyUrl() {
        ClipboardManager clipboardManager = (ClipboardManager)view.getSystemService(Context.CLIPBOARD_SERVICE);
        final NewsDetailsProxy details = newsModel.getDetails();
        if (details != null) {
            // For markup content this is the article URL.
            clipboardManager.setText(details.getContentText());
            Toast.makeText(view.context(),
                    AppResources.StringIds.URL_COPIED_TO_CLIPBOARD,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when there is no adjacent row or the row is already selected. Otherwise it
     * resets the view, moves the model to the row's symbol, and updates the headline and source
     * extras that onDetailsLoaded falls back to. The new article appears when onDetailsLoaded is
     * next called.
     */
    private void openArticle(NavigationDirection direction) {
        final NewsRow row = findAdjacentRow(direction);
        if (row != null && !row.isSelected()) {
            resetView();
            newsModel.setSymbol(row.getSymbol());
            intent.putExtra("atws.news.headline", row.getBodyText());
            intent.putExtra("atws.news.source", row.getHeadline());
            intent.putExtra("atws.act.order.orderId", row.getSymbol());
        }
    }

    private NewsRow findAdjacentRow(NavigationDirection direction) {
        final int idx = findCurrentIndex();
        if (idx < 0) {
            return null;
        }
        // Example: current index 3 gives 4 for NEXT and 2 for PREVIOUS. A result outside
        // 0..size-1, or one that lands on a header row, gives null, and onDetailsLoaded then hides
        // that button.
        final int adjacent = direction == NavigationDirection.NEXT ? idx + 1 : idx - 1;
        final RowList rowList = view.newsRows();
        final NewsRow row = adjacent >= 0 && adjacent < rowList.size()
                ? (NewsRow) rowList.get(adjacent)
                : null;
        return row == null || !row.isHeader() ? row : null;
    }

    private int findCurrentIndex() {
        final String symbol = newsModel.getSymbol();
        final RowList newsRows = view.newsRows();
        // -1 for a missing or empty row list, otherwise the index of the first row whose symbol
        // matches the model symbol ignoring case. Callers treat any negative result as not found.
        return newsRows == null || newsRows.size() == 0
                ? -1
                : newsRows.indexOf(new Predicate() {
                    @Override
                    public boolean test(Object obj) {
                        NewsRow row = (NewsRow) obj;
                        return row.getSymbol().equalsIgnoreCase(symbol);
                    }
                });
    }

    private void resetView() {
        if(webView != null) {
            webView.stopLoading();
            // Loading an empty URL and clearing history blanks the previous article before the
            // next one arrives.
            webView.loadUrl("");
            webView.clearHistory();
            webView.destroyDrawingCache();
            providerView.setVisibility(View.GONE);
            // The container's first two children stay, so it must hold at least two. Only the rows
            // added by addTickerRows are removed, and tickersAdded is reset so the next article
            // adds its own.
            tickerContainer.removeViews(2, tickerContainer.getChildCount() - 2);
            tickersAdded = false;
            view.hideProgressBar();
            headlineView.setVisibility(View.GONE);
        }
        view.title(loadingText);
        // The PDF dialog's close action sets this back to false.
        newsModel.setPendingLoad(true);
        setVisibleOrGone(view.openInPDFViewerButton(), false);
    }

    @Override
    public void onDetailsLoaded(final NewsDetailsProxy details) {
        final String pendingContent = details != null ? details.getContentText() : null;

        // Nothing is rendered without content text or after onDestroyView.
        if (AppLog.isEmpty(pendingContent) || destroyed) {
            return;
        }

        if (Control.isLoggingEnabled()) {
            AppLog.logWithFlag(details.toString(), true);
        }

        // If the current article is not in the row list yet, refreshRunnable is handed to the
        // controller so the render can run again later.
        if (findCurrentIndex() < 0) {
            NewsController model = view.newsRowsTableModel();
            if (model != null) {
                model.setPendingAction(refreshRunnable);
            }
        }
        // The title falls back to the source extra when the details have no provider.
        String providerText = details.getProvider();
        if (AppLog.isEmpty(providerText)) {
            final Bundle extras = intent.getExtras();
            providerText = extras != null ? extras.getString("atws.news.source") : null;
        }
        view.title(providerText);

        if (webView != null) {
            // Posted to the WebView's queue, so destroyed must be checked again when the runnable
            // runs.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        if (Control.isLoggingEnabled()) {
                            AppLog.logWithFlag("onNewsDataRecord ignored since GUI is already destroyed.", true);
                        }
                        return;
                    }
                    String headlineText = details.getHeadline();
                    if (AppLog.isEmpty(headlineText)) {
                        final Bundle extras = intent.getExtras();
                        headlineText = extras != null ? extras.getString("atws.news.headline") : null;
                    }

                    if (AppLog.isNotEmpty(headlineText)) {
                        headlineView.setText(UiUtils.fromHtmlText(headlineText));
                    }
                    headlineView.setVisibility(AppLog.isNotEmpty(headlineText) ? View.VISIBLE : View.GONE);

                    View nextButton = view.nextButton();
                    if (nextButton != null) {
                        NewsRow nextRow = findAdjacentRow(NavigationDirection.NEXT);
                        nextButton.setVisibility(nextRow != null ? View.VISIBLE : View.GONE);
                    }

                    View prevButton = view.prevButton();
                    if (prevButton != null) {
                        NewsRow nextRow = findAdjacentRow(NavigationDirection.PREVIOUS);
                        prevButton.setVisibility(nextRow != null ? View.VISIBLE : View.GONE);
                    }

                    String providerText = details.getProvider();
                    if (AppLog.isNotEmpty(providerText)) {
                        providerView.setText(TextTemplates.format(getString(AppResources.StringIds.NEWS_BY), providerText));
                    }
                    providerView.setVisibility(AppLog.isNotEmpty(providerText) ? View.VISIBLE : View.GONE);

                    String url = newsModel.getContentUrl();
                    setVisibleOrGone(webView, true);
                    // A stored content URL wins over the content type. Markup loads as a URL at 1
                    // pixel high until the chrome client restores WRAP_CONTENT. PDF hides the
                    // WebView and either prompts with dialog 65 or shows the open-in-PDF button.
                    // Anything else is wrapped as HTML with the CSS that applyStyle picks.
                    if (AppLog.isNotEmpty(url)) {
                        styleCss = "";
                        webView.loadUrl(url);
                    } else if (details.isMarkupContent()) {
                        styleCss = "";
                        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                        layoutParams.height = 1;
                        webView.setLayoutParams(layoutParams);
                        webView.loadUrl(pendingContent);
                    } else if (details.isPdfContent()) {
                        styleCss = "";
                        setVisibleOrGone(webView, false);
                        // The prompt appears only when the model asks for it and dialog 65 is not
                        // suppressed; otherwise the user opens the PDF with the button.
                        if (newsModel.isPdfPrompted() && !AbstractSuppressibleDialog.isSuppressed(65)) {
                            view.showDialog(65);
                            webView.loadUrl("");
                        } else {
                            setVisibleOrGone(view.openInPDFViewerButton(), true);
                        }
                    } else {
                        String css = applyStyle(pendingContent);
                        String content = NewsUtils.wrapHtml(pendingContent, css);
                        // Uses the onNewsContent callback URL as base URL, the same prefix that
                        // handleContentUrl recognises.
                        webView.loadDataWithBaseURL(null,
                                content,
                                "text/html",
                                "UTF-8",
                                "http://news/mobileNewsDetailsURLCallBack#onNewsContent");
                    }
                    addTickerRows();
                    updateBackground();
                    historyPending = true;
                }
            });
        }
    }

    /**
     * Stops the ticker rows being added twice when the same article renders again. resetView
     * clears it.
     */
    private boolean tickersAdded = false;

    private void addTickerRows() {
        tickerContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = view.activity().getLayoutInflater();
        final List<NewsTickerData> list = getRelatedTickers();
        if (list != null && list.size() > 0) {
            if (!tickersAdded) {
                for (final NewsTickerData ticker : list) {
                    try {
                        if (!ticker.isNews()) {
                            LinearLayout layout = (LinearLayout) inflater.inflate(AppResources.LayoutIds.news_ticker_row, null);
                            TextView symbolText = (TextView) layout.findViewById(AppResources.ViewIds.symbol_exch_text);
                            TextView companyNameText = (TextView) layout.findViewById(AppResources.ViewIds.company_name_text);

                            // Only the text before the first space gets the link colour; with no
                            // space the whole string does. Example: "ABC NYSE" colours indices 0
                            // to 3.
                            int firstSpace = ticker.getUnderlying().indexOf(" ");
                            Spannable symbolExchange = new SpannableString(ticker.getUnderlying());
                            symbolExchange.setSpan(new ForegroundColorSpan(linkColor),
                                    0,
                                    firstSpace > -1 ? firstSpace : ticker.getUnderlying().length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            symbolText.setText(symbolExchange);

                            companyNameText.setText(ticker.getCompanyName());

                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    view.openContractDetails(ticker);
                                }
                            });
                            tickerContainer.addView(layout);
                        }
                    } catch (ClassCastException e) {
                        AppLog.info("This should be a ticker, but it isn't");
                    }
                }
                tickersAdded = true;
            }
        } else {
            tickerContainer.setVisibility(View.GONE);
        }
    }

    protected String applyStyle(final String newsText) {
        // Content with a style tag, a styled table, a color attribute or a style attribute keeps
        // its own styling. No theme CSS is added, and updateBackground then uses white.
        if (newsText.indexOf("<style") >= 0 || newsText.indexOf("<TABLE style") >= 0 || newsText.indexOf(" color=") >= 0 || newsText.indexOf(" style=") >= 0) {
            styleCss = "";
        } else {
            styleCss = bodyCss;
        }
        return styleCss;
    }

    protected void updateBackground() {
        // White when styleCss is empty, and the theme background when bodyCss was applied.
        getWebView().setBackgroundColor(AppLog.isEmpty(styleCss) ? Color.WHITE : backgroundColor);
    }

    /**
     * Builds the dialogs for ids 64, 65 and 66. Id 64 is built only for markup details; any other
     * case returns null.
     */
    public Dialog onCreateDialog(int id) {
        final NewsDetailsProxy details = newsModel.getDetails();

        if (id == 64 && details != null && details.isMarkupContent()) {
            final String[] relatedArticlesDialogItems = {
                    getString(AppResources.StringIds.COPY_URL),
                    getString(AppResources.StringIds.OPEN_IN_BROWSER),
            };

            return UiUtils.createAlertBuilder(view.context())
                    .setItems(relatedArticlesDialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 copies the content URL and item 1 passes it to the app
                            // facade, matching the order of the items array.
                            if (which == 0) {
                                ClipboardManager clipboardManager = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setText(details.getContentText());
                            } else if (which == 1) {
                                getUrlOpener().setFlag(details.getContentText(), false);
                            }
                        }
                    }).create();
        } else if (id == 65) {
            Runnable handleRunnable = new Runnable() {
                @Override
                public void run() {
                    openInBrowser0();
                }
            };

            // Shared by both remaining PDF dialog callbacks. It shows the PDF button if the
            // current details are still PDF and clears the pending load.
            Runnable closeAction = new Runnable() {
                @Override
                public void run() {
                    NewsDetailsProxy current = newsModel.getDetails();
                    setVisibleOrGone(view.openInPDFViewerButton(), current != null && current.isPdfContent());
                    newsModel.setPendingLoad(false);
                }
            };

            return NewsDialogs.createPdfDialog(view.activity(), handleRunnable, closeAction, closeAction);
        } else if (id == 66) {
            return NewsDialogs.createTickersDialog(getRelatedTickers(), view.conidEx(), view.context());
        }
        return null;
    }

    private void openInBrowser0() {
        // Runs only when logged in; otherwise the click does nothing.
        if (Control.getInstance().isLoggedIn()) {
            newsModel.setPendingLoad(true);
            NewsFileManager.saveAndOpenNews(newsModel.getDetails(), view.context());
        }
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == 66) {
            // The adapter is rebuilt on each showing, so the list matches the current article's
            // tickers.
            ListAdapter adapter = NewsDialogs.createTickersAdapter(getRelatedTickers(), view.context());
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.getListView().setAdapter(adapter);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Since history is cleared after each render,
        // this stays within the current article. Returns false so the caller handles back when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                webView.postInvalidate();
                return true;
            }
        }
        return false;
    }

    public List<NewsTickerData> getRelatedTickers() {
        NewsDetailsProxy details = newsModel.getDetails();
        // A new list, so callers can filter it without touching the details' list. Null when there
        // are no details.
        return details != null ? new ArrayList<NewsTickerData>(details.getTickers()) : null;
    }

    /**
     * Follows the chain ids in the details, not the row list. An empty or missing chain id leaves
     * the symbol unchanged.
     */
    public void openNextArticle() {
        final NewsDetailsProxy details = newsModel.getDetails();
        String symbol = details != null ? details.getNextChainId() : null;

        if (AppLog.isNotEmpty(symbol)) {
            newsModel.setSymbol(symbol);
        }
    }

    public void openPreviousArticle() {
        final NewsDetailsProxy details = newsModel.getDetails();
        String symbol = details != null ? details.getPrevChainId() : null;

        if (AppLog.isNotEmpty(symbol)) {
            newsModel.setSymbol(symbol);
        }
    }

    public boolean handleUrl(String url) {
        if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onNextClicked")) {
            openNextArticle();
            return true;
        }

        if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onPreviousClicked")) {
            openPreviousArticle();
            return true;
        }

        if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onTickerClicked")) {
            // The callback has the form prefix|conid|exchange, split on '|'. For example,
            // "...#onTickerClicked|123|NYSE" gives conid 123 and exchange NYSE.
            StringTokenizer st = new StringTokenizer(url, "|");
            st.nextToken();
            String conid = st.nextToken();
            String exchange = st.nextToken();
            for (NewsTickerData ticker : getRelatedTickers()) {
                // A null ticker exchange is compared as an empty string.
                if (areEqual(ticker.getConId(), conid) && areEqual(nullToEmpty(ticker.getExchange()), exchange)) {
                    view.openContractDetails(ticker);
                    return true;
                }
            }
            AppLog.logAlert("Failed to locate clicked ticker conid:" + conid + " exchange:" + exchange);
            // Returns true even when no ticker matches, so the callback URL is never loaded as a
            // page.
            return true;
        }

        if (handleContentUrl(url)) {
            return true;
        }

        // mailto links go to the app facade. A failure only logs and shows a toast, and the link
        // is consumed either way.
        if (url.startsWith("mailto:")) {
            try {
                getUrlOpener().setFlag(url, false);
            } catch (Exception ex) {
                AppLog.logError("Can't open email application.", ex);
                Toast.makeText(view.context(),
                        getString(AppResources.StringIds.NO_APPLICATION_AVAILABLE_TO_SEND_EMAIL),
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Any other URL is left to the web client, which loads it in place.
        return false;
    }

    public boolean handleContentUrl(String url) {
        // nullToEmpty lets this accept a null URL from onPageStarted.
        if (nullToEmpty(url).startsWith("http://news/mobileNewsDetailsURLCallBack#onNewsContent")) {
            newsModel.setContentUrl(null);
            onDetailsLoaded(newsModel.getDetails());
            return true;
        }
        return false;
    }

    public void onDestroyView() {
        // Set first, so a render already posted to the WebView returns without touching the
        // destroyed views.
        destroyed = true;
        if (webView != null) {
            final WebSettings settings = this.webView.getSettings();
            settings.setSupportZoom(false);
            settings.setJavaScriptEnabled(false);
            settings.setBuiltInZoomControls(false);
            webView.stopLoading();
            webView.clearAnimation();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.clearHistory();
            webView.destroyDrawingCache();
            webView.destroy();
            webView.removeAllViews();
            ((ViewGroup)webView.getParent()).removeView(webView);
        }
    }
}
