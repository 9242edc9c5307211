/*
 * Shows the detail screen for one contract. It reads the selected contract from the launching
 * intent, builds a ContractRecord, and lays out a price panel, an optional inline chart, a trade
 * buttons panel with a floating button, and a user-ordered list of collapsible sections. Record
 * updates arrive through a RecordDispatcher held by the subscription. Each update is posted to the
 * UI thread and fans out to the caption, price panel, chart, buttons and sections. Sections sit in
 * two insertion-ordered maps keyed by section id; they are rebuilt when the stored order changes,
 * their expanded state is saved on pause and restored on resume, and the subscription must exist
 * before they are built because several subscribe through it while being created.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.control.ContractRecord;
import app.control.Control;
import app.control.MessageType;
import app.control.MktDataAvailability;
import app.control.SessionManager;
import app.core.AppLog;
import app.core.PrefixedLogger;
import data.quote.Quote;
import app.table.OrderRow;
import fields.FieldIds;
import fields.FieldSet;
import app.fix.ItemAttributes;
import app.fix.OptionSet;
import app.fix.SnapshotParser;
import app.order.ContractSummary;
import app.prompt.ContractDetails;
import app.prompt.ContractInfo;
import app.prompt.ContractSpec;
import app.prompt.SecType;
import web.request.TabRequest;
import atws.activity.base.AddToWatchlistDialog;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.calendar.CalendarEventHelper;
import atws.activity.calendar.CalendarExporter;
import atws.activity.calendar.CalendarSection;
import atws.activity.closeallpositions.CloseComboSideListener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsDialog;
import atws.activity.contractdetails.PricePanelView;
import atws.activity.contractdetails.WheelAdBanner;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.funds.FundDescriptionPage;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.performance.PerformanceDetailsPanel;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.tipranks.TipRanksActivity;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.restapiwebapp.RestWebAppSection;
import atws.activity.webdrv.section.WebViewWrapperProvider;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityState;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.options.OptionsButtons;
import atws.shared.activity.options.OptionsButtonsListener;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartDataModel;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartLineClickHandler;
import atws.shared.chart.ChartPeriodHelper;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.XScroll;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsListLogic;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recent.visited.RecentVisitedDatabase;
import atws.shared.recent.visited.RecentVisitedItem;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.FabExpandController;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableHolder;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity for one contract that also acts as the section context, event listener, chart host,
 * page config host and record listener. Most of these interfaces are served by the same fields:
 * m_record, m_subscription and the two section maps.
 */
public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractDetailsSubscription2> implements CalendarExporter, CloseComboSideListener,
        ContractDetailsEventListener, ContractDetailsContext, WebViewWrapperProvider, ChartSubscription.ChartHostActivity, PageConfigHost, OptionsButtonsListener, RecordListener {

    /**
     * Every debug, warning and error line from this class carries this prefix.
     */
    private static final PrefixedLogger LOG = new PrefixedLogger("ContractDetailsActivity2: ");
    /**
     * Base set of record fields requested for this screen. createRecordListener starts a new
     * FieldSet from it and then adds optional fields, depending on permissions and user settings.
     */
    private static final FieldSet FLAGS = new FieldSet(FieldIds.SYMBOL, FieldIds.BID, FieldIds.ASK, FieldIds.LAST,
            FieldIds.BID_SIZE, FieldIds.ASK_SIZE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT, FieldIds.HIGH, FieldIds.LOW,
            FieldIds.CLOSE, FieldIds.OPEN, FieldIds.VOLUME, FieldIds.EXCHANGE, FieldIds.CONTRACT_DESCRIPTION,
            FieldIds.SEC_TYPE, FieldIds.CONID_EXCHANGE, FieldIds.MKT_DATA_AVAILABILITY, FieldIds.POSITION,
            FieldIds.AVG_PRICE, FieldIds.MARKET_VALUE, FieldIds.UNREALIZED_PNL, FieldIds.REALIZED_PNL,
            FieldIds.DAILY_PNL, FieldIds.LISTING_EXCHANGE, FieldIds.TRADING_RESTRICTIONS, FieldIds.RESTRICTION_TAGS,
            FieldIds.CLOSE_POSITION_ALLOWED, FieldIds.SECTION_LIST);
    /**
     * Partition-level option codes passed with the fields to the RecordDispatcher.
     * createRecordListener appends one more code at runtime when the client is logged in.
     */
    private static final String[] PARTITION_FLAGS = new String[] {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};
    private ViewGroup m_contentView;
    private ContractDetailsActivity2.ButtonsPanel m_buttonsPanel;
    private AccountChoicerHolder m_accountChooserAdapter;
    private TextView m_title;
    private XScroll m_xScroll;
    private ChartContainer m_chartAdapter;
    private chart.CapabilityMap m_chartCapabilities;
    private WheelAdBanner m_orderWheelAd;
    private PricePanelView m_pricePanel;
    private TwsCollapsingLayout m_pricePanelView;
    /**
     * Larger-charts setting in effect when the chart was last sized. onResumeGuarded compares it
     * with the current setting and resizes only when the two differ.
     */
    private boolean m_lastLargerChartSetting;

    /**
     * Set by GlobalLayoutHandler after the first layout pass. Until then the content view has no
     * measured size, so onResumeGuarded does not try to resize the chart.
     */
    private boolean m_globalLayoutListenerCalled;

    private FabExpandController m_fabAnimation;

    /**
     * Nested container created only when the POSITION section is built; it holds one
     * PositionSection per partition. While it is null, updatePartitionAllocations returns at once.
     */
    private ViewGroup m_partitionSectionsContainer;

    /**
     * Dispatcher that delivers record updates to this activity. It is taken from the subscription
     * when one already exists there, so a recreated activity keeps using the same dispatcher.
     */
    private RecordDispatcher m_recordListener;
    /**
     * One reusable task posted by updateFromRecord. Record callbacks can arrive off the UI thread,
     * and this keeps all view work on the UI thread.
     */
    private Runnable m_mdUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateFromRecordUi();
        }
    };

    /**
     * Blocks repeated taps in onNextPrevContract. It is set before the replacement screen starts
     * and is not cleared, because this activity finishes right after.
     */
    private boolean m_nextPrevClicked;

    private TextView m_watermarkTxt;
    private FloatingActionButton m_floatingButton;
    /**
     * Remembers whether scroll bit 2L was set when a section began expanding or collapsing, so
     * that onStateChangeFinished can set it again afterwards.
     */
    private boolean m_programScrollDisabled;
    /**
     * Section order and checked flags used by the last initSections run. onResumeGuarded compares
     * the stored list against it to decide whether the sections must be rebuilt.
     */
    private Map<CdSectionWrapperId, Boolean> m_lastOrderedSectionList;
    /**
     * Sections keyed by section id, in the order they were added, which follows the stored section
     * order. getSection looks here first and then falls back to m_partitionSections.
     */
    private final Map<String, ContractDetailsSection> m_sections = new LinkedHashMap<>();
    private final Map<String, PositionSection> m_partitionSections = new LinkedHashMap<>();

    /**
     * Partition id from the intent. The matching PositionSection is expanded on the first binding,
     * and the field is then set to null so this happens only once.
     */
    private String m_initiallyExpandedPartitionId;
    private ViewGroup m_sectionsContainer;
    private ContractInfo m_contractInfo;
    private IBotSection m_askIbotSection;
    private ContractSelectedParcelable m_data;
    private OptionsButtons m_extraLogic;
    private SecType m_secType;
    private boolean m_launchedFromContractDetails;
    private int m_lastPricePanelHeight;
    private ContractRecord m_record;
    private RelatedPositionsSection m_relatedPositionsSection;
    private ContractDetailsSubscription2 m_subscription;

    /**
     * Last computed canTrade value, null until the record reports restriction data.
     * updateFromRecordUi rebuilds the trade buttons only on that first report, or later when the
     * value flips.
     */
    private Boolean m_prevCanTrade = null;

    public static ClientManager client() {
        return ClientManager.initAlertService();
    }

    public static Control control() {
        return Control.getInstance();
    }

    /**
     * The chart is built inline only for non-combo contracts, and only on large screens or in
     * portrait. Otherwise the chart holder is hidden and the panel's chart button opens the
     * full-screen chart.
     */
    private boolean showIntegratedChart() {
        return !(isComboLoaded()) && (UiUtils.isLargeScreen(this) || inPortraitNow());
    }

    private boolean isComboLoaded() {
        return m_secType.isBag();
    }

    /**
     * Trading needs a user who is not free and a security type allowed for this record. The
     * buttons panel, the wheel and exercise buttons, and the enabled state of the config dialog
     * actions all depend on this result.
     */
    private boolean canTrade() {
        return !isFreeUser() && m_secType.isAllowedFor(m_record);
    }

    /**
     * Free-user status is read from the client manager's isVisible flag. While that flag is true,
     * canTrade returns false.
     */
    private static boolean isFreeUser() {
        return client().isVisible();
    }

    /**
     * News needs the permission, and is refused for bond-like types and combos. initSections
     * passes the result to the news section as its supported flag.
     */
    public boolean canShowNews() {
        return control().stopAuth().newsAllowed() && !m_secType.isBondLike() && !(isComboLoaded());
    }

    boolean showButtonsPanel() {
        return canTrade();
    }

    private int getDeviceWidth() {
        return UiUtils.getScreenWidth(this);
    }

    /**
     * Research needs the permission and the lowest bit of the record's data flags. The research
     * and reports sections switch between supported and unsupported on this result, here and in
     * refreshSectionsVisibility.
     */
    boolean supportResearch() {
        return control().stopAuth().researchAllowed() && (m_record.getDataFlags() & 1) > 0;
    }

    /**
     * Static so it can be checked for any record. Partitions are shown only for stocks whose chart
     * model has not failed, and only when the feature is permitted.
     */
    public static boolean supportPartitionedPortfolio(ContractRecord record) {
        return Control.getInstance().stopAuth().partitionedPortfolioAllowed() && !record.getChartModel().isFailed()
                && SecType.forCode(record.secType()) == SecType.STOCK;
    }

    /**
     * The calendar section and its symbol updates apply only to stocks, and only when the calendar
     * permission is granted.
     */
    private boolean calendarSectionAllowed() {
        return m_secType == SecType.STOCK && control().stopAuth().calendarAllowed();
    }

    /**
     * Passes the flag straight to the subscription's wasSubscribed state. createOrder sets it to
     * true before starting the order screen and back to false when that launch fails.
     */
    @Override
    protected void childNavigation(boolean disable) {
        getSubscription().setWasSubscribed(disable);
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inlineSearch();
            }
        };
    }

    /**
     * Reads the intent, builds the record and security type, creates the subscription, then
     * inflates and wires the layout. Sections are built last, because building them needs the
     * subscription, m_sectionsContainer and m_xScroll, which are all assigned earlier in this
     * method.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated, so the shown counter is
        // raised only on a first creation.
        if (savedInstanceState == null) {
            // let's count only creation not onconfigurationchange, container recreation, etc.
            int cnt = ApplicationSettings.instance.getContractDetailsShownCounter();
            ApplicationSettings.instance.setContractDetailsShownCounter(cnt + 1);
        }

        LOG.logDebug("onCreateGuarded()");
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // True when the activity class currently registered with Providers is this class. The
        // value is exposed through launchedFromContractDetails.
        m_launchedFromContractDetails = AppLog.areEqual(Providers.getActivityClass(), ContractDetailsActivity2.class);
        m_data = ContractSelectedParcelable.fromIntent(intent);
        m_contractInfo = m_data.getQuoteItem();
        AppLog.logWithFlag("Contract details open for: " + m_contractInfo.toString(), true);
        m_record = m_data.createContractRequest();
        // A record without details gets a minimal ContractDetails built from the selected item's
        // symbol, exchange and security type. Later reads of contractDetails(), such as in
        // initSections and openAlternativeOrderScreen, then find an object.
        if (m_record.contractDetails() == null) {
            m_record.setContractDetails(new ContractDetails(null, m_contractInfo.symbol(), null, m_contractInfo.exchange(),
                    m_contractInfo.secType(), null));
        }

        // The record's security type is used when it is non-empty; otherwise the selected item's
        // type is used. The result may be UNKNOWN, and updateFromRecordUi resolves it again once
        // the record carries a type.
        m_secType = SecType.forCode(AppLog.isNotEmpty(m_record.secType()) ? m_record.secType() : m_contractInfo.secType());
        // Chart periods passed by the caller replace the record's available periods only when the
        // extra is non-empty.
        String availableChartPeriods = extras.getString("atws.contractdetails.availableChartPeriods");
        if (AppLog.isNotEmpty(availableChartPeriods)) {
            m_record.setAvailableChartPeriods(availableChartPeriods);
        }
        m_initiallyExpandedPartitionId = extras.getString("atws.pportfolio.partition.id");
        // creates the subscription before the sections are built
        getSubscription();
        // The layout is inflated only after the subscription exists, so sections created later can
        // subscribe through m_subscription.
        m_contentView = inflate(R.layout.contract_details_2);
        setContentView(m_contentView);

        if (isAndroid7OrOlder()) {
            findViewById(R.id.appBarLayout).setStateListAnimator(null);
        }

        m_title = (TextView) getTwsToolbar().getTitleView().findViewById(R.id.title);
        m_extraLogic = new OptionsButtons(m_contentView, this);
        PersistentStore storage = UserPersistentStorage.getStore();
        // The wheel ad is created only when the store exists, the setting is on and the layout
        // contains the ad row. Its first callback opens the wheel order screen. Its second drops
        // the banner reference and hides the extra panel, so later show and dismiss calls skip it.
        if (storage != null && storage.isOrderWheelAdEnabled()) {
            View wheelView = m_contentView.findViewById(R.id.wheel_ad_row);
            if (wheelView != null) {
                m_orderWheelAd = new WheelAdBanner(
                        wheelView, new Runnable() {
                    @Override
                    public void run() {
                        openWheelOrder();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        m_orderWheelAd = null;
                        m_extraLogic.hideExtraPanel();
                    }
                });
            }
        }
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Sets a first caption from the selected item. updateFromRecordUi replaces it once the
        // record brings its own symbol and description.
        updateCaptionIfNeeded(getDescription(m_contractInfo));

        Parcelable[] quoteList = extras.getParcelableArray("atws.quotes.contracts");
        // Passes -1 when the intent has no quote list. That hides the previous and next buttons,
        // just as a list of one item does.
        initContractsNavigation(quoteList != null ? quoteList.length : -1);

        // fillInBody must run before initSections, because it assigns m_xScroll, whose scroll bit
        // 2L initSections toggles.
        fillInBody();
        m_sectionsContainer = (ViewGroup) findViewById(R.id.sections_container);

        ViewGroup chartLayout = (ViewGroup) m_contentView.findViewById(R.id.chart_holder);
        // Only an inline chart gets a ChartContainer. When no chart is built, m_chartAdapter stays
        // null, and updateChartSize and the chart refresh paths skip their work.
        if (showIntegratedChart()) {
            m_chartAdapter = createChart(chartLayout, false);
        } else {
            chartLayout.setVisibility(View.GONE);
        }
        String userName = control().getLoginName();

        m_watermarkTxt = (TextView) findViewById(R.id.watermark_text);
        // The watermark shows the login name in upper case, and is hidden when there is no name.
        if (AppLog.isNotEmpty(userName)) {
            String upperName = userName.toUpperCase();
            m_watermarkTxt.setText(upperName);
        } else {
            m_watermarkTxt.setVisibility(View.GONE);
        }

        m_pricePanelView = (TwsCollapsingLayout) findViewById(R.id.pricePanel);
        // The price panel starts from the selected item. bindRecord later fills it with live
        // record data on each update.
        m_pricePanel = new PricePanelView(this, m_pricePanelView, m_data.getQuoteItem(), false);
        m_pricePanel.setSnapshotClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The snapshot dialog gets the record's conid-exchange and its getGamma value.
                SnapshotDialog.show(ContractDetailsActivity2.this, m_record.conidExchange(), m_record.getGamma());
            }
        });
        m_pricePanel.setBondReportClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.openLinkOrSymbol(ContractDetailsActivity2.this, m_record.getSector());
            }
        });

        View exchangeView = m_pricePanelView.findViewById(R.id.source);
        // update chart height when the price panel's size changes
        exchangeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A chart resize is triggered only by a real change in the source view's height;
                // repeated layout passes with the same height are ignored. Example: height 0 then
                // 48 resizes once, and a later 48 does nothing.
                int newHeight = exchangeView.getHeight();
                if (newHeight != m_lastPricePanelHeight) {
                    updateChartSize();
                    m_lastPricePanelHeight = newHeight;
                }
            }
        });

        m_extraLogic.setupAddToWatchlist();
        // Must come after getSubscription, because it reads the subscription's dispatcher and may
        // install a new one.
        initRecordListener();

        // Chart sizing and the first record-driven refresh wait for the first global layout, when
        // the content view finally has a width and height.
        m_contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler());

        if (control().stopAuth().optionExerciseAllowed()) {
            showOptionExerciseButton(m_record.isEligible());
        }
        // Only stock contracts are recorded as recently visited: the conid is stored with the
        // current time, the table is trimmed to its limit, and the database is closed again.
        if (m_secType == SecType.STOCK) {
            RecentVisitedDatabase db = new RecentVisitedDatabase(getApplicationContext());
            db.upsert(new RecentVisitedItem(Integer.toString(m_record.contractSpec().getConid()), System.currentTimeMillis()));
            db.trimToLimit();
            db.close();
        }
        // Built last, after the scroll view, the containers and the record listener are all set
        // up.
        initSections(m_contractInfo);
    }

    /**
     * Resizes the chart if the larger-charts setting changed while the screen was away, and
     * rebuilds the sections when the stored section list differs from the one last built. It then
     * restores expanded state and record data, and clears the chart trader's order lines.
     */
    @Override
    protected void onResumeGuarded() {
        LOG.logDebug("onResumeGuarded()");
        // Skipped before the first layout pass, when the content view still has no size.
        if (m_globalLayoutListenerCalled && m_lastLargerChartSetting != ApplicationSettings.instance.isLargerCharts()) {
            updateChartSize();
        }
        Map<CdSectionWrapperId, Boolean> sectionsList = getOrderedSectionIdsListFromStorage();
        List<CdSectionWrapperId> storedKeys = new ArrayList<>(sectionsList.keySet());
        boolean orderChanged;
        // With no recorded list, the sections are rebuilt anyway, and orderChanged stays false, so
        // no subscription refresh follows.
        if (m_lastOrderedSectionList == null) {
            // invalidate sections
            refreshSections();
            orderChanged = false;
        } else {
            List<CdSectionWrapperId> currentKeys = new ArrayList<>(m_lastOrderedSectionList.keySet());
            // Two lists differ when their sizes differ, or when any position holds another id or
            // another checked flag. For example, stored [NEWS, ORDERS] against current [ORDERS,
            // NEWS] differs at index 0.
            orderChanged = currentKeys.size() != storedKeys.size();
            if (!orderChanged) {
                // compare sections
                for (int i = 0; i < storedKeys.size(); i++) {
                    CdSectionWrapperId storedSection = storedKeys.get(i);
                    CdSectionWrapperId currentSection = currentKeys.get(i);
                    if (!AppLog.textEquals(storedSection.getId(), currentSection.getId()) ||
                            !AppLog.areEqual(sectionsList.get(storedSection), m_lastOrderedSectionList.get(currentSection))) {
                        orderChanged = true;
                        break;
                    }
                }
            }
            if (orderChanged) {
                // invalidate sections
                refreshSections();
            }
        }

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.resume();
        }
        // Works on the current m_sections, which may have just been rebuilt above. It only expands
        // sections and does not collapse any.
        restoreSectionsExpandedStatus(m_sections);
        super.onResumeGuarded();
        // The refresh is requested only after a rebuild caused by a changed order, and it runs
        // after the base class resume.
        if (orderChanged) {
            getSubscription().refresh();
        }
        restoreRecordData(m_sections);
        startListenScroll();
        applyConfigIconVisibility();
        // Every resume clears the chart trader's order lines and turns off its automatic price
        // line.
        ChartTraderModel chartTraderController = getSubscription().getChartSubscription().getChartController();
        chartTraderController.resetOrderLines();
        chartTraderController.setAutoPriceLine(false);
    }

    /**
     * Removing the sections first closes the subscription's section subscriptions. initSections
     * then creates new sections, and some of them subscribe again.
     */
    private void refreshSections() {
        removeAllSections();
        initSections(m_contractInfo);
    }

    @Override
    protected void onPause() {
        // Expanded state is written to storage before the base pause runs.
        saveSections();
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // Every section writes its state into the same bundle that onRestoreInstanceState later
        // hands back to each section.
        for (ContractDetailsSection section : m_sections.values()) {
            section.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls this after onCreate, so m_sections already holds the sections built
        // by initSections that read back the saved state.
        for (ContractDetailsSection section : m_sections.values()) {
            section.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // The view tree is torn down first. After the base destroy, the section listeners are
        // released and both maps are emptied.
        deepDestroy(this.m_contentView);
        super.onDestroy();
        for (ContractDetailsSection section : m_sections.values()) {
            section.clearListeners();
        }
        m_sections.clear();
        for (PositionSection section : m_partitionSections.values()) {
            section.clearListeners();
        }
        m_partitionSections.clear();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog ids are matched in one chain. An id whose branch produces no dialog falls through
        // to the watchlist check and then to the base class.
        if (id == 84) {
            return new ContractDetailsDialog(this, args);
        } else if (id == 40) {
            // Id 40 is the dialog the chart settings config item opens. It is built only when an
            // inline chart exists, using the dark theme when theming is supported and the dark
            // theme is active.
            if (m_chartAdapter != null) {
                boolean darkTheme = supportsTheming() && UiUtils.isDarkTheme();
                ChartDataModel dialog = new ChartDataModel(this, m_chartAdapter, m_record, m_subscription, darkTheme);
                dialog.setOwnerActivity(this);
                return dialog;
            }
        } else if (id == 86) {
            Dialog dialog = ChartPeriodHelper.createStudySubscriptionDialog(args, this);
            if (dialog != null) {
                return dialog;
            }
        } else if (id == 66 || id == 65) {
            // The news section creates the dialogs for ids 66 and 65, and the reports section
            // those for 147 and 148. Nothing is created when that section was not built.
            ContractDetailsNewsSectionBase section = sectionWrapper(CdSectionWrapperId.NEWS);
            if (section != null) {
                return section.getDialog(id);
            }
        } else if (id == 147 || id == 148) {
            ContractDetailsNewsSectionBase section = sectionWrapper(CdSectionWrapperId.REPORTS);
            if (section != null) {
                return section.getDialog(id);
            }
        }

        if (id == 127) {
            // Id 127 is opened by addTickerToWatchlist. Messages from the dialog go to a snackbar
            // or toast instead of the page's own display.
            return new AddToWatchlistDialog(this) {
                @Override
                protected void showMessageForPage(String message, String tag, int dialogId) {
                    showSnackOrToast(message);
                }

                @Override
                protected void showMessage(String message) {
                    showSnackOrToast(message);
                }

                private void showSnackOrToast(String message) {
                    // snackbar while the content is attached, toast otherwise
                    ViewGroup attached = m_contentView.isAttachedToWindow() ? m_contentView : null;
                    if (attached != null) {
                        Snackbar.make(attached, message, Snackbar.LENGTH_SHORT).show();
                    } else {
                        // With the content detached, the toast is shown on whichever activity
                        // Providers reports as current, and it is skipped when there is none.
                        Activity activity = Providers.getCurrentActivity();
                        if (activity != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing when there are no config items.
        List<PageConfigItem<? extends Object>> configItems = configItemsList();
        boolean shouldHideConfigMenu = AppLog.isEmpty(configItems);
        return shouldHideConfigMenu ? false : super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Before the chart settings dialog shows, the price panel is expanded and the scroll view
        // is moved so the chart's top lines up with the scroll view's top.
        if (dialog instanceof ChartDataModel) {
            ChartDataModel settingsDialog = (ChartDataModel) dialog;
            settingsDialog.prepare();
            int[] chartPosition = new int[2];
            m_pricePanel.setCollapsed(false, false);

            m_chartAdapter.getLayout().getLocationInWindow(chartPosition);
            int[] scrollPosition = new int[2];
            m_xScroll.getLocationInWindow(scrollPosition);
            // Scroll bit 2L is lifted only for this programmatic scroll, and set again right
            // after, if it was set.
            boolean scrollingEnabled = m_xScroll.isScrollBitSet(2L);
            if (scrollingEnabled) {
                m_xScroll.allowScroll(2L);
            }
            // Target offset is the chart's window y plus the current scroll minus the scroll
            // view's window y. Example: chart at 500, scroll view at 200, current scroll 100 gives
            // scrollTo(0, 400).
            m_xScroll.scrollTo(0, chartPosition[1] + m_xScroll.getScrollY() - scrollPosition[1]);
            if (scrollingEnabled) {
                m_xScroll.stopScroll(2L);
            }

        } else if (id == 66) {
            ContractDetailsNewsSectionBase section = sectionWrapper(CdSectionWrapperId.NEWS);
            if (section != null) {
                section.setDialog(id, dialog);
            }
        } else if (id == 147) {
            ContractDetailsNewsSectionBase section = sectionWrapper(CdSectionWrapperId.REPORTS);
            if (section != null) {
                section.setDialog(id, dialog);
            }
        }

        // Id 82 lists Buy, Sell and Close Position with their enabled flags. Buy and Sell follow
        // canTrade; Close Position also needs the record to be tradable.
        if (id == 82 && dialog instanceof ConfigDialog) {
            boolean tradeEnabled = canTrade();
            ConfigDialog configDialog = (ConfigDialog) dialog;
            List<Pair<String, Boolean>> actions = new ArrayList<Pair<String, Boolean>>();
            actions.add(Pair.create(AppResources.getString(R.string.BUY), tradeEnabled));
            actions.add(Pair.create(AppResources.getString(R.string.SELL), tradeEnabled));
            actions.add(Pair.create(AppResources.getString(R.string.CLOSE_POSITION), (tradeEnabled && m_record.isTradable())));
            configDialog.setItems(actions);
        }

        // The watchlist dialog receives a single-item list holding the current quote.
        if (id == 127) {
            List<Quote> quoteList = new ArrayList<Quote>();
            quoteList.add(m_data.getQuote());
            ((AddToWatchlistDialog) dialog).setPages(quoteList);
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * The cast to T is unchecked, so a section of the wrong type only fails where the caller uses
     * the result. It returns null for a null id or an id with no built section.
     */
    private <T> T sectionWrapper(CdSectionWrapperId sectionId) {
        if (sectionId == null) {
            return null;
        }
        return (T) m_sections.get(sectionId.getId());
    }

    /**
     * Opens contract search in inline mode, passing BAG as the security type filter and the joined
     * stock type codes for company search.
     */
    private void inlineSearch() {
        Intent searchIntent = new Intent(this, QueryContractActivity.class);
        searchIntent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.toString()});
        searchIntent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getStockTypes()));
        searchIntent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        startActivity(searchIntent);
    }

    /**
     * Expands the stored-expanded entries of the given map, then pushes the current record into
     * each of them. addPartitionSections uses it for newly created partition sections.
     */
    public void restoreSections(Map<String, ? extends ContractDetailsSection> sections) {
        restoreSectionsExpandedStatus(sections);
        restoreRecordData(sections);
    }

    /**
     * Builds the union of stored section ids and stored partition ids, and sets any matching
     * section to expanded. Nothing is done without a store.
     */
    private void restoreSectionsExpandedStatus(Map<String, ? extends ContractDetailsSection> sections) {
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage == null) {
            return;
        }
        Set<String> expandedSections = new HashSet<>();
        expandedSections.addAll(storage.getCdSectionIds());
        expandedSections.addAll(storage.getCdRecentSectionIds());
        List<ContractDetailsSection> sectionsList = new ArrayList<>(sections.values());
        for (ContractDetailsSection section : sectionsList) {
            String sectionId = section.sectionId();
            for (String id : expandedSections) {
                if (AppLog.areEqual(id, sectionId)) {
                    section.setExpanded(true);
                    break;
                }
            }
        }
    }

    /**
     * Pushes m_record into every section, so sections created or re-expanded show current data
     * without waiting for the next update.
     */
    private void restoreRecordData(Map<String, ? extends ContractDetailsSection> sections) {
        for (ContractDetailsSection section : sections.values()) {
            section.updateFromRecord(m_record);
        }
    }

    /**
     * Writes expanded state back to storage. Regular section ids are added or removed in place,
     * while partition ids go to a separate recency-ordered set, and both sets are saved together.
     */
    private void saveSections() {
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage == null) {
            return;
        }
        LinkedHashSet<String> expandedSections = storage.getCdSectionIds();
        LinkedHashSet<String> expandedPartitionSections = storage.getCdRecentSectionIds();
        for (ContractDetailsSection section : m_sections.values()) {
            boolean expanded = section.isExpanded();
            String id = section.sectionId();
            if (expanded) {
                expandedSections.add(id);
            } else {
                expandedSections.remove(id);
            }
        }
        for (ContractDetailsSection section : m_partitionSections.values()) {
            boolean expanded = section.isExpanded();
            String id = section.sectionId();
            // Removing and then re-adding moves the id to the end of the LinkedHashSet, so the set
            // keeps partitions in the order they were most recently seen expanded.
            if (expanded) {
                expandedPartitionSections.remove(id);
                expandedPartitionSections.add(id);
            } else {
                expandedPartitionSections.remove(id);
            }
        }
        storage.setCdRecentSectionIds(expandedPartitionSections);
        storage.setCdSectionIds(expandedSections);
        storage.saveCdSections();
    }

    /**
     * Sets up the scroll view, the account chooser, the buttons panel and the floating button. The
     * floating button's expand controller takes the buttons container, the button height and the
     * screen width.
     */
    private void fillInBody() {
        m_xScroll = (XScroll) findViewById(R.id.ct_scroll);
        FrameLayout chooserPanel = (FrameLayout) findViewById(R.id.acc_chooser_panel);

        m_accountChooserAdapter = AccountChoicerHolder.createForLayout(this, R.layout.account_chooser_cd, false, true,
                UiUtils.getThemeColor(this, R.attr.primary_text));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chooserPanel.addView(m_accountChooserAdapter.getRootView(), lp);
        View bottomPlaceholder = findViewById(R.id.bottomPlaceholder);
        m_buttonsPanel = new ContractDetailsActivity2.ButtonsPanel(R.id.buttons_panel);

        m_floatingButton = (FloatingActionButton) findViewById(R.id.cd_fab);
        UiUtils.setContentDescription(m_floatingButton, null, "FLOATING_BTN");

        m_fabAnimation = new FabExpandController(
                m_floatingButton, m_buttonsPanel.getContainer(), (int) AppResources.getDimension(R.dimen.ct_new_button_height),
                getDeviceWidth(), bottomPlaceholder);
        m_fabAnimation.setup();
    }

    /**
     * Builds each checked section from the stored list, in stored order, and applies type and
     * permission checks per id. Web-backed sections are created inside try blocks, so one that
     * fails to build is logged and the rest still build.
     */
    private void initSections(ContractInfo contractInfo) {
        // in order to add sections we will scroll here and will restore scroll state after all sections are added
        boolean oldScrollValue = m_xScroll.isScrollBitSet(2L);
        m_xScroll.allowScroll(2L);

        Map<CdSectionWrapperId, Boolean> sectionsList = getOrderedSectionIdsListFromStorage();
        for (CdSectionWrapperId sectionId : sectionsList.keySet()) {
            final Boolean isChecked = sectionsList.get(sectionId);
            // Unchecked entries stay in the list, which is stored as m_lastOrderedSectionList
            // below, but no section is built for them.
            if (!isChecked) {
                continue;
            }
            ContractRecord record = record();
            if (AppLog.areEqual(sectionId, CdSectionWrapperId.LEGS)) {
                if (contractInfo.isCombo()) {
                    addSection(new ComboLegsSection(m_sectionsContainer, this, contractInfo));
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.PERFORMANCE_DETAILS)) {
                try {
                    PerformanceDetailsPanel panelSection = new PerformanceDetailsPanel(m_sectionsContainer, this, contractInfo);
                    addSection(panelSection);
                    // The web view and its subscription start here only if market data
                    // availability already allows it. Otherwise updateFromRecordUi starts them
                    // later, once the record reports an allowed mode.
                    if (PerformanceDetailsWebAppSubscription.isAllowed(m_record.mktDataAvailability())) {
                        panelSection.showWebView();
                        m_subscription.subscribePerformanceDetails();
                    }
                } catch (Exception e) {
                    AppLog.logError("Failed to initialize " + sectionId.getCaption(), e);
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.MKT_DATA)) {
                if (!contractInfo.isCombo() && !contractInfo.hidesMarketData() && !contractInfo.isBond()
                        && !contractInfo.isFund()) {
                    addSection(new MarketDataSection(m_sectionsContainer, this, contractInfo));
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.POSITION)) {
                // For every type except index, builds a nested container of partition sections
                // followed by the close-position section.
                if (m_secType != SecType.INDEX) {
                    m_partitionSectionsContainer = inflate(R.layout.sections_container);
                    m_sectionsContainer.addView(m_partitionSectionsContainer);
                    addPartitionSections(m_partitionSectionsContainer);
                    addSection(new ClosePositionSection(m_sectionsContainer, this, contractInfo, true));
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.RELATED_POSITIONS)) {
                if (m_secType.isFutureOption()) {
                    m_relatedPositionsSection = new RelatedPositionsSection(m_sectionsContainer, this, contractInfo);
                    addSection(m_relatedPositionsSection);
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.UNDERLYING)) {
                if (showUnderlyingSection()) {
                    ContractDetails details = record.contractDetails();
                    // The underlying section gets the details' symbol, or an empty string when the
                    // record has no details.
                    addSection(new UnderlyingSection(m_sectionsContainer, this, contractInfo, (details != null) ? details.symbol() : ""));
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.IBOT)) {
                if (Control.getInstance().stopAuth().ibotAllowed()) {
                    m_askIbotSection = new IBotSection(this, m_sectionsContainer, contractInfo);
                    addSection(m_askIbotSection);
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.BOND)) {
                if ((contractInfo.isBond()) && control().stopAuth().bondFundDataAllowed()) {
                    addBondSections(contractInfo);
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.CALENDAR)) {
                if (calendarSectionAllowed()) {
                    try {
                        CalendarSection calendarSection = new CalendarSection(m_sectionsContainer, this, contractInfo);
                        addSection(calendarSection);
                        calendarSection.showWebView();
                        m_subscription.subscribeCalendar();
                    } catch (Exception e) {
                        AppLog.logError("Failed to initialize " + sectionId.getCaption(), e);
                    }
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.FUND)) {
                if ((contractInfo.isFund()) && control().stopAuth().bondFundDataAllowed()) {
                    try {
                        FundDescriptionPage fundSection = new FundDescriptionPage(m_sectionsContainer, this, contractInfo);
                        addSection(fundSection);
                        fundSection.showWebView();
                        m_subscription.subscribeFunds();
                    } catch (Exception e) {
                        AppLog.logError("Failed to initialize " + sectionId.getCaption(), e);
                    }
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.NEWS)) {
                final NewsSection newsSection = new NewsSection(m_sectionsContainer, this, contractInfo);
                addSection(newsSection);
                newsSection.setSupported(canShowNews());
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.RESEARCH)) {
                final ResearchSection rsSection = new ResearchSection(m_sectionsContainer, this, contractInfo);
                addSection(rsSection);
                rsSection.setSupported(supportResearch());
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.REPORTS)) {
                // The reports section is built only when the client reports its first run.
                if (client().isFirstRun()) {
                    final ReportsSection rptSection = new ReportsSection(m_sectionsContainer, this, contractInfo);
                    addSection(rptSection);
                    rptSection.setSupported(supportResearch());
                }
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.ORDERS)) {
                addSection(new OrdersSection(m_sectionsContainer, this, contractInfo));
            } else if (AppLog.areEqual(sectionId, CdSectionWrapperId.RATINGS)) {
                AnalystRatingsSection ratingsSection = new AnalystRatingsSection(m_sectionsContainer, this, contractInfo);
                addSection(ratingsSection);
                ratingsSection.refreshWhenReady();
            } else {
                // An id not handled above becomes a generic REST web section when
                // CdSectionWrapperId resolves it; otherwise a warning is logged and the id is
                // skipped.
                CdSectionWrapperId wrapperId = CdSectionWrapperId.findById(sectionId.getId());
                if (wrapperId != null) {
                    addSection(new RestWebAppSection(wrapperId, m_sectionsContainer, this, contractInfo, R.layout.fund_description));
                } else {
                    AppLog.warn(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", sectionId));
                }
            }
        }
        // Stored so onResumeGuarded can detect a change in order or checked flags later on.
        m_lastOrderedSectionList = sectionsList;
        // Returns to the top after the additions, then sets scroll bit 2L again if it was set on
        // entry.
        m_xScroll.scrollTo(0, 0);
        if (oldScrollValue) {
            m_xScroll.stopScroll(2L);
        }
    }

    /**
     * Underlying is shown for the future group, but not for CFD or SBL types.
     */
    private boolean showUnderlyingSection() {
        return m_secType != SecType.CFD && m_secType != SecType.SBL && m_secType.isInFutureGroup();
    }

    /**
     * A section whose id is already present replaces the earlier map entry.
     */
    private void addSection(ContractDetailsSection section) {
        m_sections.put(section.sectionId(), section);
    }

    /**
     * Closes the subscription's section subscriptions, forgets every regular section and removes
     * all views from the sections container. m_partitionSections is not cleared here.
     */
    private void removeAllSections() {
        getSubscription().closeAllSections();
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    /**
     * Regular sections take priority over partition sections that share an id; returns null when
     * neither map has the id.
     */
    public ContractDetailsSection getSection(String id) {
        ContractDetailsSection result = m_sections.get(id);
        return result == null ? m_partitionSections.get(id) : result;
    }

    /**
     * A missing store or an empty stored map falls back to the default visible sections.
     */
    private Map<CdSectionWrapperId, Boolean> getOrderedSectionIdsListFromStorage() {
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage != null) {
            Map<CdSectionWrapperId, Boolean> sectionsList = storage.getCdSectionsChecked();
            if (!AppLog.isEmpty(sectionsList)) {
                return sectionsList;
            }
        }
        return CdSectionWrapperId.getVisibleSections();
    }

    private void addPartitionSections(ViewGroup container) {
        // Partition sections are added only when the partitioned portfolio permission is granted,
        // using the chart model's active items.
        if (Control.getInstance().stopAuth().partitionedPortfolioAllowed()) {
            addPartitionSections(container, this.m_record.getChartModel().getActiveItems());
        }
    }

    private void addPartitionSections(ViewGroup container, List<ItemAttributes> items) {
        // When SnapshotParser reports the items as disabled, no partition sections are created and
        // nothing is restored.
        boolean supported = SnapshotParser.isEnabled(items);

        if (supported) {
            for (int i = 0; i < items.size(); i++) {
                ItemAttributes itemAttributes = items.get(i);
                addPartitionSection(PositionSection.createExpandable(itemAttributes.getSymbolKey(), container, this, m_contractInfo));
            }
            // New partition sections get their stored expanded state and the current record right
            // away.
            restoreSections(m_partitionSections);
        }
    }

    private void addPartitionSection(PositionSection section) {
        m_partitionSections.put(section.sectionId(), section);
    }

    private void addBondSections(ContractInfo contractInfo) {
        addSection(new BondDescriptionSection(m_sectionsContainer, this, contractInfo));
        addSection(new BondFeaturesSection(m_sectionsContainer, this, contractInfo));
        addSection(new BondGeneralSection(m_sectionsContainer, this, contractInfo));
    }

    /**
     * Runs once. It reuses the subscription's dispatcher if present; otherwise it creates one and
     * hands it to the subscription through setChartSubscription.
     */
    private void initRecordListener() {
        if (m_recordListener != null) {
            return;
        }
        m_recordListener = m_subscription.getRecordDispatcher();
        if (m_recordListener == null) {
            m_recordListener = createRecordListener();
            m_subscription.setChartSubscription(m_recordListener);
        }
    }

    /**
     * Builds the field request from FLAGS, adding session info, option exercise, bond, dividend,
     * ESG, shortable and extra section fields only when the store setting or permission allows
     * each one.
     */
    private RecordDispatcher createRecordListener() {
        FieldSet flags = new FieldSet(FLAGS);
        OptionSet partitionFlags = new OptionSet(PARTITION_FLAGS);
        PersistentStore storage = UserPersistentStorage.getStore();
        if (storage != null) {
            if (storage.showSessionInfo()) {
                flags.add(SessionManager.SESSION_INFO);
            }
        }
        if (Control.getInstance().stopAuth().optionExerciseAllowed()) {
            flags.add(FieldIds.OPTION_EXERCISE);
        }
        if (ClientManager.initAlertService().isLoggedIn()) {
            // The PnL option code is chosen by the include-open-position setting: "dpl" when it is
            // on and "dplt" when it is off.
            partitionFlags.add(ApplicationSettings.instance.isPnlIncludeOpenPosition() ? "dpl" : "dplt");
        }
        if (isBondDataAllowed(m_record.secType())) {
            flags.add(FieldIds.BOND_DESCRIPTION).add(FieldIds.BOND_FEATURES);
            flags.add(FieldIds.BOND_GENERAL);
        }
        if (Control.getInstance().stopAuth().dividendsAllowed()) {
            flags.add(FieldIds.DIVIDENDS);
        }
        if (Control.getInstance().stopAuth().esgAllowed()) {
            flags.add(FieldIds.ESG_SCORE);
        }
        if (Control.getInstance().stopAuth().shortableAllowed()) {
            flags.add(FieldIds.SHORTABLE_SHARES);
        }
        if (Control.getInstance().stopAuth().reuters2Allowed()) {
            flags.add(FieldIds.REUTERS2_SECTIONS);
        }
        return new RecordDispatcher(this, flags, partitionFlags);
    }

    /**
     * Any scroll by the user collapses the floating button, passing the new y, as long as at least
     * one trade button is visible.
     */
    protected void startListenScroll() {
        if (m_xScroll != null) {
            m_xScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
                    // only collapse fab animation if user is scrolling
                    if (oldY != y && !m_buttonsPanel.isAllHidden()) {
                        m_fabAnimation.setExpanded(false, y);
                    }
                }
            });
        }
    }

    /**
     * Forwards the item's security type, spec, symbol, local symbol, description and listing
     * exchange to the six-argument overload, in that order.
     */
    static CharSequence getDescription(ContractInfo contractInfo) {
        return getDescription(
                contractInfo.secType(),
                contractInfo.contractSpec(),
                contractInfo.symbol(),
                contractInfo.localSymbol(),
                contractInfo.description(),
                contractInfo.listingExchange());
    }

    /**
     * Builds the title text by security type. Combos drop the middle part. Stocks, SBL and indices
     * show only the description, or the symbol when the description is empty. Futures depend on a
     * permission. Every other type combines description, spec string and exchange.
     */
    public static CharSequence getDescription(
            final String aSecType,
            final ContractSpec aContract,
            final String aSymbol,
            final String aDescription,
            final String aSpecString,
            final String aExchange) {
        CharSequence desc;
        SecType secType = SecType.forCode(aSecType);

        // A contract counts as a combo either by BAG type or by a combo spec, whatever its
        // security type code.
        if (secType == SecType.BAG || (aContract != null && aContract.isCombo())) {
            // we should suppress the second part for combos
            desc = combine(aDescription, null, aExchange);
        } else if (secType == SecType.STOCK || secType == SecType.SBL || secType == SecType.INDEX) {
            // Example: an empty description with symbol "ABC" gives "ABC", and an empty
            // description with a null symbol gives an empty string.
            desc = !AppLog.isNotEmpty(aDescription) ? AppLog.nullToEmpty(aSymbol) : aDescription;
        } else if (secType == SecType.FUTURE) {
            // With the permission, a future shows the spec string (or the symbol when that is
            // empty), then the description and the exchange. Without it, the title is the
            // description alone.
            if (Control.getInstance().stopAuth().futureDescriptionAllowed()) {
                desc = combine(AppLog.isNotEmpty(aSpecString) ? aSpecString : aSymbol, aDescription, aExchange);
            } else {
                desc = new SpannableString(AppLog.nullToEmpty(aDescription));
            }
        } else if (secType == SecType.OPTION
                || secType == SecType.FUTURES_OPTION
                || secType == SecType.WARRANT
                || secType == SecType.FOREX) {
            desc = combine(aDescription, aSpecString, aExchange);
        } else {
            desc = combine(aDescription, aSpecString, aExchange);
        }
        return desc;
    }

    /**
     * Joins the main text with the description and exchange, each prefixed by a space and left out
     * when empty, then shrinks everything after the main text to 80 percent size. A null or empty
     * main becomes "".
     */
    public static SpannableString combine(String main, String description, String exchange) {
        StringBuilder sb = new StringBuilder();
        if (!AppLog.isNotEmpty(main)) {
            main = "";
        }
        sb.append(main);
        if (AppLog.isNotEmpty(description)) {
            sb.append(" ").append(description);
        }
        if (AppLog.isNotEmpty(exchange)) {
            sb.append(" ").append(exchange);
        }
        // Example: main "ABC", description "DEF", exchange "GHI" gives "ABC DEF GHI", with the
        // span from index 3 to 11. When main is empty, the span covers the whole string.
        String value = sb.toString();

        SpannableString result = new SpannableString(value);
        // make the text after the main part smaller
        result.setSpan(new RelativeSizeSpan(0.80f), main.length(), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * The title is set only when the caption is non-empty and differs from the text already shown.
     * The IBot section, when built, receives every caption, empty ones included.
     */
    private void updateCaptionIfNeeded(CharSequence caption) {
        if (m_title != null && AppLog.isNotEmpty(caption) && !AppLog.areEqual(m_title.getText(), caption)) {
            m_title.setText(caption);
        }
        if (m_askIbotSection != null) {
            m_askIbotSection.setIBotText(caption);
        }
    }

    /**
     * Previous and next buttons are hidden when the list has one entry or fewer, or when -1 is
     * passed for a missing list. Otherwise they step the list by -1 and +1.
     */
    private void initContractsNavigation(int activeQuotes) {
        View prevButton = findViewById(R.id.prev_contract_Button);
        UiUtils.setContentDescriptionRes(prevButton, R.string.PREV_BUTTON, "PREVIOUS_BTN");

        View nextButton = findViewById(R.id.next_contract_Button);
        UiUtils.setContentDescriptionRes(nextButton, R.string.NEXT_BUTTON, "NEXT_BTN");

        if (activeQuotes <= 1) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNextPrevContract(-1);
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNextPrevContract(1);
                }
            });
        }
    }

    /**
     * Finds the current contract in the intent's list by conid-exchange, opens the neighbour at
     * the given offset, passing the full list along, and finishes this screen. If the current
     * contract is not in the list, nothing opens.
     */
    private void onNextPrevContract(final int offset) {
        LOG.logDebug("onNextPrevContract(delta=" + offset + ")");
        if (m_nextPrevClicked) {
            return;
        }

        m_nextPrevClicked = true;

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        final Parcelable[] quoteList = extras.getParcelableArray("atws.quotes.contracts");
        for (int i = 0; i < quoteList.length; i++) {
            final ContractSelectedParcelable csp = (ContractSelectedParcelable) quoteList[i];
            if (csp.getQuote().conidEx().equals(m_data.getQuote().conidEx())) {
                // Adding the list length keeps the index non-negative before the modulo. Example:
                // length 5, index 0, offset -1 gives (0 - 1 + 5) % 5 = 4, which wraps to the last
                // entry.
                int newIndx = (i + offset + quoteList.length) % quoteList.length;
                Intent newCd = new Intent(this, Providers.getNavigation().contractDetailsActivity());
                newCd.putExtra("atws.contractdetails.data", quoteList[newIndx]);
                newCd.putExtra("atws.quotes.contracts", quoteList);
                startActivity(newCd);
                finish();
                return;
            }
        }
    }

    /**
     * Any non-zero position, long or short, counts as having a position.
     */
    private boolean hasPosition() {
        return UiUtils.toDouble(m_record.getPosition()) != 0.0;
    }

    public double getPosition() {
        return UiUtils.toDouble(m_record.getPosition());
    }

    /**
     * Child screens get the same selection data and the counter of the subscription key, which
     * ties them to this screen's subscription.
     */
    private void addContractDetailsExtras(Intent intent) {
        intent.putExtra("atws.contractdetails.data", m_data);
        intent.putExtra("atws.contractdetails.index", createSubscriptionKey().getCounter());
    }

    /**
     * Opens the given order-type screen for this contract, unless full authentication is required
     * and has just been started. Symbol, exchange and description come from the record, with the
     * selected quote used as a fallback.
     */
    private void openAlternativeOrderScreen(Class activity, String addArgument) {
        if (control().requiresFullAuth() && startFullAuthIfNeeded()) {
            return;
        }
        dismissOrderWheelAd();
        Intent intent = new Intent(this, activity);
        intent.putExtra("atws.contractdetails.data", m_data);
        String conidExchange = m_record.conidExchange() != null ? m_record.conidExchange() : m_data.getQuoteId();
        String secType = m_record.secType() != null ? m_record.secType() : m_data.getQuoteItem().secType();
        intent.putExtra("atws.activity.conidExchange", conidExchange);
        intent.putExtra("atws.activity.secType", secType);
        ContractDetails details = m_record.contractDetails();
        String symbol = details != null ? details.symbol() : null;
        String exchange = m_record.exchange();
        String desc = m_record.localSymbol();
        // With no record details, the quote supplies the symbol, description and exchange. If the
        // quote's symbol equals the security type code, the item's own symbol is used instead.
        if (symbol == null) {
            Quote quote = m_data.getQuote();
            symbol = quote.symbol(false);
            if (AppLog.areEqual(symbol, secType)) {
                symbol = m_data.getQuoteItem().symbol();
            }
            desc = quote.description();
            exchange = quote.exchange();
        }
        // Currency pairs carry the description after the symbol, separated by a space.
        if (OrderRow.isCurrencyPair(secType)) {
            symbol += " " + desc;
        }
        final String originalSymbol;
        // For forex, the symbol extra becomes the full formatted description produced by
        // getDescription instead of the bare symbol.
        if (SecType.FOREX.getCode().equals(secType)) {
            originalSymbol = getDescription(secType, new ContractSpec(conidExchange), symbol, desc
                    , m_record.description(), m_record.listingExchange()).toString();
        } else {
            originalSymbol = symbol;
        }
        intent.putExtra("atws.activity.symbol", originalSymbol);
        intent.putExtra("atws.activity.exchange", exchange);
        intent.putExtra("atws.activity.bbo_exchange", m_record.getGamma());
        // The misc extra is added only when an argument is given; an empty string still counts as
        // given.
        if (addArgument != null) {
            intent.putExtra("atws.contractdetails.misc", addArgument);
        }
        startActivity(intent);
    }

    @Override
    public ChartHost getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Builds an inline chart in chart-trader mode over the record and the chart subscription. A
     * tap on an order line opens order editing at the touched price, a settings change opens the
     * full-screen chart in price-select mode, and a plain click opens it normally.
     */
    private ChartContainer createChart(ViewGroup parentLayout, boolean priceLinePickup) {
        ChartSubscription chartSubscription = getSubscription().getChartSubscription();
        ChartContainer chartAdapter = new ChartContainer(this,
                parentLayout, priceLinePickup, chartSubscription, ChartView.ChartMode.chartTrader, m_record) {
            @Override
            public void onChartTouch(final ChartTraderLine line, final MotionEvent me) {
                ChartView chartView = this.getChartView();
                ChartLineClickHandler.onChartLineSelect(new ChartLineClickHandler.OrderActions() {
                    @Override
                    public Context getContext() {
                        return ContractDetailsActivity2.this;
                    }

                    @Override
                    public void placeOrder(Double price, ContractSummary contractSummary, Long orderTotalId, MessageType mode) {
                        openOrderEditActivity(price, contractSummary, orderTotalId);
                    }
                }, line, me, chartView);
            }

            @Override
            public void onSettingsChanged() {
                showFullScreenChart(true);
            }
        };
        parentLayout.addView(chartAdapter.getLayout());
        chartAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFullScreenChart();
            }
        });
        return chartAdapter;
    }

    /**
     * The line's order id is used only for debug logging; the order screen receives just the
     * summary and the price.
     */
    private void openOrderEditActivity(Double price, ContractSummary contractSummary, Long orderTotalId) {
        if (ChartTraderModel.isDebug()) {
            AppLog.debug(" openOrderEditActivity: lineOrderId=" + orderTotalId + "; price=" + price);
        }
        openOrderEditActivity(contractSummary, price);
    }

    public void showFullScreenChart() {
        showFullScreenChart(false);
    }

    /**
     * Requests made while paused are ignored with a warning. The transparent flag is added unless
     * market data is indicative only.
     */
    public void showFullScreenChart(boolean priceSelectMode) {
        ActivityState states = states();
        LOG.logDebug("showFullScreenChart() priceSelectMode=" + priceSelectMode + "; states: " + states);
        if (!states.isPaused()) {
            try {
                Intent intent = FullScreenChartActivity.createIntent(this, priceSelectMode);
                addContractDetailsExtras(intent);
                if (!MktDataAvailability.isIndicativeOnly(record().mktDataAvailability())) {
                    intent.putExtra("atws.activity.transparent", true);
                }
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                LOG.logError("showFullScreenChart error: " + e, e);
            }
        } else {
            LOG.logWarn("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }

    /**
     * The chart is sized to the content view's width. Its height comes from defChartHeight, and
     * the larger-charts setting in use is recorded for onResumeGuarded.
     */
    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null) {
            int width = m_contentView.getWidth();
            int height = defChartHeight(width);
            LOG.logDebug("updateChartSize() width=" + width + "; defChartHeight=" + height + "; chartAdapter=" + m_chartAdapter);
            m_lastLargerChartSetting = ApplicationSettings.instance.isLargerCharts();
            m_chartAdapter.setChartSize(width, height);
            m_chartAdapter.getLayout().requestLayout();
            m_contentView.requestLayout();
        }
    }

    /**
     * With larger charts, the height is whatever remains of the content view after the source
     * header, the button row or error text, and the watermark. Otherwise the chart uses a fixed
     * width-to-height ratio.
     */
    private int defChartHeight(int width) {
        int height;
        if (ApplicationSettings.instance.isLargerCharts()) {
            // we minus height of the source header, the buttons area or "not available for trading" text, and the watermark
            height = m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight()
                    - AppResources.getDimensionPixelSize(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                    - m_watermarkTxt.getHeight();
        } else {
            // Example: a width of 1080 gives 1080 * 14 / 27 = 560 with integer division; a width
            // of 100 gives 51.
            height = width * 14 / 27;
        }
        return height;
    }

    /**
     * The section reloads on the UI thread. The instanceof check also skips the case where no
     * research section was built.
     */
    public void onResearchLoaded() {
        LOG.logDebug("onResearch() got research html from backend " + m_record.contractDetails());
        final ContractDetailsSection section = this.sectionWrapper(ResearchSection.key);
        if (section instanceof ResearchSection) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ResearchSection) section).loadData(null);
                }
            });
        }
    }

    /**
     * Like onResearchLoaded, this refreshes the ratings section on the UI thread only when that
     * section exists.
     */
    public void onAnalystRatingsLoaded() {
        final ContractDetailsSection section = this.sectionWrapper(AnalystRatingsSection.SECTION);
        if (section instanceof AnalystRatingsSection) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AnalystRatingsSection) section).refreshWhenReady();
                }
            });
        }
    }

    /**
     * Resizes the news list to fit its adapter's rows; it does nothing when the provider has no
     * list view yet.
     */
    static void updateNewsTableHeight(ContractActions contractActions) {
        NewsListLogic newsList = contractActions.getContentProvider();
        ListView list = newsList.getProvider().getListView();
        if (list != null) {
            UiUtils.adjustListHeight(newsList.getAdapter(), list, true);
        }
    }

    /**
     * For each section id listed by the record, shows the web view of the matching REST web
     * section and subscribes it. Ids without such a section are skipped, and a null list does
     * nothing.
     */
    private void showReuters2SectionsIfNeeded() {
        List<CdSectionWrapperId> sectionIdsToShow = m_record.sectionsToShow();
        if (sectionIdsToShow == null) {
            return;
        }
        for (CdSectionWrapperId sectionId : sectionIdsToShow) {
            ContractDetailsSection section = m_sections.get(sectionId.getId());
            if (section instanceof RestWebAppSection) {
                ((RestWebAppSection) section).showWebView();
                m_subscription.subscribeRestApiSection(sectionId, section);
            }
        }
    }

    /**
     * The holder is used both as the list's adapter and as the binding target, so it must be a
     * BaseTableAdapter.
     */
    @Override
    public void bindTable(ListView listView, TableHolder adapter) {
        listView.setAdapter((BaseTableAdapter) adapter);
        adapter.onBind();
    }

    @Override
    public void unbindTable(TableHolder adapter) {
        adapter.onUnbind();
    }

    /**
     * The wheel button needs both the trade panel and primary market data.
     */
    private void showOrderWheelButton(boolean isPrimary) {
        m_extraLogic.setWheelVisible(showButtonsPanel() && isPrimary);
    }

    /**
     * Uses the same condition as the wheel button, animated. It does nothing once the banner has
     * been dismissed or was never created.
     */
    private void showOrderWheelAd(boolean isPrimary) {
        if (m_orderWheelAd != null) {
            m_orderWheelAd.setVisibleAnimated(showButtonsPanel() && isPrimary);
        }
    }

    /**
     * Dismissing also drops the reference, so the banner is not shown again on later updates.
     */
    private void dismissOrderWheelAd() {
        if (m_orderWheelAd != null) {
            m_orderWheelAd.dismiss();
            m_orderWheelAd = null;
        }
    }

    /**
     * The exercise button needs both the trade panel and the caller's flag, which comes from the
     * record's eligibility.
     */
    private void showOptionExerciseButton(boolean show) {
        m_extraLogic.setExerciseVisible(showButtonsPanel() && show);
    }

    @Override
    public void closeComboSide(boolean cancelDividend) {
        getSubscription().closeComboPart(cancelDividend);
    }

    @Override
    public ContractRecord record() {
        return m_record;
    }

    @Override
    public boolean launchedFromContractDetails() {
        return m_launchedFromContractDetails;
    }

    /**
     * Keeps the partition sections in step with the record's active items. They are rebuilt when
     * the item count changes and removed when partitions are no longer supported; otherwise each
     * section is re-bound to its item by position.
     */
    @Override
    public void updatePartitionAllocations() {
        if (m_partitionSectionsContainer == null) {
            return;
        }
        if (supportPartitionedPortfolio(record())) {
            SnapshotParser model = m_record.getChartModel();
            if (model != null) {
                List<ItemAttributes> items = model.getActiveItems();
                // Only a change in count triggers a rebuild. A list of the same length whose items
                // changed is re-bound in place.
                if (m_partitionSections.size() != items.size()) {
                    m_partitionSectionsContainer.removeAllViews();
                    m_partitionSections.clear();
                    addPartitionSections(m_partitionSectionsContainer, items);
                }
                // Binds by index, so the map's insertion order must match the items' order. That
                // holds because addPartitionSections inserts them in item order.
                int i = 0;
                for (PositionSection section : m_partitionSections.values()) {
                    ItemAttributes item = items.get(i++);
                    section.bind(m_record, item);
                    if (m_initiallyExpandedPartitionId != null && item.getSymbolKey().equals(m_initiallyExpandedPartitionId)) {
                        section.setExpanded(true);
                        m_initiallyExpandedPartitionId = null;
                    }
                }
            }
        } else {
            m_partitionSectionsContainer.removeAllViews();
            m_partitionSections.clear();
        }
    }

    /**
     * Opens the order editor for a buy or sell. When closing, the side comes from the sign of the
     * position and the size stays signed. Full authentication is started first when needed.
     */
    @Override
    public void createOrder(char side, boolean closePosition, ItemAttributes partitionSelection) {
        LOG.logDebug("createOrder(side=" + side + ", closePosition=" + closePosition + ")");
        if (control().requiresFullAuth() && startFullAuthIfNeeded()) {
            return;
        }

        double size = 0.0;
        if (closePosition) {
            // The size is parsed from the partition's getPageUrl, or from the record's position
            // when there is no partition. Example: -100 gives side 'B'; 200 or 0 gives 'S'.
            size = UiUtils.toDouble((partitionSelection != null) ? partitionSelection.getPageUrl() : m_record.getPosition());
            if (size < 0) {
                side = 'B';
            } else {
                side = 'S';
            }
        }
        try {
            // The editor is resolved through the app package's context. If that package is not
            // found, the child navigation flag is reset and the exception is logged.
            Intent intent = new Intent(createPackageContext(ActivityHelper.APP_PACKAGE, 0), OrderEditActivity.class);
            addContractDetailsExtras(intent);
            intent.putExtra("atws.act.contractdetails.orderSize", size);
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            intent.putExtra("atws.act.contractdetails.orderClose", closePosition);
            intent.putExtra("atws.activity.orders.sameRecord", true);
            if (partitionSelection != null) {
                intent.putExtra("atws.pportfolio.partition.id", partitionSelection.getAdUrl());
            }
            childNavigation(true);
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            childNavigation(false);
            AppLog.logException(e);
        }
    }

    @Override
    public void exerciseOption() {
        LOG.logDebug("exerciseOption()");
        openAlternativeOrderScreen(OptionExerciseActivity.class, null);
    }

    /**
     * Created once. A located subscription is kept only if it is for the same contract; otherwise
     * a fresh one is built over m_record.
     */
    @Override
    public ContractDetailsSubscription2 getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null || !m_subscription.isSameContract(m_record)) {
                m_subscription = new ContractDetailsSubscription2(this, m_record);
            }
        }
        return m_subscription;
    }

    /**
     * Passes each leg's spec string along with the combo's conid-exchange. Without a contract
     * spec, only an alert is logged.
     */
    @Override
    public void openLegsWatchList() {
        Intent i = new Intent(this, Providers.getNavigation().legsWatchlistActivity());

        if (m_record.contractSpec() != null) {
            ArrayList<String> conidsArr = new ArrayList<String>();
            for (ContractSpec.ComboLeg leg : m_record.contractSpec().getLegs()) {
                conidsArr.add(leg.getContract().getSpecString());
            }
            i.putExtra("atws.combo.contractdetails.legs.conids", conidsArr);
            i.putExtra("atws.activity.conidExchange", m_record.conidExchange());
            i.putExtra("atws.activity.legs.position", (String) null);
            startActivity(i);
        } else {
            AppLog.logAlert("No conidEx");
        }
    }

    /**
     * May be called from any thread; the shared runnable moves the work onto the UI thread.
     */
    @Override
    public void updateFromRecord(ContractRecord record) {
        runOnUiThread(m_mdUpdateRunnable);
    }

    /**
     * Applies one record update on the UI thread. It updates the quote, security type, web
     * sections, partitions, caption, price panel, chart and buttons, in that order.
     */
    private void updateFromRecordUi() {
        // update original quote instance
        m_data.getQuote().update(m_record);
        // Only an UNKNOWN type is re-resolved here; a known type from creation is kept.
        if (m_secType == SecType.UNKNOWN) {
            // resolve the sec type once the record has it
            m_secType = SecType.forCode(m_record.secType());
        }
        String dataMode = m_record.mktDataAvailability();
        // Starts the performance web view and its subscription the first time the availability
        // mode allows it. A panel that already has a web view wrapper is left alone.
        if (PerformanceDetailsWebAppSubscription.isAllowed(dataMode)) {
            PerformanceDetailsPanel panel = (PerformanceDetailsPanel) getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.getId());
            if (panel != null && panel.getWebViewWrapper() == null) {
                panel.showWebView();
                m_subscription.subscribePerformanceDetails();
            }
        }
        updatePartitionAllocations();
        String exchange = m_record.exchange();
        // Status code for the record's exchange, passed on to the price panel's bindRecord.
        int prnc = UiUtils.getQuoteStatusCode(m_record, exchange, false);

        String localSymbol = UiUtils.formatLocalSymbol(this.m_record.localSymbol(), this.m_record.secType());
        String description = this.m_record.description();
        // An empty formatted local symbol falls back to the selected item's local symbol, or to ""
        // when there is no item.
        if (AppLog.isEmpty((CharSequence) localSymbol)) {
            ContractInfo quoteItem = this.m_data != null ? this.m_data.getQuoteItem() : null;
            localSymbol = quoteItem != null ? UiUtils.localSymbolOf(quoteItem) : "";
        }

        String symbol = null;
        ContractDetails details = this.m_record.contractDetails();
        if (details != null) {
            symbol = details.symbol();
        }
        if (symbol == null) {
            symbol = this.m_data.getQuoteItem().symbol();
        }
        CharSequence caption = getDescription(m_record.secType(), m_record.contractSpec(), symbol, localSymbol,
                description, m_record.listingExchange());
        // updating caption in toolbar
        updateCaptionIfNeeded(caption);
        if (calendarSectionAllowed()) {
            CalendarSection calendarSection = (CalendarSection) getSection(CdSectionWrapperId.CALENDAR.getId());
            if (calendarSection != null) {
                calendarSection.setSymbol(symbol);
            }
        }
        m_pricePanel.bindRecord(m_record, prnc);
        // the chart is built from the record's chart capabilities, which come with its market data
        if (m_chartAdapter != null && m_chartCapabilities != m_record.getCapabilities()) {
            m_chartCapabilities = m_record.getCapabilities();
            m_subscription.getChartSubscription().refreshChart();
        }

        boolean isPrimary = (MktDataAvailability.isPrimary(dataMode));

        showOrderWheelButton(isPrimary);
        showOrderWheelAd(isPrimary);

        if (control().stopAuth().optionExerciseAllowed()) {
            showOptionExerciseButton(m_record.isEligible());
        }
        if (control().stopAuth().reuters2Allowed()) {
            showReuters2SectionsIfNeeded();
        }

        // Trace: on the first update with restriction data, m_prevCanTrade is null, so the buttons
        // update and the value is stored. Later updates rebuild the buttons only when canTrade
        // flips. Before any restriction data arrives, nothing happens.
        if ((m_prevCanTrade == null && m_record.getRestricted() != null) ||
                m_prevCanTrade != null && canTrade() != m_prevCanTrade) {
            m_extraLogic.setBookTraderVisible(showButtonsPanel() && allowBookTrader());

            m_buttonsPanel.updateButtons();
            if (m_record.getRestricted() != null) {
                m_prevCanTrade = canTrade();
            }
        }

        // Futures and options buttons follow the record's derivative type list and whether the
        // symbol is in its expiry month.
        refreshFutOptButtons(m_record.derivativeSecTypes(), m_contractInfo.isSymbolInExpiryMonth());
        refreshSectionsVisibility();
    }

    /**
     * Toggles research and reports between supported and unsupported as the record's data flags
     * change, and asks the ratings section to refresh on every update.
     */
    private void refreshSectionsVisibility() {
        for (ContractDetailsSection section : m_sections.values()) {
            if (section == null) {
                continue;
            }
            if ((AppLog.areEqual(CdSectionWrapperId.REPORTS.getId(), section.sectionId())) || AppLog.areEqual(CdSectionWrapperId.RESEARCH.getId(), section.sectionId())) {
                final boolean supported = supportResearch();
                if (section.isSupported() != supported) {
                    section.setSupported(supported);
                }
            }
            if (AppLog.areEqual(CdSectionWrapperId.RATINGS.getId(), section.sectionId())) {
                ((AnalystRatingsSection) section).refreshWhenReady();
            }
        }
    }

    /**
     * Book trader is refused for combos, for bond-like types, and for delayed or frozen data.
     */
    private boolean allowBookTrader() {
        return !isComboLoaded()
                && !m_secType.isBondLike()
                && !MktDataAvailability.isDelayedOrFrozen(record().mktDataAvailability());
    }

    /**
     * Options show when the type list contains the option code. Futures also need the symbol to be
     * in its expiry month. An empty or null list hides both.
     */
    private void refreshFutOptButtons(String secTypesList, boolean symbolInExpiryMonth) {
        if (m_extraLogic != null) {
            m_extraLogic.setOptionsVisible(!AppLog.isEmpty((CharSequence) secTypesList) && secTypesList.contains(SecType.OPTION.getCode()));
            m_extraLogic.setFuturesVisible(!AppLog.isEmpty((CharSequence) secTypesList) && secTypesList.contains(SecType.FUTURE.getCode()) && symbolInExpiryMonth);
        }
    }

    /**
     * A future underlying opens a futures-option chain; any other type opens an option chain. The
     * result comes back under the OPTION_CHAIN request code.
     */
    @Override
    public void openOptionsChainScreen() {
        startActivityForResult(OptionChainActivity.getStartActivityIntent(this,
                m_record.conidExchange(),
                m_record.contractDetails().symbol(),
                (SecType.FUTURE.equals(SecType.forCode(m_record.secType())) ? SecType.FUTURES_OPTION : SecType.OPTION).getCode(),
                false,
                Integer.MIN_VALUE), RequestCodes.OPTION_CHAIN);
    }

    /**
     * Nothing opens without a record and a contract spec. The chain type follows the same
     * future-or-option rule as openOptionsChainScreen.
     */
    @Override
    public void openWebAppOptionsChainScreen() {
        ContractDetails contractDetails = (m_record != null) ? m_record.contractDetails() : null;
        String symbol = (contractDetails != null) ? contractDetails.symbol() : null;
        String primaryExchange = (contractDetails != null) ? contractDetails.primaryExchange() : null;
        if (m_record != null && m_record.contractSpec() != null) {
            ContractSpec comboLegs = m_record.contractSpec();
            String conidEx = m_record.secType();
            String optionTarget = (SecType.FUTURE.equals(SecType.forCode(conidEx)) ? SecType.FUTURES_OPTION : SecType.OPTION).getCode();
            startActivityForResult(WebAppComboActivity.getStartActivityIntent(this,
                    String.valueOf(comboLegs.getConid()),
                    symbol,
                    conidEx,
                    primaryExchange,
                    optionTarget,
                    false), RequestCodes.OPTION_CHAIN);
        }
    }

    /**
     * Opens only for futures, with the contract's conid and the item's exchange.
     */
    @Override
    public void openFutureSpreadScreen() {
        ContractSpec contract = m_record.contractSpec();
        String conidEx = m_record.contractDetails().symbol();

        if (m_record.secType().equals(SecType.FUTURE.getCode())) {
            startActivityForResult(FutureSpreadActivity.getStartActivityIntent(this,
                    Integer.toString(contract.getConid()),
                    m_contractInfo.exchange(),
                    conidEx,
                    false,
                    Integer.MIN_VALUE), RequestCodes.OPTION_CHAIN);
        }
    }

    @Override
    public void openBookTrader() {
        LOG.logDebug("openBookTrader()");
        openAlternativeOrderScreen(BookTraderActivity.class, null);
    }

    /**
     * The extra argument is empty when market data is blocked, and "force_landscape" otherwise.
     */
    @Override
    public void openWheelOrder() {
        LOG.logDebug("openWheelOrder()");
        String arg = MktDataAvailability.isBlocked(m_record.mktDataAvailability()) ? "" : "force_landscape";
        openAlternativeOrderScreen(SwiftOrderActivity.class, arg);
    }

    private void openSectionsEditor() {
        startActivity(new Intent(this, CdSectionEditorActivity.class));
    }

    @Override
    public void addTickerToWatchlist() {
        showDialog(127);
    }

    /**
     * Builds Buy, Sell and Close Position actions, a separator, chart settings (only when an
     * inline chart is shown) and the page customizer. The Close Position action starts with 'B',
     * which createOrder replaces with a side from the position sign.
     */
    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        ArrayList<PageConfigItem<? extends Object>> configItems = new ArrayList<PageConfigItem<? extends Object>>();

        Runnable buyRunnable = new Runnable() {
            @Override
            public void run() {
                createOrder('B', false, null);
            }
        };
        configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.BUY), PageConfigItem.ItemType.ACTION,
                buyRunnable, null, "Buy"));

        Runnable sellRunnable = new Runnable() {
            @Override
            public void run() {
                createOrder('S', false, null);
            }
        };
        configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.SELL), PageConfigItem.ItemType.ACTION,
                sellRunnable, null, "Sell"));

        Runnable closePositionRunnable = new Runnable() {
            @Override
            public void run() {
                createOrder('B', true, null);
            }
        };
        configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.CLOSE_POSITION), PageConfigItem.ItemType.ACTION,
                closePositionRunnable, null, "ClosePosition"));

        configItems.add(new PageConfigItem<Object>(PageConfigItem.ItemType.SEPARATOR));

        if (showIntegratedChart()) {
            Runnable chartSettingsRunnable = new Runnable() {
                @Override
                public void run() {
                    showDialog(40);
                }
            };
            configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.CHART_SETTINGS_2), PageConfigItem.ItemType.ACTION,
                    chartSettingsRunnable, null, "ChartSettings"));
        }

        Runnable customizePageRunnable = new Runnable() {
            @Override
            public void run() {
                openSectionsEditor();
            }
        };
        configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.CUSTOMIZE_PAGE),
                PageConfigItem.ItemType.ACTION, customizePageRunnable, null, "Sections"));

        return configItems;
    }

    /**
     * Both the permission and a BOND code match are required; createRecordListener uses this to
     * request the bond fields.
     */
    public static boolean isBondDataAllowed(String contractReqType) {
        return control().stopAuth().bondFundDataAllowed() &&
                SecType.BOND.matchesCode(contractReqType);
    }

    private PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
        ContractDetailsSection section = getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.getId());
        return section != null ? ((PerformanceDetailsPanel) section).getWebViewWrapper() : null;
    }

    private PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
        ContractDetailsSection section = getSection(CdSectionWrapperId.FUND.getId());
        return section != null ? ((FundDescriptionPage) section).getWebViewWrapper() : null;
    }

    private PerformanceDetailsWebViewWrapper getCalendarWebViewWrapper() {
        ContractDetailsSection section = getSection(CdSectionWrapperId.CALENDAR.getId());
        return section != null ? ((CalendarSection) section).getWebViewWrapper() : null;
    }

    /**
     * Maps a web tab type to the matching section's web view wrapper. An unknown type is logged as
     * fatal and returns null, as does a section that was never built.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(TabRequest.TabType screenType) {
        switch (screenType) {
            case PERF:
                return getPerformanceDetailsWebViewWrapper();
            case MFUNDS:
                return getFundDescriptionWebViewWrapper();
            case CALENDAR:
                return getCalendarWebViewWrapper();
            default:
                LOG.logFatal("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + screenType);
        }
        return null;
    }

    /**
     * Returns null, with an alert, when the id has no section or the section is not a web view
     * section.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
        ContractDetailsSection section = m_sections.get(sectionId);
        if (section instanceof WebViewSection) {
            return ((WebViewSection) section).getWebViewWrapper();
        }
        AppLog.logAlert("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
        return null;
    }

    /**
     * Null unless the related positions section was built, which only happens for future options.
     */
    public RelatedPositionsTableAdapter getRelatedPositionsTableModelAdapter() {
        return m_relatedPositionsSection == null ? null : m_relatedPositionsSection.getTableAdapter();
    }

    /**
     * Starts the widget activity with the widget name, the array of available widgets and the
     * subscription's ticker.
     */
    public void openTipRanks(TipRanksUrlFormer.WidgetType widget, CharSequence[] widgets) {
        Intent intent = new Intent(this, TipRanksActivity.class);
        intent.putExtra("tipranks_widget", widget.name());
        intent.putExtra("tipranks_widget_availability", widgets);
        intent.putExtra("ticker", m_subscription.ticker());
        startActivity(intent);
    }

    @Override
    public void exportToCalendar(String description, String location, long time) {
        CalendarEventHelper.insertEvent(description, location, time, this);
    }

    /**
     * Lifts scroll bit 2L during a section's expand or collapse, and remembers whether it was set.
     */
    @Override
    public void onStateChangeStarted(final String id, final ContractDetailsSection section, final boolean expanded) {
        m_programScrollDisabled = m_xScroll.isScrollBitSet(2L);
        if (m_programScrollDisabled) {
            m_xScroll.allowScroll(2L);
        }
    }

    /**
     * After expanding, scrolls just enough to bring the section's content into view. Example:
     * section top 1000, visible bottom 1200, content height 400 gives 1000 - 800 = 200 px down; a
     * zero or negative result does not scroll.
     */
    @Override
    public void onStateChangeFinished(final String id, final ContractDetailsSection section, final boolean expanded) {
        if (expanded) {
            int sectionHeight = section.contentHeight();
            if (sectionHeight != 0) {
                // scroll so that the expanded section is visible above the buttons panel
                Rect rc = new Rect();
                Rect rc2 = new Rect();
                section.getRootView().getGlobalVisibleRect(rc);
                m_xScroll.getGlobalVisibleRect(rc2);
                if (!m_buttonsPanel.isAllHidden()) {
                    // While any trade button is visible, the panel's height is added to the
                    // visible bottom, which lowers the computed scroll.
                    rc2.bottom += m_buttonsPanel.getContainer().getHeight();
                }
                int topY = rc.top - (rc2.bottom - sectionHeight);
                if (topY > 0) {
                    m_xScroll.scrollBy(0, topY);
                }
            }
        }
        // Puts bit 2L back only if onStateChangeStarted found it set.
        if (m_programScrollDisabled) {
            m_xScroll.stopScroll(2L);
        }
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    @Override
    public ContractDetailsEventListener eventListener() {
        return this;
    }

    @Override
    protected int listId() {
        return R.id.live_orders_list;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    /**
     * Trade buttons panel, holding the chart, buy and sell buttons and the not-tradable text.
     * updateButtons decides which of them show and keeps allHidden current for the scroll and
     * floating-button logic.
     */
    private final class ButtonsPanel {

        final int layoutId;
        private LinearLayout container;
        private View chartButton;
        private View buyButton;
        private View sellButton;
        private TextView notTradableText;

        private boolean allHidden;

        /**
         * Returns before wiring anything when the layout has no such view, which leaves the
         * container and button fields null.
         */
        private ButtonsPanel(int layoutId) {
            this.layoutId = layoutId;
            View view = findViewById(this.layoutId);
            if (view == null) {
                return;
            }
            this.container = (LinearLayout) view;
            this.chartButton = container.findViewById(R.id.full_chart);
            this.buyButton = container.findViewById(R.id.btn_buy);
            this.sellButton = container.findViewById(R.id.btn_sell);
            this.notTradableText = (TextView) container.findViewById(R.id.notAvailableForTrading);
            this.notTradableText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(ContractDetailsActivity2.this, notTradableText.getText().toString(), Toast.LENGTH_LONG).show();
                }
            });
            this.arrangeButtons();
            this.updateButtons();
        }

        public View getContainer() {
            return container;
        }

        boolean isAllHidden() {
            return this.allHidden;
        }

        /**
         * Re-adds the children in order: chart, then sell and buy (or buy and sell, depending on
         * the sell-buy setting), then the not-tradable text.
         */
        void arrangeButtons() {
            container.removeAllViews();
            boolean sellBuy = ApplicationSettings.instance.isTradeButtonSellBuy();
            container.addView(chartButton);
            if (sellBuy) {
                container.addView(sellButton);
                container.addView(buyButton);
            } else {
                container.addView(buyButton);
                container.addView(sellButton);
            }
            container.addView(notTradableText);

        }

        /**
         * One shared listener for the three buttons. Buy and Sell open a plain order, and Chart
         * opens the full-screen chart.
         */
        final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = view.getId();
                if (id == R.id.btn_buy) {
                    createOrder('B', false, null);
                } else if (id == R.id.btn_sell) {
                    createOrder('S', false, null);
                } else if (id == R.id.full_chart) {
                    showFullScreenChart();
                }
                container.requestLayout();
            }
        };

        /**
         * When trading is possible, buy and sell are shown and the chart button is hidden if the
         * chart is inline or the contract is a combo. Otherwise buy and sell are hidden and the
         * not-tradable text is resized and filled from the record's restriction tags.
         */
        void updateButtons() {
            if (showButtonsPanel()) {
                this.buyButton.setVisibility(View.VISIBLE);
                this.sellButton.setVisibility(View.VISIBLE);
                this.buyButton.setOnClickListener(buttonClickListener);
                this.sellButton.setOnClickListener(buttonClickListener);
                if (showIntegratedChart() || isComboLoaded()) {
                    this.chartButton.setVisibility(View.GONE);
                } else {
                    this.chartButton.setOnClickListener(buttonClickListener);
                }
                this.notTradableText.setVisibility(View.GONE);
            } else {
                this.buyButton.setVisibility(View.GONE);
                this.sellButton.setVisibility(View.GONE);
                if (showIntegratedChart() || isComboLoaded()) {
                    this.chartButton.setVisibility(View.GONE);
                    // With no chart button in the row, the text takes the error height and may use
                    // three lines; next to a chart button it gets the button height and two lines.
                    this.notTradableText.getLayoutParams().height = AppResources.getDimensionPixelSize(R.dimen.cd_error_height);
                    this.notTradableText.setMaxLines(3);
                } else {
                    this.chartButton.setOnClickListener(buttonClickListener);
                    this.notTradableText.getLayoutParams().height = AppResources.getDimensionPixelSize(R.dimen.ct_new_button_height);
                    this.notTradableText.setMaxLines(2);
                }

                // Tags are joined with "; ", so tags A and B give "A; B". With restriction data
                // but no tags, a generic message is shown; with no restriction data, the text is
                // hidden.
                if (m_record.getRestricted() != null) {
                    String[] tags = m_record.getTags();
                    if (tags != null) {
                        StringBuilder output = new StringBuilder();
                        for (int i = 0; i < tags.length; i++) {
                            output.append(tags[i]);
                            if (i < tags.length - 1) {
                                output.append("; ");
                            }
                        }
                        this.notTradableText.setText(output.toString());
                    } else {
                        this.notTradableText.setText(AppResources.getString(R.string.NOT_AVAILABLE_FOR_TRADING));
                    }
                    this.notTradableText.setVisibility(View.VISIBLE);
                } else {
                    this.notTradableText.setVisibility(View.GONE);
                }
            }

            // Only the chart, buy and sell buttons count toward allHidden. The not-tradable text
            // does not.
            allHidden = true;
            for (View button : new View[]{this.chartButton
                    , this.buyButton
                    , this.sellButton}) {
                if (button.getVisibility() == View.VISIBLE) {
                    allHidden = false;
                    break;
                }
            }
            container.requestLayout();
        }
    }

    /**
     * One-shot listener for the first layout pass. It sizes and refreshes the chart, marks layout
     * as done, and applies the first record update.
     */
    private class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            LOG.logDebug("onGlobalLayout");
            // Removing itself first means it runs only once, even though later layout passes still
            // happen.
            m_contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateChartSize();
            if (m_chartAdapter != null) {
                m_subscription.getChartSubscription().refreshChart();
            }
            m_globalLayoutListenerCalled = true;
            // The first UI update runs here, once views have sizes, rather than waiting for the
            // next record callback.
            updateFromRecordUi();
        }
    }
}
