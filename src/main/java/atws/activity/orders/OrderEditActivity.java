/*
 * Runs the order entry and order modify screen for one contract. It reads the contract, side,
 * size, order id, prices and market-data flags from the launching Intent, builds the sliders,
 * preview button, side spinner and the optional legs, bond and performance panels, and hands the
 * editing itself to an OrderEntryDataHolder. An OrderSubscription, reused when one is found and
 * created otherwise, holds the order rules, the order's quote and the record dispatchers. Its
 * callbacks (processOrderRules, onOrderSubmitted, updateFromRecord, onOrderPreviewData) feed the
 * data holder and then checkButtons, which works out which submit controls are visible. A null
 * m_orderId means a new order, and once a submission returns an id the screen switches to modify
 * and cancel mode.
 */
package atws.activity.orders;

import fields.FieldIds;
import fields.FieldSet;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;
import app.control.SessionManager;
import app.core.AppLog;
import app.core.Scheduler;
import app.core.StringUtils;
import app.order.ContractSummary;
import app.order.MuniCompliance;
import app.order.OrderChangeType;
import app.order.OrderRecord;
import app.order.PriceRules;
import app.order.OrderRulesResponse;
import app.order.OrderStatuses;
import app.order.OrderType2;
import app.order.QuoteView;
import af.preview.OrderPreviewRequest;

import account.Account;

import data.quote.Quote;
import app.color.Color2;

import app.prompt.ContractDetails;
import app.prompt.ContractInfo;
import app.prompt.SecType;

import web.request.TabRequest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.contractdetails.ComboLegOrdersPanel;
import atws.activity.contractdetails.PricePanelView;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.LegsDescriptionHelper;
import atws.activity.menu.NavigateAwayListener;
import atws.activity.performance.PerformanceDetailsLayout;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.section.WebViewWrapperProvider;
import atws.app.R;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.alert.AccountDialogs;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.liveorders.LiveOrdersTab;
import atws.shared.activity.orderparam.InvalidPresetsDialog;
import atws.shared.activity.orderparam.OrderData;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.activity.orderparam.OrderPreviewExpandHeader;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderMarker;
import atws.shared.activity.orderparam.OrderSubmitCallback;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.chart.ChartDataModel;
import atws.shared.chart.ChartPanelCallback;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.PriceType;
import atws.shared.connection.Providers;
import atws.shared.dialogs.ConfirmDialog;
import atws.shared.dialogs.IconDialog;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;
import atws.shared.recent.visited.RecentVisitedDatabase;
import atws.shared.recent.visited.RecentVisitedItem;
import atws.shared.ui.OrderEntryHeaderPanel;
import atws.shared.ui.component.RoundFrameLayout;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;
import atws.shared.sso.AssoAuthenticator;

import java.util.ArrayList;
import java.util.List;

import messages.InvalidDataException;
import messages.fields.MessageFields;

import org.json.JSONObject;

/**
 * Parameterised on OrderSubscription so that the base class and getSubscription deal in the same
 * subscription type. The listener interfaces let the chart trader panel, the record dispatchers,
 * the navigation menu and the page config menu call back into this screen. Most callbacks post
 * their work with runOnUiThread before touching views, so they may arrive on any thread.
 */
public class OrderEditActivity extends BaseWitchChildOrdersActivity<OrderSubscription>
    implements NavigateAwayListener, WebViewWrapperProvider, ContentHost, PageConfigHost, OrderMarker, ChartPanelCallback, RecordListener {

    /**
     * Market data fields requested for the contract record. onResumeGuarded builds a new FieldSet
     * from this one before adding bond and public fields, and setSnapshotListenerIfNeeded uses the
     * same base set for the snapshot dispatcher. The static set itself is only read.
     */
    private final static FieldSet FLAGS = new FieldSet(
            FieldIds.LAST_PRICE, FieldIds.BID_PRICE, FieldIds.ASK_PRICE, FieldIds.HIGH_PRICE, FieldIds.LOW_PRICE, FieldIds.CLOSE_PRICE, FieldIds.OPEN_PRICE, FieldIds.VOLUME,
            FieldIds.POSITION, FieldIds.AVG_PRICE, FieldIds.MARKET_VALUE, FieldIds.UNREALIZED_PNL, FieldIds.REALIZED_PNL, FieldIds.DAILY_PNL, FieldIds.DELTA,
            FieldIds.MARK_PRICE,
            FieldIds.HALT,
            FieldIds.DIVIDEND,
            FieldIds.CONTRACT_EXPIRY,
            FieldIds.OPTION_TYPE,
            FieldIds.STRIKE,
            FieldIds.ENTRIES);

    /**
     * The buying power dispatcher only needs the bid, because m_buyingPowerRecordListenable reads
     * nothing but BID_PRICE from the records it receives.
     */
    private static final FieldSet BUYING_POWER_FLAGS = new FieldSet(
            FieldIds.BID_PRICE
    );

    /**
     * Bundle keys shared by onSaveInstanceStateGuarded and onCreateGuarded. ORDER_ID is written
     * only when an order id exists, and it is read back only when the launching Intent carried no
     * order id.
     */
    private final static String ORDER_ID = "ORDER_ID";
    private final static String LOCAL_ORDER_ID_KEY = "LOCAL_ORDER_ID";
    private final static String ORDER_DATA = "ORDER_DATA";

    /**
     * Fragment tags let onCreateGuarded find cancel-time dialogs that were restored after
     * recreation and give them new positive-button Runnables bound to this activity instance.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
    /**
     * Looking these bottom sheets up by tag lets showMidPriceHelpDialog and
     * showFractionalSharesHelpDialog reuse a fragment that is already attached instead of stacking
     * a second copy.
     */
    private static final String MIDPRICE_HELP_TAG = "midPriceHelp";
    private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";

    private static final int WINDOW_LAYOUT_RES_ID = R.layout.order_entry;

    /**
     * Toolbar backgrounds for the two sides. They are resolved once from theme attributes in
     * onCreateGuarded and swapped whenever the side spinner changes the side.
     */
    private int m_buyBg;
    private int m_sellBg;
    /**
     * 'B' or 'S' once a side is known. The Intent default is 'B'. Any other value leaves the side
     * spinner unselected, selects the original title layout in customTitleLayoutId, skips toolbar
     * tinting, and makes the spinner listener ignore side changes.
     */
    private char m_side;
    /**
     * Shown for a new order. orderId hides it once the order has an id, and checkButtons hides it
     * again whenever a cancel or modify slider is visible.
     */
    private TwsSlider m_transmitSlider;
    /**
     * The modify slider and m_transmitCancelButton are shown together by checkButtons only when an
     * existing order has changed values and order rules are loaded.
     */
    private TwsSlider m_transmitModifySlider;
    private FloatingActionButton m_transmitCancelButton;
    private TwsSlider m_cancelSlider;
    private FloatingActionButton m_previewButton;
    private OrderPreviewExpandHeader m_previewHeader;
    /**
     * Used for bonds in place of the preview button. Completing the slide toggles the preview
     * instead of transmitting.
     */
    private TwsSlider m_muniPreviewButton;
    private TextView m_commissionCostsText;
    private View m_commissionShadow;
    /**
     * Built once at the end of onCreateGuarded and reused by updateCommissionIndicator, which only
     * swaps which spannable the commission text shows.
     */
    private SpannableString m_commissionFreeSpannable;
    private SpannableString m_commissionPreviewSpannable;
    /**
     * Spacer below the scroll content. The buttons panel layout listener sets its height, and
     * checkButtons hides it when every slider is gone, so content is not covered by the sliders.
     */
    private View m_placeHolder;

    private ContractRecord m_record;

    /**
     * Passed unchanged to the OrderSubscription constructor. It is copied into the restart Intent
     * only when it is not empty.
     */
    private String m_comboConidex;

    /**
     * Dialog id 20. updateExitDialog points its YES button and its dismiss action at the Runnable
     * that leaves the screen, so dismissing the dialog also leaves.
     */
    private SuppressibleDialog2 m_exitDialog;

    private OrderEntryHeaderPanel m_legsHeader;
    private OrderTableView m_bondDetailsHeader;
    private ComparableBondsView m_comparableBondsHeader;
    private PerformanceDetailsLayout m_performanceDetailsHeader;
    private ViewGroup m_comboLegDetails;

    /**
     * m_keyboardUp makes the price panel collapse only once each time the keyboard appears.
     * m_initialHeight holds the largest root layout height seen so far, used as the
     * keyboard-hidden reference.
     */
    private boolean m_keyboardUp = false;
    private Integer m_initialHeight = null;

    /**
     * Guards updateFromRecordUi so that the recent-visited database is written at most once per
     * activity instance.
     */
    private boolean m_addedToRecents = false;
    /**
     * Fields filled in onCreateGuarded from the Intent and the saved state, in that order, so that
     * saved values override launch values.
     */
    private ContractSelectedParcelable m_contract;
    private String m_partitionId;
    private OrderSubscription m_orderSubscription;
    private Quote m_contractDetails;
    /**
     * Null for a new order. The Intent value 0 is turned into null in onCreateGuarded, and orderId
     * sets the id after the first submission.
     */
    private Long m_orderId;
    private OrderEntryDataHolder m_dataHolder;
    /**
     * The absolute size from the Intent. The sign is dropped because the side comes separately.
     * getSubscription passes it to the subscription only when it is not zero.
     */
    private double m_predefinedSize;
    /**
     * Identifies this entry session in order requests. It is kept across recreation through the
     * saved Bundle and otherwise created from SystemClock.elapsedRealtime, so it stays the same
     * for the life of the screen.
     */
    private String m_localOrderId;
    /**
     * Order values restored from the saved Bundle. onResumeGuarded applies them once and then
     * clears the field, so a later resume does not overwrite the user's edits.
     */
    private OrderData m_orderData;

    private TransparentSlidingPaneLayout m_slidingPanel;
    private View m_overlay;
    private View m_indicator;
    private View m_tabs;
    private View m_chartTraderBtn;
    private FrameLayout m_slidingPanelRight;

    /**
     * Holds the UI flags that survive recreation: side, partition, expanded sections, checked
     * rows, preview, chart trader. onCreateGuarded replaces the default instance with the parcel
     * from the saved state.
     */
    private OrderEditState m_orderEditState = new OrderEditState();

    /**
     * Stored as a Boolean. Every use reads it through AppLog.orDefaultBoolean with false, so a
     * null value counts as not closing a position.
     */
    private Boolean m_closePosition;

    /**
     * Result of an editor started for a result. onActivityResultGuarded stores the request code
     * and value, and onResumeGuarded applies them to the matching row and resets the code to 0,
     * which means nothing is pending.
     */
    @Deprecated
    private int m_wheelRequestCode = 0;
    @Deprecated
    private Object m_wheelEditorResult;

    private AppBarLayout m_pricePanelHolder;
    private View m_lmtPriceEditorHolder;

    private View m_debitLabel;
    private View m_creditLabel;
    private View m_previewCreditLabel;
    private View m_previewDebitLabel;
    /**
     * The last legs text that was shown, after side replacements. updateFromRecordUi parses and
     * redraws the legs only when this text changes.
     */
    private String m_lastLegsDescription;

    private OrderTitleController m_titleViewModel;
    private PricePanelView m_pricePanel;
    /**
     * One-shot launch values. applyOrderTypeIfNeeded and applyInitialDominantPriceIfNeeded null
     * them once applied to a new order, so later rule updates do not apply them again.
     */
    private OrderType2 m_initialOrderType;
    private Double m_initialDominantPrice;
    /**
     * Whether the right chart trader panel is visible. showChartTrader keeps it in step with the
     * panel, applyAlpha does nothing while it is false, and it is saved in m_orderEditState.
     */
    private boolean m_chartTraderShown = false;
    private ChartPriceSelectFragment m_chartPriceSelectFragment;
    private int m_buyBlueStatusTint;
    private int m_sellRedStatusTint;

    private int m_buyBlue100;
    private int m_sellRed100;

    /**
     * Copy of the launch Intent with sameRecord forced on. m_mainOrderUpdater and onCreateGuarded
     * write the current order id into it, so a RESTART_ACTIVITY result reopens the same order.
     */
    private Intent m_restartIntent;

    public ContractRecord record() {
        return m_record;
    }

    /**
     * For indicative-only market data the live record is not what the price panel shows, so the
     * record is looked up again by conid through Control. Otherwise the live record is returned.
     */
    public ContractRecord getRecordOrSnapshot() {
        if (isIncompleteWithVdr()) {
            return Control.getInstance().findContract(m_record.getConid());
        }
        return m_record;
    }

    public Quote contractDetails() {
        return m_contractDetails;
    }

    protected char side() {
        return m_side;
    }

    @Override
    protected int listId() {
        return R.id.live_orders_list;
    }

    /**
     * Only a known side gets the spinner title layout with back navigation. Any other side value
     * falls back to the original layout.
     */
    @Override
    protected int customTitleLayoutId() {
        if (m_side == 'B' || m_side == 'S') {
            return R.layout.window_title_spinner_back;
        } else {
            return R.layout.window_title_spinner_back_original;
        }
    }

    public OrderEntryDataHolder dataHolder() {
        return m_dataHolder;
    }

    public RecordListener buyingPowerRecordListenable() {
        return m_buyingPowerRecordListenable;
    }

    public RecordListener snapshotListenable() {
        return m_snapshotListenable;
    }

    private DrawerLayout getDrawerLayout() {
        return navigationDrawer().getDrawerLayout();
    }

    /**
     * An order counts as done only when its quote exists, is available, and its last trade status
     * is a done status. A null quote gives false.
     */
    private boolean isOrderDone(QuoteView gq) {
        return gq != null && gq.isAvailable() && OrderStatuses.isDoneStatus((String) gq.getLastTrade());
    }

    /**
     * Setup order matters here. The restart Intent is built first, the saved state is read before
     * the data holder is created, and the side, partition and order id from the saved state
     * override those from the Intent. Views and listeners are wired before the subscription is
     * fetched, and the saved cancel-time dialogs are rebound last.
     */
    @Override
    protected void onCreateGuarded( Bundle savedState ) {
        // A single adapter instance is shared by the data holder and the preview header, so both
        // see the same activity.
        final OrderEditActivityAdapter editActivityAdapter = new OrderEditActivityAdapter(this);
        // ADJUST_RESIZE makes the window shrink when the keyboard opens. That shrink is what the
        // root layout listener below measures to decide whether the keyboard is up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final Intent intent = getIntent();
        // Built before anything reads the saved state, so that a restored order id can then be
        // written into it.
        m_restartIntent = createIntentForRestart();

        m_contract = ContractSelectedParcelable.fromIntent(intent);

        if (savedState != null) {
            // The parcel replaces the default OrderEditState, and every later read in this method
            // sees the restored flags.
            m_orderEditState = savedState.getParcelable("atws.act.order.edit_state");
        }
        m_side = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
        m_comboConidex = intent.getStringExtra("atws.activity.order.open.combo.conid");
        // Double.MAX_VALUE stands for no initial price. AppLog.isNullOrUnset below and
        // applyInitialDominantPriceIfNeeded use it to tell whether a price was supplied.
        m_initialDominantPrice = intent.getDoubleExtra("atws.act.order.initial_dominant_price", Double.MAX_VALUE);
        // When no order type is given, the type falls back to LIMIT if an initial price was
        // supplied, and to NONE otherwise. An explicit type from the Intent is kept as is.
        OrderType2 initialOrderType = OrderType2.fromApiName(intent.getStringExtra("atws.act.order.initial.order.type"));
        if (OrderType2.isNone(initialOrderType)) {
            if (AppLog.isNullOrUnset(m_initialDominantPrice)) {
                initialOrderType = OrderType2.NONE;
            } else {
                initialOrderType = OrderType2.LIMIT;
            }
        }
        m_initialOrderType = initialOrderType;
        m_record = Control.getInstance().getContractRecord( m_contract );
        final String mktDataAvailability = intent.getStringExtra("atws.form.quotes.mktDataAvailability");
        // The record's market data availability is overwritten only when the Intent supplies a
        // non-empty value. Otherwise the record keeps what it already has.
        if (AppLog.isNotEmpty(mktDataAvailability)) {
            m_record.setMktDataAvailability(mktDataAvailability);
        }

        setContentView(WINDOW_LAYOUT_RES_ID);

        m_pricePanelHolder = (AppBarLayout) findViewById(R.id.appBarLayout);
        if (isAndroid7OrOlder()) {
            m_pricePanelHolder.setStateListAnimator(null);
        }

        m_buyBlueStatusTint = UiUtils.resolveThemeColor(this, R.attr.buy_blue_statusbar);
        m_sellRedStatusTint = UiUtils.resolveThemeColor(this, R.attr.common_red_statusbar);

        m_buyBlue100 = UiUtils.resolveThemeColor(this, R.attr.buy_blue_100);
        m_sellRed100 = UiUtils.resolveThemeColor(this, R.attr.common_red_100);

        m_buyBg = UiUtils.resolveThemeColor(this, R.attr.buy_blue_background);
        m_sellBg = UiUtils.resolveThemeColor(this, R.attr.common_red_background);

        m_contractDetails = m_contract.getQuote();

        final View pricePanel = findViewById(R.id.pricePanel);
        final ContractInfo contractInfo = m_contract.getQuoteItem();
        // Indicative-only availability puts the price panel into snapshot mode from the start.
        final boolean incompleteWithVdr = isIncompleteWithVdr();

        m_pricePanel = new PricePanelView(this, pricePanel, contractInfo, incompleteWithVdr);
        // In indicative-only mode, a tap asks the subscription for a snapshot. The panel shows
        // loading and the chart refreshes only when requestSnapshot returns true. With any other
        // availability, the tap opens SnapshotDialog for the conid.
        m_pricePanel.setSnapshotClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isIncompleteWithVdr()) {
                    if (m_orderSubscription.requestSnapshot()) {
                        m_pricePanel.showLoading();
                        if (m_chartPriceSelectFragment != null) {
                            m_chartPriceSelectFragment.refreshChart();
                        }
                    }
                } else {
                    SnapshotDialog.show(OrderEditActivity.this, m_record.getConid(), m_record.getGamma());
                }
            }
        });
        m_pricePanel.setBondReportClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.logActivityEvent(OrderEditActivity.this, m_record.getSector());
            }
        });
        m_pricePanel.setSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeFullSearch();
            }
        });

        final ViewGroup oeScrollPanel = (ViewGroup)findViewById(R.id.oe_scroll);
        // The listener watches layouts of the scrolling order panel and is given the price panel
        // as well.
        final ScrollFlagsLayoutListener scrollFlagsLayoutListener = new ScrollFlagsLayoutListener(pricePanel, oeScrollPanel);
        oeScrollPanel.getViewTreeObserver().addOnGlobalLayoutListener(scrollFlagsLayoutListener);

        // Math.abs drops the sign of the size, for example -100 becomes 100. The side comes from
        // its own extra.
        m_predefinedSize = Math.abs(intent.getDoubleExtra("atws.act.contractdetails.orderSize", 0));
        m_closePosition = Boolean.valueOf(intent.getBooleanExtra("atws.act.contractdetails.orderClose", false));
        // A missing extra reads as 0, which later means a new order.
        m_orderId = Long.valueOf(intent.getLongExtra("atws.act.order.orderId", 0));
        m_partitionId = intent.getStringExtra("atws.pportfolio.partition.id");

        if (savedState != null) {
            m_localOrderId = savedState.getString(LOCAL_ORDER_ID_KEY);
            m_orderData = savedState.getParcelable(ORDER_DATA);

            // Only when the Intent had no order id. An order submitted before recreation is then
            // known only from the saved state, and the restart Intent is updated so that a restart
            // reopens it for modification.
            if (m_orderId.longValue() == 0) {
                m_orderId = Long.valueOf(savedState.getLong(ORDER_ID));
                m_restartIntent.putExtra("atws.act.order.orderId", m_orderId.longValue());
            }
        }

        // A partition id from the saved state overrides the one from the Intent. An empty saved id
        // leaves the Intent value in place.
        String partitionId = m_orderEditState.getPartitionId();
        if (AppLog.isNotEmpty(partitionId)) {
            m_partitionId = partitionId;
        }

        if (m_localOrderId == null) {
            m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }

        // The holder starts not ready. onResumeGuarded and processOrderRules mark it ready once
        // rules or the existing order's quote are available.
        m_dataHolder = new OrderEntryDataHolder(editActivityAdapter);
        m_dataHolder.setRowsEnabled(m_orderEditState.isRowsEnabled());
        m_dataHolder.setOrderReady(false);

        m_creditLabel = findViewById(R.id.order_entry_credit_label);
        m_debitLabel = findViewById(R.id.order_entry_debit_label);

        m_previewCreditLabel = findViewById(R.id.order_preview_credit_label);
        m_previewDebitLabel = findViewById(R.id.order_preview_debit_label);

        m_lmtPriceEditorHolder = findViewById(R.id.LmtPriceEditorHolder);

        m_transmitSlider = (TwsSlider) findViewById(R.id.SliderTransmit);
        m_transmitModifySlider = (TwsSlider) findViewById(R.id.SliderTransmitModify);
        m_transmitCancelButton = (FloatingActionButton) findViewById(R.id.ButtonTransmitCancel);
        UiUtils.setContentDescriptionPair(m_transmitCancelButton, null, "TRANSMIT_CANCEL_BTN");
        m_cancelSlider = (TwsSlider) findViewById(R.id.SliderCancel);

        m_previewButton = (FloatingActionButton) findViewById(R.id.ButtonPreview);
        UiUtils.setContentDescriptionPair(m_previewButton, null, "PREVIEW_BTN");
        m_muniPreviewButton = (TwsSlider) findViewById(R.id.MuniPreviewButton);

        // All three sliders and the muni preview slider share one listener, which tells them apart
        // by view identity. The two buttons share m_buttonListener in the same way.
        m_transmitSlider.setOnSubmitListener(m_sliderListener);
        m_transmitModifySlider.setOnSubmitListener(m_sliderListener);
        m_transmitCancelButton.setOnClickListener(m_buttonListener);
        m_cancelSlider.setOnSubmitListener(m_sliderListener);
        m_previewButton.setOnClickListener(m_buttonListener);
        m_previewHeader = new OrderPreviewExpandHeader(editActivityAdapter);
        m_muniPreviewButton.setOnSubmitListener(m_sliderListener);

        // In basic display mode the sliders act as buttons, and m_orderTransmitTask also asks for
        // confirmation through dialog 11 before transmitting.
        final boolean isAccessibilityMode = ApplicationSettings.instance.isBasicDisplayMode();
        m_transmitSlider.setAccessibilityMode(isAccessibilityMode);
        m_transmitModifySlider.setAccessibilityMode(isAccessibilityMode);
        m_cancelSlider.setAccessibilityMode(isAccessibilityMode);

        m_commissionCostsText = (TextView) findViewById(R.id.commission_costs);
        m_commissionShadow = findViewById(R.id.commission_costs_shadow);

        // A zero id becomes null and the new-order transmit slider is bound. A real id locks the
        // editors and binds the modify slider instead.
        if (m_orderId.longValue() == 0) {
            m_orderId = null;
            m_dataHolder.bindSlider(m_transmitSlider);
            m_dataHolder.updatePreviewButton(m_previewButton);
            checkButtons();
        } else {
            m_dataHolder.lockEditors();
            m_dataHolder.bindModifySlider(m_transmitModifySlider);
        }

        m_dataHolder.setAttachedVisible(m_orderEditState.isAttachedVisible());
        m_dataHolder.setIBotVisible(m_orderEditState.isIBotVisible());
        m_dataHolder.setCashQtyMode(m_orderEditState.isCashQtyMode());

        // A side saved in the state wins over the Intent side. '\0' means no side was saved.
        char orderSide = m_orderEditState.getSide();
        if (orderSide != '\0') {
            m_side = orderSide;
        }

        AppLog.logWithFlag("Order edit (for " +contractInfo.toString()+ "). Side: "+ m_side, true);

        // The toolbar tint, the status bar tint and the holder's side are applied only for a known
        // side.
        if ( m_side == 'B' || m_side == 'S' ) {
            getTwsToolbar().setBackgroundColor('B' == m_side ? m_buyBg : m_sellBg);
            tintStatusBar('B' == m_side ? m_buyBlueStatusTint : m_sellRedStatusTint);
            m_dataHolder.setSide(m_side);
            m_dataHolder.bindSlider(m_transmitSlider);
            m_dataHolder.updatePreviewButton(m_previewButton);
        }

        if (m_contract.getContractDetails().isCombo()) {
            final ViewStub comboLegsHolder = (ViewStub) findViewById(R.id.combo_legs_holder);
            // After inflation the stub is replaced in the view tree, so findViewById returns null
            // for it and the legs panel is inflated at most once.
            if (comboLegsHolder != null) {
                comboLegsHolder.setLayoutResource(R.layout.order_entry_legs);
                View view = comboLegsHolder.inflate();

                m_legsHeader = new OrderEntryHeaderPanel(view, R.id.legs_description, R.id.legs_description, AppResources.getString(R.string.LEGS_HEADER), m_orderEditState.isLegsExpanded());
                m_comboLegDetails = (LinearLayout) findViewById(R.id.legs_description);
            }
        }
        // Each of these inflates its section only if its container is not already in the layout.
        // updateFromRecordUi calls two of them again when the record later becomes eligible.
        inflatePerformanceDetailsIfNeeded();
        inflateBondDetailsIfNeeded();
        inflateComparableBondsIfNeeded();

        /* setup custom title with spinner */
        FrameLayout frameTitle = (FrameLayout) getTwsToolbar().getTitleView();
        // The custom title layout puts the spinner as the first child of the title frame.
        Spinner orderSpinner = (Spinner) frameTitle.getChildAt(0);

        // Each label has a trailing space appended. The selection listener compares positions, not
        // text, so the space does not affect the side chosen.
        final String buy = AppResources.getString(R.string.BUY_ORDER) + " ";
        String sell = AppResources.getString(R.string.SELL_ORDER) + " ";

        final String[] orders = { buy, sell };
        final ArrayAdapter<String> sideAdapter = new ArrayAdapter<String>(this, R.layout.order_header_text, orders);
        sideAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        orderSpinner.setAdapter( sideAdapter );

        if (m_side == 'B') {
            orderSpinner.setSelection(sideAdapter.getPosition(buy));
        } else if (m_side == 'S') {
            orderSpinner.setSelection(sideAdapter.getPosition(sell));
        }

        orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The buy position maps to 'B' and any other position to 'S'. Selecting the side
                // that is already active changes nothing.
                char newSide = (i == sideAdapter.getPosition(buy) ? 'B' : 'S');
                if (newSide != m_side) {
                    // A side change repaints the toolbar and status bar, collapses the preview,
                    // updates the holder and the subscription, rebinds the transmit slider,
                    // refreshes the title, resends the quantity and credit/debit label, and then
                    // asks for new rules for that side.
                    if (m_side == 'B' || m_side == 'S') {
                        AppLog.logWithFlag("Order edit (for " + contractInfo.toString() + "). Side changed. New side: " + newSide + ". Old side: " + m_side, true);
                        m_side = newSide;
                        getTwsToolbar().setBackgroundColor('B' == m_side ? m_buyBg : m_sellBg);
                        tintStatusBar('B' == m_side ? m_buyBlueStatusTint : m_sellRedStatusTint);
                        m_dataHolder.setSubmitSlider(false);
                        m_dataHolder.setSide(m_side);
                        m_orderSubscription.setSide(m_side);
                        m_dataHolder.bindSlider(m_transmitSlider);
                        m_dataHolder.updatePreviewButton(m_previewButton);
                        m_titleViewModel.setDescriptionText(m_titleViewModel.getTitleText(), m_side);
                        onQuantityChanged(m_dataHolder.getQuantity());
                        checkLimitPriceCreditDebitLabel();
                        reRequestOrderRulesOnSideChange();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Created after the spinner listener is attached. The listener reads m_titleViewModel only
        // when a selection changes.
        m_titleViewModel = new OrderTitleController(frameTitle, m_pricePanelHolder, getTwsToolbar().getSearchView());
        m_titleViewModel.setLabelText(AppResources.getString(R.string.ORDER_STATUS));
        m_titleViewModel.setDescriptionText(m_contract.getContractDetails().getSymbol(), m_side);
        /* End "custom title with spinner" setup */

        final OrderSubscription subscription = getSubscription();

        // When true, the subscription is told to reuse the same record. createIntentForRestart
        // always sets this extra to true.
        subscription.setSameRecord(intent.getBooleanExtra("atws.activity.orders.sameRecord", false));

        // Dialog id 20. onCreateDialog returns this instance and onPrepareDialog refreshes its
        // actions. updateExitDialog(null) points them at m_exit until navigateAway supplies
        // another Runnable.
        m_exitDialog = new SuppressibleDialog2(this, 20);
        m_exitDialog.setMessageId(R.string.ARE_YOU_SURE_YOU_WANT_TO_LEAVE);
        updateExitDialog( null );

        m_placeHolder = findViewById(R.id.placeholder);

        final View buttonsPanel = findViewById(R.id.order_edit_buttons);
        // The placeholder height is the buttons panel height less the transmit slider's top
        // offset, for example 200 minus 40 gives 160. It changes only when that value differs,
        // which avoids layout loops.
        buttonsPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int heightDiff = bottom - top - m_transmitSlider.getTop();
                if (m_placeHolder.getLayoutParams().height != heightDiff) {
                    m_placeHolder.getLayoutParams().height = heightDiff;
                    m_placeHolder.requestLayout();
                }
            }
        });

        final ViewGroup rootLayout = (ViewGroup)findViewById(R.id.root_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The reference height only grows, so the height seen with the keyboard hidden is
                // kept after the keyboard opens.
                if (m_initialHeight == null || m_initialHeight < rootLayout.getHeight()) {
                    m_initialHeight = rootLayout.getHeight();
                    AppLog.logWithFlag("initialHeight=" + m_initialHeight, true);
                }

                int rootLayoutHeight = rootLayout.getHeight();

                // the keyboard is considered up when the root layout shrank noticeably
                final boolean showButtonsPanel = m_initialHeight <= rootLayoutHeight * 1.15;

                if (AppLog.isEnabled()) {
                    AppLog.logWithFlag("initialHeight=" + m_initialHeight + "; rootLayoutHeight="+rootLayoutHeight + " -> showButtonsPanel="+showButtonsPanel, true);
                }

                if (showButtonsPanel) {
                    if (m_chartTraderShown) updateChartSize();
                    // Showing the panel is posted to the next frame, while hiding it happens at
                    // once. With the chart trader shown, its button is hidden when the buttons
                    // panel returns.
                    buttonsPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.setVisibleOrGone(buttonsPanel, showButtonsPanel);
                            if (m_chartTraderShown) {
                                UiUtils.setVisibleOrGone(m_chartTraderBtn, !showButtonsPanel);
                            }
                        }
                    });
                    m_keyboardUp = false;
                } else {
                    AppLog.warn("Keyboard up - don't show the submit slider");

                    UiUtils.setVisibleOrGone(buttonsPanel, showButtonsPanel);
                    if (m_chartTraderShown) {
                        // While the keyboard is up, the chart trader button is visible only if the
                        // focused view carries the chart-trader-capable tag.
                        View currentFocus = getCurrentFocus();
                        UiUtils.setVisibleOrGone(m_chartTraderBtn, currentFocus != null && AppResources.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(currentFocus.getTag()));
                    }

                    // The price panel collapses once per keyboard appearance, and only when a view
                    // holds focus.
                    if (getCurrentFocus() != null && !m_keyboardUp) {
                        m_pricePanelHolder.setExpanded(false);
                        m_keyboardUp = true;
                    }

                    if (m_chartTraderShown) {
                        updateChartSize();
                    } else {
                        UiUtils.setVisibleOrGone(m_chartTraderBtn, false);
                    }
                }
            }
        });
        String loginName = Control.getInstance().getLoginName();

        TextView watermark = (TextView) findViewById(R.id.watermark_text);

        // The login name is shown upper-cased as a watermark. The view is hidden when no login
        // name is known.
        if (AppLog.isNotEmpty(loginName)) {
            watermark.setText(loginName.toUpperCase());
        } else {
            watermark.setVisibility(View.GONE);
        }

        initOrders();

        // The child orders list is set up only when the subscription already has combo leg
        // details.
        ComboLegOrdersPanel contractDetails = subscription.getContractDetails();
        if (contractDetails != null)
            initOrdersList( contractDetails );

        updateOrdersTableHeight();

        // The price panel icon and the title description are shown only when
        // stopAuth().getSessionTracker() returns true.
        boolean pricePanelExpanded = Control.getInstance().stopAuth().getSessionTracker();
        m_pricePanel.setIconVisibility(pricePanelExpanded ? View.VISIBLE : View.GONE);
        if (m_titleViewModel != null) {
            m_titleViewModel.setShowDescription(pricePanelExpanded);
        }

        // Uses the same startSecureConnect check that decides, in wrapInSlidingPaneIfNeeded,
        // whether the sliding pane and chart panel exist at all.
        showChartTrader(Control.getInstance().stopAuth().startSecureConnect());

        // In this sliding layout an open pane means the main content covers the screen and the
        // chart is slid away, so closeRightPanel calls openPane. This happens only on a fresh
        // start, and onRestoreInstanceState decides after recreation.
        if (m_slidingPanel != null && savedState == null) {
            // always keep closed on the first start
            closeRightPanel();
        }

        // Cancel-time dialogs restored by the fragment manager keep no listener bound to this new
        // activity, so the positive and negative actions are set again here.
        ManualCancelTimeDialog manualCancelTimeDialog = (ManualCancelTimeDialog) getSupportFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        if (manualCancelTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelTimeDialog, manualCancelTimeRunnable(manualCancelTimeDialog));
        }

        ManualCancelTimeDialog manualCancelAllTimeDialog = (ManualCancelTimeDialog) getSupportFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (manualCancelAllTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelAllTimeDialog, manualCancelAllTimeRunnable(manualCancelAllTimeDialog));
        }

        String commissionCosts = AppResources.getString(R.string.COMMISSION_COSTS);
        m_commissionFreeSpannable = new SpannableString(commissionCosts + " " + AppResources.getString(R.string.FREE));
        // The bold span starts at the label's length, so it covers the added space and the suffix.
        // With a 10-character label, the span runs from index 10 to the end.
        m_commissionFreeSpannable.setSpan(new StyleSpan(Typeface.BOLD), commissionCosts.length(), m_commissionFreeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        m_commissionPreviewSpannable = new SpannableString(commissionCosts + " " + AppResources.getString(R.string.PREVIEW_TO_ESTIMATE));
        m_commissionPreviewSpannable.setSpan(new ForegroundColorSpan(UiUtils.resolveThemeColor(this, R.attr.colorAccent)), commissionCosts.length(), m_commissionPreviewSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Runs after onCreateGuarded. The chart panel stays open after recreation only if the saved
     * state says the chart trader was shown.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (m_slidingPanel != null && !m_orderEditState.isChartTraderShown()) {
            closeRightPanel();
        }
    }

    /**
     * The observer is registered only by the call that creates the adapter, so repeated calls do
     * not add it twice. A failure to register is logged and not rethrown.
     */
    @Override
    protected void initOrdersList(LiveOrdersTab contract) {
        boolean needsObserver = (adapter() == null);
        super.initOrdersList(contract);

        BindableTableAdapter createdAdapter = adapter();

        if ( createdAdapter != null && needsObserver ) {
            try {
                createdAdapter.registerDataSetObserver(m_childOrdersObserver);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * A restored ChartPriceSelectFragment may attach before onCreateGuarded finishes. It is linked
     * to the existing subscription's OrderEditPanel only if that subscription and panel already
     * exist, and onStart finishes the link otherwise.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChartPriceSelectFragment) {
            m_chartPriceSelectFragment = (ChartPriceSelectFragment) fragment;
            OrderSubscription orderSubscription = locateSubscription();
            if (orderSubscription != null) {
                OrderEditPanel chartSubscription = orderSubscription.getOrderActivity();
                if (chartSubscription != null) {
                    m_chartPriceSelectFragment.setSubscription(chartSubscription);
                }
            }
        }
    }

    /**
     * Links the fragment and the subscription in whichever direction is missing. The subscription
     * takes the fragment's panel if it has none, and otherwise pushes its own panel to the
     * fragment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (m_chartPriceSelectFragment != null) {
            OrderSubscription orderSubscription = getSubscription();
            OrderEditPanel chartSubscription = orderSubscription.getOrderActivity();
            if (chartSubscription == null) {
                orderSubscription.setOrderActivity(m_chartPriceSelectFragment.getSubscription());
            } else {
                m_chartPriceSelectFragment.setSubscription(chartSubscription);
            }
        }
    }

    @Override
    public void closeRightPanel() {
        if (m_slidingPanel != null) {
            m_slidingPanel.openPane();
        }
    }

    /**
     * Copies only the launch extras needed to reopen the same contract and side. The initial order
     * type and both dominant-price extras are not copied, so a restart opens without them. The
     * order id defaults to 0, and the combo and partition ids are added only when not empty.
     */
    private Intent createIntentForRestart() {
        Intent intent = new Intent(this, OrderEditActivity.class);

        Intent mainIntent = getIntent();

        Bundle extras = mainIntent.getExtras();

        intent.putExtra("atws.contractdetails.data", (Parcelable) extras.getParcelable("atws.contractdetails.data"));
        intent.putExtra("atws.act.contractdetails.orderSize", extras.getDouble("atws.act.contractdetails.orderSize"));
        intent.putExtra("atws.act.contractdetails.orderSide", extras.getChar("atws.act.contractdetails.orderSide"));
        intent.putExtra("atws.act.contractdetails.orderClose", extras.getBoolean("atws.act.contractdetails.orderClose"));
        intent.putExtra("atws.activity.orders.sameRecord", true);
        intent.putExtra("atws.form.quotes.mktDataAvailability", extras.getString("atws.form.quotes.mktDataAvailability"));
        intent.putExtra("atws.act.contractdetails.orderOrigin", extras.getString("atws.act.contractdetails.orderOrigin"));
        intent.putExtra("atws.act.order.orderId", extras.getLong("atws.act.order.orderId", 0));

        String comboConidEx = extras.getString("atws.activity.order.open.combo.conid");
        if (AppLog.isNotEmpty(comboConidEx)) {
            intent.putExtra("atws.activity.order.open.combo.conid", comboConidEx);
        }

        String partitionId = extras.getString("atws.pportfolio.partition.id");
        if (AppLog.isNotEmpty(partitionId)) {
            intent.putExtra("atws.pportfolio.partition.id", partitionId);
        }
        return intent;
    }

    /**
     * Inflated at most once: the stub is used only while the container is absent. The subscription
     * is told to show performance details right after the panel is built.
     */
    private void inflatePerformanceDetailsIfNeeded() {
        if (PerformanceDetailsWebAppSubscription.isAllowed(m_record.getMktDataAvailability()) && findViewById(R.id.performance_details_container) == null) {
            ViewStub performanceViewStub = (ViewStub) findViewById(R.id.performance_details);
            if (performanceViewStub != null) {
                String name = AppResources.getString(R.string.PERFORMANCE_DETAILS);
                performanceViewStub.setLayoutResource(R.layout.performance_details);
                View performanceLayoutView = performanceViewStub.inflate();
                PerformanceDetailsWebViewWrapper viewWrapper = new PerformanceDetailsWebViewWrapper(performanceLayoutView, this);
                m_performanceDetailsHeader = new PerformanceDetailsLayout(viewWrapper, performanceLayoutView, R.id.web_app_container, R.id.tws_web_view, name, m_orderEditState.isPerformanceExpanded());
                getSubscription().showPerformanceDetails();
            }
        }
    }

    /**
     * Only for bond records. The table receives the current record at once, and updateFromRecordUi
     * refreshes it on each record update.
     */
    private void inflateBondDetailsIfNeeded() {
        if (SecType.isBondRecord(record()) && findViewById(R.id.bond_details_container) == null) {
            ViewStub bondDetails = (ViewStub) findViewById(R.id.bond_details_stub);
            if (bondDetails != null) {
                String name = AppResources.getString(R.string.BOND_DETAILS);
                bondDetails.setLayoutResource(R.layout.bond_details);
                View bondDetailsContainer = bondDetails.inflate();
                m_bondDetailsHeader = new OrderTableView(this, bondDetailsContainer, R.id.bond_data_column1, R.id.bond_details_container, name, m_orderEditState.isBondDetailsExpanded());
                m_bondDetailsHeader.setData(m_record);
            }
        }
    }

    /**
     * Only for bond records. Its content is filled later by showComparableBonds, once order rules
     * and the side are known.
     */
    private void inflateComparableBondsIfNeeded() {
        if (SecType.isBondRecord(record()) && findViewById(R.id.comparable_bonds_container) == null) {
            ViewStub bondDetails = (ViewStub) findViewById(R.id.comparable_bonds_stub);
            if (bondDetails != null) {
                String name = AppResources.getString(R.string.COMPARABLE_BONDS);
                bondDetails.setLayoutResource(R.layout.comparable_bonds);
                View compatbonds = bondDetails.inflate();
                m_comparableBondsHeader = new ComparableBondsView(this, compatbonds, R.id.comparable_bonds_holder, R.id.comparable_bonds_container, name, m_orderEditState.isComparableBondsExpanded());
            }
        }
    }

    /**
     * Pending holder work is cancelled and the performance web view wrapper is destroyed when the
     * screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (m_dataHolder != null) {
            m_dataHolder.cancelPending();
        }
        if (m_performanceDetailsHeader != null) {
            PerformanceDetailsWebViewWrapper model = m_performanceDetailsHeader.getWebViewWrapper();
            if (model != null) {
                model.destroy();
            }
        }
    }

    /**
     * The toolbar navigation icon follows the back-key path, so the chart panel and the exit
     * confirmation behave the same as for the hardware back key.
     */
    @Override
    protected void setupNavMenuClickListener() {
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    /**
     * Reapplies everything that may have arrived or been restored while the screen was away:
     * rules, restored or default order data, editor results, checked rows, the existing order's
     * quote, ready state, dispatchers and preview. It returns early when onCreateGuarded did not
     * create the data holder.
     */
    @Override
    protected void onResumeGuarded() {
        if (m_dataHolder == null) {
            return;
        }
        // Called so that the subscription exists before the fields below read m_orderSubscription.
        getSubscription();

        if (m_orderId == null) {
            m_titleViewModel.setUseSpinner(true);
        } else {
            m_titleViewModel.setUseSpinner(false);
            orderId(m_orderId);
            // Binding the modify slider is posted so that it runs after the slider has been laid
            // out.
            m_transmitModifySlider.post(new Runnable() {
                @Override
                public void run() {
                    m_dataHolder.bindModifySlider(m_transmitModifySlider);
                }
            });
        }

        // Rules can arrive while the screen is not showing. They are applied here only if the
        // holder does not have any yet.
        if (m_orderSubscription.getOrderRules() != null && !m_dataHolder.hasOrderRules()) {
            m_dataHolder.applyRulesForSide(m_orderSubscription.getOrderRules(), m_side);
        }

        // Restored order data is applied once and then dropped; default data is applied only for a
        // new order whose rules are present but came in while no screen could apply them.
        if (m_orderData != null) {
            m_dataHolder.applyOrderData(m_orderData);
            m_orderData = null;
        } else if (m_orderId == null && m_orderSubscription.getOrderRules() != null && !m_orderSubscription.isSimulated()) {
            updateFromDefaultData();
        }

        if (m_wheelRequestCode != 0) {
            m_dataHolder.setRowValueByType(m_wheelRequestCode, m_wheelEditorResult);
            m_wheelRequestCode = 0;
        }

        // The saved array has one entry per row, in the order onSaveInstanceStateGuarded wrote it,
        // so this relies on the holder having the same rows. A row becomes editable if it was
        // editable before or now, and the flags are cleared after this one use.
        boolean[] checked = m_orderEditState.getCheckedFlags();

        if (checked != null) {
            for (int i = 0; i < m_dataHolder.size(); i++) {
                EditRow<?> field = (EditRow<?>) m_dataHolder.get(i);
                field.setEditable(field.isEditable() || checked[i]);
                field.onDismiss();
            }
            m_orderEditState.setCheckedFlags((boolean[]) null);
        }

        // For an existing order with a guarded quote, the holder takes the order's values, the
        // done status is checked, and rows are refreshed for the order's type.
        if (isOrderEditModeWithRecord() && m_orderSubscription.getQuote() instanceof QuoteView.GuardedQuoteView) {
            m_dataHolder.setOrderAbstract(m_orderSubscription.getQuote());
            checkOrderIsDone((String) m_orderSubscription.getQuote().getLastTrade());
            m_dataHolder.onRowChanged(m_orderSubscription.getQuote().getOrderType(), true);
        }

        m_dataHolder.scheduleVisibilityCheck();
        // Ready means a new order with rules loaded, or an existing order whose quote is
        // available.
        m_dataHolder.setOrderReady((m_orderId == null && m_orderSubscription.getOrderRules() != null) || isOrderEditModeWithRecord());
        m_dataHolder.reRequestRules();
        m_dataHolder.refreshAfterLayout();
        checkButtons();
        m_dataHolder.updateRowsState();

        // The contract data dispatcher is created once per subscription. Public fields are added
        // when bonds are allowed, second bid/ask, last size and tradable when bond data is
        // allowed, and the bond table's own fields when that table exists.
        if (getSubscription().getContractData() == null) {
            final PersistentStore settings = UserPersistentStorage.getStore();
            final FieldSet flags = new FieldSet(FLAGS);
            if (settings != null && settings.isBondAllowed()) {
                flags.addAll(SessionManager.PUBLIC_FIELDS.getFieldIds());
            }

            if (ContractDetailsActivity2.isBondDataAllowed(m_record.getSecType())) {
                flags.add(FieldIds.BID2);
                flags.add(FieldIds.ASK2);
                flags.add(FieldIds.LAST_SIZE);

                flags.add(FieldIds.TRADABLE);
            }

            if (m_bondDetailsHeader != null) {
                flags.addAll(m_bondDetailsHeader.getModel().getFieldIds());
            }

            getSubscription().setContractData(new RecordDispatcher(this, flags));
        }

        // Created once per subscription. It feeds m_buyingPowerRecordListenable rather than this
        // activity.
        if (getSubscription().getPriceDispatcher() == null) {
             FieldSet flags = new FieldSet(BUYING_POWER_FLAGS);
             getSubscription().setOrderData(new RecordDispatcher(m_buyingPowerRecordListenable, flags));
        }

        setSnapshotListenerIfNeeded();

        if (m_orderSubscription.getOrderRules() != null && m_comparableBondsHeader != null) {
            m_comparableBondsHeader.showComparableBonds(m_orderSubscription.getOrderRules().getTifRules(), m_side);
        }

        // Called after the dispatchers exist and the holder state has been set.
        super.onResumeGuarded();

        // A preview that was open before recreation is reopened once and the saved flag is
        // cleared.
        if (m_orderEditState.isPreviewVisible()) {
            m_dataHolder.setSubmitSlider(true);
            m_orderEditState.setPreviewVisible(false);
        }
        updateSnapshotButton();
    }

    /**
     * A snapshot dispatcher is added only in indicative-only mode, and only if the subscription
     * has none yet. It uses the base fields without the bond extras.
     */
    private void setSnapshotListenerIfNeeded() {
        if (isIncompleteWithVdr() && getSubscription().getSnapshotDispatcher() == null) {
            final FieldSet flags = new FieldSet(FLAGS);
            getSubscription().setSnapshotDispatcher(new RecordDispatcher(m_snapshotListenable, flags));
        }
    }

    /**
     * Editors are synced first so that buildOrder and the editable flags reflect values still
     * being typed. A null OrderData is not stored, and onCreateGuarded then finds nothing to
     * restore.
     */
    @Override
    protected void onSaveInstanceStateGuarded( Bundle state ) {
        m_dataHolder.syncEditors();

        state.putString(LOCAL_ORDER_ID_KEY, m_localOrderId);

        OrderData data = m_dataHolder.buildOrder();

        if (data != null) {
            state.putParcelable(ORDER_DATA, data);
        }

        boolean[] checked = new boolean[m_dataHolder.size()];

        for (int i = 0; i < m_dataHolder.size(); i++) {
            checked[i] = ((EditRow) m_dataHolder.get(i)).isEditable();
        }

        m_orderEditState.setCheckedFlags(checked);

        if (m_orderId != null) {
            state.putLong(ORDER_ID, m_orderId);
        }

        m_orderEditState.setAttachedVisible(m_dataHolder.isAttachedVisible());
        m_orderEditState.setIBotVisible(m_dataHolder.isIBotVisible());
        m_orderEditState.setPreviewVisible(m_dataHolder.isPreviewVisible());
        m_orderEditState.setLegsExpanded(m_legsHeader != null && m_legsHeader.isLegsExpanded());
        m_orderEditState.setPerformanceExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.isExpanded());
        m_orderEditState.setBondDetailsExpanded(m_bondDetailsHeader != null && m_bondDetailsHeader.isExpanded());
        m_orderEditState.setComparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.isExpanded());

        m_orderEditState.setSide(m_side);
        m_orderEditState.setPartitionId(m_partitionId);
        m_orderEditState.setCashQtyMode(m_dataHolder.isCashQtyMode());
        m_orderEditState.setChartTraderShown(m_chartTraderShown);
        m_orderEditState.setRowsEnabled(m_dataHolder.isRowsEnabled());

        // Saved last, after every flag has been copied into m_orderEditState.
        state.putParcelable("atws.act.order.edit_state", m_orderEditState);
    }

    @Override
    public void startActivity(Intent intent) {
        insertMineSubscriptionId(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        insertMineSubscriptionId(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * When this screen was started with a counter extra, which defaults to -1, the counter and
     * this class name are passed on to every activity it starts.
     */
    private void insertMineSubscriptionId(Intent intent) {
        final int counter = getIntent().getIntExtra("atws.intent.counter", -1);
        if (counter != -1) {
            intent.putExtra("atws.intent.counter.class.name.delegate", OrderEditActivity.class.getName());
            intent.putExtra("atws.intent.counter.delegate", counter);
        }
    }

    /**
     * Every prepared dialog gets m_dialogDismissListener, so dismissing any of them clears the
     * subscription's performance-active flag.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        dialog.setOnDismissListener( m_dialogDismissListener );

        switch ( id ) {
        // The exit dialog is prepared with the subscription's stored onDone Runnable, so it runs
        // whatever the last navigateAway supplied.
        case 20:
            updateExitDialog( getSubscription().getOnDone() );
            break;
        case 78:
            ((IconDialog) dialog).updateMessage( m_orderSubscription.getDialogMessage() );
            break;
        default:
            super.onPrepareDialog( id, dialog );
        }
    }

    /**
     * The switch keys are the showDialog ids used across this class. Ids without a case, or cases
     * that leave the dialog null (such as 40 with no chart fragment), fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( int id, Bundle args ) {
        Dialog dialog = null;

        switch ( id ) {
        case 11:
            // Shown by m_orderTransmitTask in basic display mode. Confirming transmits, and the
            // other action runs TRANSMIT_UNLOCKER.
            dialog = UiUtils.createConfirmDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
            dialog.setCancelable(true);
            break;
        case 12:
            // Shown by a tap on the cancel slider. YES runs ORDER_CANCELER.
            dialog = UiUtils.createDialogWithButtons( this, AppResources.getString( R.string.ARE_YOU_SURE_TO_CANCEL_ORDER ), R.string.YES, R.string.NO, ORDER_CANCELER, null );
            break;
        case 13:
            dialog = m_orderSubscription.messageDialog();
            break;
        case 16:
            dialog = m_orderSubscription.warningDialog();
            break;
        case 20:
            dialog = m_exitDialog;
            break;
        case 25:
            dialog = createFirstTradeAlertsDialog();
            break;
        case 26:
            dialog = createAlertEmailDialog();
            break;
        case 40: {
            if (m_chartPriceSelectFragment != null) {
                dialog = m_chartPriceSelectFragment.onCreateDialog(id, args);
            }
            break;
        }
        case 78:
            dialog = m_orderSubscription.createConfirmDialog(m_dataHolder);
            break;
        case 91:
            dialog = AccountDialogs.createPendingAccountDialog(this, id);
            break;
        case 94:
            dialog = AccountDialogs.createPaperAccountPreviewDialog(this, m_orderTransmitTask, null, true, id);
            break;
        case 124:
            dialog = InvalidPresetsDialog.create(this, args);
            break;
        case 125:
            dialog = createPresetAppliedDialog();
            break;
        case 134:
            // Cancel-all confirmation. A selectable account first asks for a manual cancel time,
            // and otherwise all orders are cancelled with no time.
            dialog = ActivityHelper.createCancelAllDialogFor(new Runnable() {
                @Override
                public void run() {
                    if (Account.isSelectableAccount(m_dataHolder.getOrderPresetHolder())) {
                        showManualCancelAllTimeDialog();
                    } else {
                        cancelAllInt(null);
                    }
                }
            }, this, m_dataHolder.getOrderPresetHolder());
            break;
        case 137:
            dialog = createMuniComplianceErrorDialog();
            break;
        case 138:
            dialog = createMuniCompliancePromptDialog();
            break;
        case 139:
            dialog = createReopenAfterPresetChangeDialog();
            break;
        case 164: {
            // The message depends on the mode. Cash quantity mode shows the price precision text
            // and otherwise the fractions text is shown. Confirming runs m_orderTransmitTask.
            // Declining resets the sliders and, for a new order in cash mode, switches the
            // quantity back out of cash mode.
            String message = dataHolder().isCashQtyMode()
                    ? AppResources.formatString(R.string.CASH_ALERT, new Object[]{m_orderSubscription.getOrderRules().getPricePrecisionText()})
                    : AppResources.getString(R.string.FRACTIONS_ALERT);
            dialog = AccountDialogs.createConfirmDialog(this, m_orderTransmitTask, new Runnable() {
                @Override
                public void run() {
                    resetSliders();
                    if (dataHolder().isCashQtyMode() && dataHolder().isNewOrder()) {
                        dataHolder().switchCashQuantity();
                    }
                }
            }, message);
            break;
        }
        case 165: {
            // Expects the currency and the price magnifier in args. The dialog is information
            // only, with an OK button and no negative action.
            String currency = args.getString("atws.order.rule.trading.currency");
            String priceMagnifier = args.getString("atws.order.rule.price.magnifier");
            ConfirmDialog confirmDialog = new ConfirmDialog(this, 165, null, null,
                    AppResources.formatString(R.string.CASH_QTY_ORDER_WITH_PRICEMAG_WARNING, new Object[]{currency, priceMagnifier}));
            confirmDialog.setNegativeAction(null, null);
            confirmDialog.setPositiveButton(AppResources.getString(R.string.OK), null);
            dialog = confirmDialog;
            break;
        }
        case 166: {
            // The view index from args is captured for the confirm action, which switches the
            // holder's view only if the holder still exists.
            final int viewIndex = args.getInt("atws.activity.order.entry.switch.view");
            Runnable switchFractSharesMode = new Runnable() {
                @Override
                public void run() {
                    final OrderEntryDataHolder dataHolder = dataHolder();
                    if (dataHolder != null) {
                        dataHolder.switchView(viewIndex);
                    }
                }
            };
            dialog = UiUtils.createConfirmDialogText(this,
                    AppResources.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS),
                    switchFractSharesMode, null);
            break;
        }
        default:
            break;
        }
        return dialog == null ? super.onCreateDialog( id, args ) : dialog;
    }

    /**
     * A dialog that is also a ChartDataModel refreshes its data. Every other dialog is handled by
     * the superclass.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog, Bundle args) {
        if (dialog instanceof ChartDataModel) {
            ((ChartDataModel) dialog).refreshData();
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    /**
     * Posted to the UI thread so that callbacks on other threads can reset the sliders safely.
     * setSlidersSubmitted below does the same for the end position.
     */
    protected void resetSliders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_cancelSlider.moveThumbToStart();
                m_transmitModifySlider.moveThumbToStart();
                m_transmitSlider.moveThumbToStart();
            }
        });
    }

    protected void setSlidersSubmitted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_cancelSlider.moveThumbToEnd();
                m_transmitModifySlider.moveThumbToEnd();
                m_transmitSlider.moveThumbToEnd();
            }
        });
    }

    /**
     * Created lazily. An existing subscription from locateSubscription is reused as is, and only a
     * new one receives the predefined size and, for an existing order, a preview request for that
     * order id.
     */
    @Override
    protected OrderSubscription getSubscription() {
        if (m_orderSubscription == null) {
            OrderSubscription fromCache = locateSubscription();
            if (fromCache != null) {
                m_orderSubscription = fromCache;
            } else {
                m_orderSubscription = new OrderSubscription(this, m_record, m_side, AppLog.orDefaultBoolean(m_closePosition, false), m_comboConidex, m_initialOrderType, m_initialDominantPrice );
                if (m_predefinedSize != 0) {
                    m_orderSubscription.setPredefinedSize(m_predefinedSize);
                }
                if (m_orderId != null) {
                    m_orderSubscription.requestPreview(m_orderId, false);
                }
            }
        }

        return m_orderSubscription;
    }

    protected OrderSubscription getSubscriptionIfCreated() {
        return m_orderSubscription;
    }

    @Override
    protected void childNavigation(boolean forward) {
        getSubscription().setChildNavigation(forward);
    }

    /**
     * The holder builds the request body for the change. A null body means nothing needs asking
     * and no request is sent.
     */
    public void requestSecondaryRules( OrderChangeType changeType, boolean useSideRemain ) {
        JSONObject activeFieldsJson = m_dataHolder.buildSecondaryRequest(changeType, useSideRemain);
        if (activeFieldsJson != null) {
            getSubscription().requestSecondaryRules(changeType, activeFieldsJson);
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        Bundle bundle = data != null ? data.getExtras() : null;

        // Any non-zero request with an OK result and extras is stored as an editor result for
        // onResumeGuarded. PRESET_CHANGE then asks through dialog 139, and RESTART_ACTIVITY
        // finishes and reopens the screen, preferring the restart Intent.
        if (requestCode != 0 && resultCode == Activity.RESULT_OK && bundle != null) {
            m_wheelEditorResult = bundle.get( "atws.activity.wheeleditor.result" );
            m_wheelRequestCode = requestCode;
        }
        if (requestCode == RequestCodes.PRESET_CHANGE) {
            showDialog(139);
        } else if (requestCode == RequestCodes.RESTART_ACTIVITY) {
            final Intent currentIntent = getIntent();
            finish();
            startActivity(m_restartIntent != null ? m_restartIntent : currentIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the chart panel is slid in, back only slides it away. Otherwise exit is requested
        // and navigateAway asks for confirmation if values changed.
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            if (m_slidingPanel != null) {
                boolean isOpen = m_slidingPanel.isOpen();
                if (ChartTraderModel.isDebug()) {
                    AppLog.warn("slidingPanel.isOpen=" + isOpen);
                }
                if (!isOpen) {
                    closeRightPanel();
                    return true;
                }
            }
            m_orderSubscription.setExitRequested(true);
            navigateAway(m_exit);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A null onDone falls back to m_exit. The same Runnable is stored in the subscription and set
     * as both the YES action and the dismiss action.
     */
    private void updateExitDialog( Runnable onDone ) {
        if ( onDone == null ) onDone = m_exit;

        final OrderSubscription subscription = getSubscription();
        if (subscription != null)
            subscription.setOnDone(onDone);
        m_exitDialog.setNegativeButton( AppResources.getString( R.string.NO ), null );
        m_exitDialog.setPositiveButton( AppResources.getString( R.string.YES ), onDone );
        m_exitDialog.setDismissAction( onDone );
    }

    /**
     * Without changed values the exit Runnable runs at once. Otherwise the exit dialog is shown
     * with that Runnable attached.
     */
    @Override
    public void navigateAway( Runnable onExit ) {
        if (m_dataHolder.hasValueChanged()) {
            updateExitDialog( onExit );

            m_exitDialog.display();

        } else {
            onExit.run();
        }
    }

    /**
     * Attach-order rule changes are applied directly on the calling thread. All other rules are
     * applied on the UI thread, which also marks the rules applied, refreshes default data, sets
     * the ready state and then applies the one-shot launch values. Comparable bonds are refreshed
     * in both cases.
     */
    void processOrderRules( final OrderRulesResponse rules, final char side ) {

        final OrderChangeType changeType = rules.getChangeType();
        if (OrderChangeType.isRepricing(changeType)) {
            AppLog.logWithFlag("Processing secondary order rules!" + changeType, true);
        }
        if (OrderChangeType.isAttachOrder(changeType)) {
            m_dataHolder.applyOrderRules( rules );
            m_dataHolder.scheduleVisibilityCheck();
            showPresetsErrorMessageIfNeeded(rules.getPriceRules());
        } else {
            rules.getOrderTypeObjects(isBag());
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // An available guarded quote means an existing order, so rows are refreshed
                    // for its order type before the new rules replace the old ones.
                    if (m_orderSubscription.getQuote().isAvailable() && m_orderSubscription.getQuote() instanceof QuoteView.GuardedQuoteView) {
                        m_dataHolder.onRowChanged(m_orderSubscription.getQuote().getOrderType(), false);
                    }
                    m_dataHolder.applyRulesForSide(rules, side);
                    m_orderSubscription.setRulesApplied();

                    updateFromDefaultData(changeType);
                    m_dataHolder.scheduleVisibilityCheck();
                    m_dataHolder.applyEnabledState();

                    m_dataHolder.setOrderReady(m_orderId == null || isOrderEditModeWithRecord());

                    checkButtons();

                    // Order matters: the initial order type is applied before the initial price,
                    // so the price lands on the rows of that type. The price from a new Intent is
                    // applied last.
                    applyOrderTypeIfNeeded();
                    applyInitialDominantPriceIfNeeded();
                    applyDominantPriceIfNeeded(getIntent());
                }
            });
        }
        if (m_comparableBondsHeader != null && m_orderSubscription.getOrderRules() != null) {
            m_comparableBondsHeader.showComparableBonds(m_orderSubscription.getOrderRules().getTifRules(), m_side);
        }
    }

    /**
     * An empty security type falls back to the contract id's combo flag. Otherwise only the BAG
     * code counts as a combo.
     */
    private boolean isBag() {
        String secType = record().getSecType();
        if (AppLog.isEmpty(secType)) {
            return record().getContractId().isCombo();
        }
        return SecType.BAG.getCode().equals(secType);
    }

    /**
     * Called after the order has been accepted. It locks the editors, switches to the modify
     * controls if this was the first submission, shows the first trade alert unless it was
     * suppressed, and for combos shows the child orders list.
     */
    protected void onOrderSubmitted(final Long orderId) {
        m_orderEditState.setCheckedFlags((boolean[]) null);

        m_dataHolder.lockEditors();

        if (m_orderSubscription.getQuote().isAvailable() && m_orderSubscription.getQuote() instanceof QuoteView.GuardedQuoteView) {
            m_dataHolder.setEnabled(false);
            m_dataHolder.onRowChanged(m_orderSubscription.getQuote().getOrderType(), true);
        }

        // Only the first submission of a new order sets the id. Later modifications keep the id
        // the screen already has.
        if (m_orderId == null) {
            m_titleViewModel.setUseSpinner(false);
            orderId(orderId);
        }

        m_dataHolder.clearCurrentOrder();

        if (isOrderEditModeWithRecord()) {
            m_dataHolder.applyOrderAbstract(m_orderSubscription.getQuote());
        }

        checkButtons();
        // Dialog 25 keeps appearing after each submission until the user answers NO, which
        // suppresses it.
        if (!AbstractSuppressibleDialog.isSuppressed(25)) {
            showDialog(25);
        }

        final ComboLegOrdersPanel contractDetails = m_orderSubscription.getContractDetailsFor(orderId);
        if (contractDetails != null)
        {
            initOrdersList( contractDetails );
            m_orderSubscription.onActivityDetach(this);
        }
    }

    /**
     * Later steps override earlier ones. Bonds choose between the transmit slider and the muni
     * preview slider. An existing order picks modify, cancel or neither. A done order or a pending
     * account hides the submit controls. The placeholder, thumb positions, preview button, labels,
     * chart and commission follow.
     */
    protected void checkButtons() {

        if (m_transmitSlider != null && m_muniPreviewButton != null && m_previewButton != null) {
            if (SecType.isBondRecord(record())) {
                UiUtils.setVisibleOrGone(m_transmitSlider, m_dataHolder.isPreviewActive());
                UiUtils.setVisibleOrInvisible(m_previewButton, m_dataHolder.isPreviewActive());
                UiUtils.setVisibleOrGone(m_muniPreviewButton, !m_dataHolder.isPreviewActive());
            }
        }
        if (m_transmitModifySlider != null && m_transmitCancelButton != null && m_cancelSlider != null) {
            if (m_orderId != null) {
                // Changes can be sent only once rules are loaded and the order either has a preset
                // or shows attached orders. For example, changed values with no rules yet show
                // neither modify control.
                boolean preset_attach = m_orderSubscription.getOrderRules() != null &&
                        (m_dataHolder.isOrderPreset() || m_dataHolder.isAttachOrdersShown());

                boolean showModifyAndCancel = m_dataHolder.hasValueChanged() && preset_attach;

                UiUtils.setVisibleOrGone(m_transmitModifySlider, showModifyAndCancel);
                UiUtils.setVisibleOrGone(m_transmitCancelButton, showModifyAndCancel);

                // The cancel slider needs the modify pair to be hidden, isOrderCancelable to be
                // false, and an available quote whose last status is active.
                UiUtils.setVisibleOrGone(m_cancelSlider,
                        !showModifyAndCancel
                                && !m_dataHolder.isOrderCancelable()
                                && m_orderSubscription.getQuote().isAvailable()
                                && OrderStatuses.isActiveStatus((String) m_orderSubscription.getQuote().getLastTrade()));

                // While a cancel or modify slider is showing, the muni preview is hidden and the
                // preview button is kept only when changes can be sent. The transmit slider is
                // hidden below for the same reason.
                if ((m_cancelSlider.getVisibility() == View.VISIBLE || m_transmitModifySlider.getVisibility() == View.VISIBLE)) {
                    if (m_muniPreviewButton.getVisibility() == View.VISIBLE) {
                        m_muniPreviewButton.setVisibility(View.GONE);
                    }
                    if (m_previewButton != null) {
                        UiUtils.setVisibleOrInvisible(m_previewButton, preset_attach);
                    }
                }

                if ((m_cancelSlider.getVisibility() == View.VISIBLE || m_transmitModifySlider.getVisibility() == View.VISIBLE) && m_transmitSlider.getVisibility() == View.VISIBLE) {
                    m_transmitSlider.setVisibility(View.GONE);
                }

                final OrderSubscription orderSubscription = m_orderSubscription;
                if (orderSubscription != null) {
                    final QuoteView orderQuote = orderSubscription.getQuote();
                    if (isOrderDone(orderQuote)) {
                        AppLog.logWithFlag("hiding transmitSlider since OrderStatus is done, " + orderQuote, true);
                        m_transmitSlider.setVisibility(View.GONE);
                        m_previewButton.setVisibility(View.INVISIBLE);
                        m_muniPreviewButton.setVisibility(View.GONE);
                        m_cancelSlider.setVisibility(View.GONE);
                    }
                }

            }
        }
        // The spacer is hidden only when all four slider controls are gone.
        if (m_transmitSlider != null) {
            UiUtils.setVisibleOrGone(m_placeHolder, !(m_transmitSlider.getVisibility() == View.GONE &&
                    m_transmitModifySlider.getVisibility() == View.GONE &&
                    m_cancelSlider.getVisibility() == View.GONE &&
                    m_muniPreviewButton.getVisibility() == View.GONE));
        }

        // The thumbs stay at the end while the subscription reports a submitted order, which stops
        // a second slide, and return to the start otherwise.
        if (getSubscription().isSubmitted()) {
            setSlidersSubmitted();
        } else {
            resetSliders();
        }

        m_dataHolder.updatePreviewButton(m_previewButton);

        // While the order's account is pending, every submit control is hidden, overriding all of
        // the choices above.
        if (m_dataHolder.getOrderPresetHolder() != null && m_dataHolder.getOrderPresetHolder().isPending()) {
            m_transmitSlider.setVisibility(View.GONE);
            m_previewButton.setVisibility(View.INVISIBLE);
            m_muniPreviewButton.setVisibility(View.GONE);

            m_transmitModifySlider.setVisibility(View.GONE);
            m_transmitCancelButton.setVisibility(View.GONE);
            m_cancelSlider.setVisibility(View.GONE);
        }

        checkLimitPriceCreditDebitLabel();
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.onOeChange(m_dataHolder, m_orderId, getSubscription().getOrderRules());
        }
        updateCommissionIndicator(getRecordOrSnapshot());
    }

    /**
     * A credit or debit label is shown only for an editable combo whose limit price is a Double.
     * The limit price editor stays visible for editable orders, or for read-only orders that show
     * a manual order time.
     */
    private void checkLimitPriceCreditDebitLabel() {
        UiUtils.BalanceSide side = UiUtils.BalanceSide.NONE;
        if (m_dataHolder != null) {
            final boolean isReadOnly = m_dataHolder.isReadOnly();
            if (isBag() && !isReadOnly) {
                Object value = m_dataHolder.getLimitPrice();
                if (value instanceof Double) {
                    side = UiUtils.getBalanceSide(m_dataHolder.getSide(), (Double) value);
                }
            }
            UiUtils.setVisibleOrGone(m_lmtPriceEditorHolder, !isReadOnly || m_dataHolder.isManualOrderTimeVisible());
        }
        UiUtils.setVisibleOrGone(m_creditLabel, side == UiUtils.BalanceSide.CREDIT);
        UiUtils.setVisibleOrGone(m_debitLabel, side == UiUtils.BalanceSide.DEBIT);
    }

    /**
     * Bonds and funds request full rules for the new side. For other types, pending rules are
     * applied if the holder has any, and secondary rules for the order type are requested
     * otherwise.
     */
    void reRequestOrderRulesOnSideChange() {
        final SecType secType = SecType.forCode(record().getSecType());
        if (SecType.BOND == secType || SecType.FUND == secType) {
            getSubscription().requestRules(m_record, m_side, OrderChangeType.SIDE_CHANGE);
        } else {
            if (!dataHolder().applyPendingRules( true, true)) {
                requestSecondaryRules(OrderChangeType.ORDER_TYPE_CHANGE, true);
            }
        }
    }

    /**
     * Passing true hides both preview labels. Otherwise only combos get a label, chosen from the
     * side and the preview price.
     */
    private void checkOrderPreviewCreditDebitLabel(boolean hideAllLabels) {
        UiUtils.BalanceSide side = UiUtils.BalanceSide.NONE;
        if (!hideAllLabels && isBag()) {
            if (m_dataHolder != null) {
                side = UiUtils.getBalanceSide(m_dataHolder.getSide(), m_dataHolder.getPreviewPrice());
            }
        }
        UiUtils.setVisibleOrGone(m_previewCreditLabel, side == UiUtils.BalanceSide.CREDIT);
        UiUtils.setVisibleOrGone(m_previewDebitLabel, side == UiUtils.BalanceSide.DEBIT);
    }

    /**
     * The holder check runs before posting. The posted work closes the preview and recomputes the
     * buttons.
     */
    protected void collapseOrderPreview() {
        if (m_dataHolder != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_dataHolder.setSubmitSlider(false);
                    m_dataHolder.updatePreviewButton(m_previewButton);
                    checkButtons();
                }
            });
        }
    }

    /**
     * Switches the screen to modify mode: the id is stored, the transmit slider is hidden, the
     * modify slider is bound, and the cancel slider is shown when isOrderCancelable is false. A
     * done status is checked when the quote is available.
     */
    private void orderId( Long orderId ) {
        m_orderId = orderId;

        AppLog.logWithFlag("hiding transmitSlider. set orderId=" + m_orderId, true);

        m_transmitSlider.setVisibility(View.GONE);

        m_dataHolder.bindModifySlider(m_transmitModifySlider);

        if (!m_dataHolder.isOrderCancelable()) {
            m_cancelSlider.setVisibility(View.VISIBLE);
        }
        if (m_orderSubscription.getQuote().isAvailable()) {
            checkOrderIsDone((String) m_orderSubscription.getQuote().getLastTrade());
        }
    }

    /**
     * A done status locks the holder and hides every submit control. "Cancelled" also schedules
     * the exit to run on the UI thread 2000 ms later.
     */
    private void checkOrderIsDone(String remoteStatus) {
        boolean orderDone = OrderStatuses.isDoneStatus(remoteStatus);
        if (orderDone) {
            m_dataHolder.lockForSubmit();
            AppLog.logWithFlag("hiding transmitSlider. checkOrderIsDone orderDone, " + remoteStatus, true);
            m_transmitSlider.setVisibility(View.GONE);
            m_previewButton.setVisibility(View.INVISIBLE);
            m_muniPreviewButton.setVisibility(View.GONE);
            m_cancelSlider.setVisibility(View.GONE);
        }

        if ("Cancelled".equals(remoteStatus)) {
            Scheduler.schedule("SelfDestructor", 2000L, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(m_exit);
                }
            });
        }
    }

    /**
     * True only for an existing order whose quote exists and is available.
     */
    private boolean isOrderEditModeWithRecord() {
        return m_orderSubscription.getQuote() != null && m_orderSubscription.getQuote().isAvailable() && m_orderId != null;
    }

    /**
     * Refreshes the price panel, the combo legs, the title, and the bond and performance sections
     * from the record, then records a stock visit once and passes the record on to the chart
     * panel.
     */
    protected void updateFromRecordUi(ContractRecord r) {
        m_pricePanel.updateFromRecord(r);

        String legDesc = record().getLegsDescription();

        if (m_comboLegDetails != null) {

            // The legs text is rewritten for the current side before it is compared, so a side
            // change with unchanged legs still redraws them. An empty text hides the legs section.
            if (AppLog.isNotEmpty(legDesc)) {
                m_comboLegDetails.setVisibility( View.VISIBLE );
                m_legsHeader.setLegsVisible(true);
                legDesc = StringUtils.applyReplacements(legDesc, m_side);
                if (!AppLog.equalsIgnoreEmpty(m_lastLegsDescription, legDesc)) {

                    m_lastLegsDescription = legDesc;

                    List<List<String>> legs = LegsDescriptionHelper.parseLegs(m_lastLegsDescription);
                    int legCount = legs.size();
                    // A text that parses to no legs leaves the previous count and rows in place.
                    if (legCount > 0) {
                        m_legsHeader.setLegsCount(legCount);
                        LegsDescriptionHelper.fillLegs(m_comboLegDetails, legs, m_buyBlue100, m_sellRed100);
                    }
                }
            } else {
                m_comboLegDetails.setVisibility( View.GONE );
                m_legsHeader.setLegsVisible(false);
            }
        }

        if (m_titleViewModel != null) {
            final String recordTitle = ContractInfo.getRecordTitle(r);
            if (AppLog.isNotEmpty( recordTitle )) {
                m_titleViewModel.setDescriptionText(recordTitle, m_side);
            }
        }

        if (m_bondDetailsHeader != null) {
            m_bondDetailsHeader.setData(r);
        } else {
            inflateBondDetailsIfNeeded();
        }

        inflatePerformanceDetailsIfNeeded();

        // The flag is set as soon as any security type is known, so non-stock records also stop
        // further attempts. Only stocks are written, with the conid and the current time, and the
        // table is trimmed afterwards.
        if (!m_addedToRecents && AppLog.isNotEmpty(r.getSecType())) {
            if (SecType.forCode(r.getSecType()) == SecType.STOCK) {
                RecentVisitedDatabase db = new RecentVisitedDatabase(getApplicationContext());
                db.upsert(new RecentVisitedItem(Integer.toString(r.getContractId().getConid()), System.currentTimeMillis()));
                db.trimToLimit();
                db.close();
            }
            m_addedToRecents = true;
        }
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateFromRecord(r);
        }
    }

    private boolean isIncompleteWithVdr() {
        return MktDataAvailability.isIndicativeOnly(record().getMktDataAvailability());
    }

    /**
     * Posted to the UI thread because order data updates can arrive on other threads.
     */
    void updateMainOrderFromOrderData() {
        runOnUiThread(m_mainOrderUpdater);
    }

    /**
     * Applies the launch order type once, to a new order only. For a transmitted order it logs an
     * alert and keeps the value, so the alert repeats on each rules update.
     */
    private void applyOrderTypeIfNeeded() {
        if (m_initialOrderType != null) {
            if (m_dataHolder.isNewOrder()) {
                m_dataHolder.applyOrderType(m_initialOrderType, false);
                m_initialOrderType = null;
            } else {
                AppLog.logAlert("Can't set order type to transmitted order!");
            }
        }
    }

    /**
     * Sets the holder's target value only for a new order, and only when a price was supplied (not
     * null or unset). After that the field is nulled so it applies once.
     */
    private void applyInitialDominantPriceIfNeeded() {
        Double dominantPrice = m_initialDominantPrice;
        if (!AppLog.isNullOrUnset(dominantPrice)) {
            if (m_dataHolder.isNewOrder()) {
                m_dataHolder.setTargetValue(dominantPrice.doubleValue());
                m_initialDominantPrice = null;
            } else {
                AppLog.logAlert("Can't set initial dominant price to transmitted order");
            }
        }
    }

    /**
     * Reads the per-Intent dominant price, where Double.MAX_VALUE means absent. For a new order,
     * or one whose status is finishing, a toast is shown and the extra is kept. Otherwise the
     * price is set and the extra is removed, so it is not applied twice.
     */
    private void applyDominantPriceIfNeeded(Intent intent) {
        double dominantPrice = intent != null ? intent.getDoubleExtra("atws.act.order.dominant_price", Double.MAX_VALUE) : Double.MAX_VALUE;
        if (dominantPrice != Double.MAX_VALUE) {
            if (m_dataHolder.isNewOrder() || OrderStatuses.isFinishingStatus((String) m_orderSubscription.getQuote().getLastTrade())) {
                Toast.makeText(this, R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            } else {
                m_dataHolder.setTargetValue(dominantPrice);
                intent.removeExtra("atws.act.order.dominant_price");
            }
        }
    }

    /**
     * A new Intent delivered to the running screen can carry a dominant price, which is applied
     * straight away.
     */
    @Override
    protected void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        applyDominantPriceIfNeeded(intent);
    }

    /**
     * The conflict is stored in the subscription first, because onPrepareDialog reads the
     * subscription's dialog message for dialog 78.
     */
    protected void confirmTifConflictedOrderType( OrderEntryDataHolder.TifConflictHolder tifConflictHolder ) {
        m_orderSubscription.setTifConflict(tifConflictHolder);
        showDialog(78);
    }

    /**
     * The holder, the preview header and the credit/debit labels are updated from the same preview
     * response.
     */
    public void onOrderPreviewData(OrderPreviewRequest.Response data) {
        m_dataHolder.setPreviewResponse(data);
        m_previewHeader.updateOrderPreview(data);
        checkOrderPreviewCreditDebitLabel(false);
    }

    /**
     * Dialog 25. Dismissing it counts as YES. YES creates a trade alert when an alert email is on
     * file, and otherwise asks for an email through dialog 26.
     */
    private SuppressibleDialog2 createFirstTradeAlertsDialog() {
        SuppressibleDialog2 dialog = new SuppressibleDialog2(this, 25, false, false);

        final Runnable onPressYes = new Runnable() {
            @Override
            public void run() {
                if (Control.getInstance().stopAuth().hasAlertEmail()) {
                    m_orderSubscription.createTradeAlert();
                } else {
                    showDialog(26);
                }
            }
        };

        dialog.setMessage(AppResources.getFormattedString(R.string.INIT_TRADE_ALERT, "${mobileTws}"));
        dialog.setDismissAction(onPressYes);
        dialog.setPositiveButton(AppResources.getString(R.string.YES), onPressYes);
        dialog.setNegativeButton(AppResources.getString(R.string.NO), new Runnable() {
            @Override
            public void run() {
                AbstractSuppressibleDialog.suppress(25);
            }
        });

        return dialog;
    }

    private SuppressibleDialog2 createAlertEmailDialog() {
        Account selectedAccount = Control.getInstance().getSelectedAccount();
        if (selectedAccount != null
                && selectedAccount.isViewable()
                && !Control.getInstance().getOrderManager().isRestricted()) {

            QuoteView gq = m_orderSubscription.getQuote();

            Object orderAccount = gq.isAvailable() ? gq.getDisplayName() : null;

            if (orderAccount instanceof Account) {
                AppLog.logWithFlag(String.format("OrderEditActivity: Trade Alert for none-FA user with selected %s, using %s from placed order.",
                        selectedAccount, orderAccount), true);
                selectedAccount = (Account) orderAccount;
            }
        }
        // Tabs, newlines and carriage returns are removed from the stored email before it prefills
        // the dialog. Confirming creates the trade alert.
        String email = ApplicationSettings.instance.getEmail();
        if (AppLog.isNotEmpty(email)) {
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }
        return AccountDialogs.createEmailDialog(this, 26, email, new Runnable() {
            @Override
            public void run() {
                m_orderSubscription.createTradeAlert();
            }
        });
    }

    private SuppressibleDialog2 createPresetAppliedDialog() {
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(this, 125, false, false);
        // The message is built from HTML with a link query made of the conid and the trading
        // settings request code, so following it returns through onActivityResultGuarded.
        Spanned spanned = UiUtils.fromHtmlText(AppResources.formatString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2,
                new Object[]{"CEX=" + record().getConid() + "&OPIM=true&reqId=" + getTradingSettingsRequestCode()}));
        dialog.getMessageView().setText( spanned );
        // "Don't show" suppresses dialog 125 and marks the preset as applied. The neutral button
        // only closes the dialog.
        dialog.setPositiveButton(AppResources.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), new Runnable() {
            @Override
            public void run() {
                AbstractSuppressibleDialog.suppress(125);
                final OrderEntryDataHolder.PresetAppliedHolder presetHolder = m_dataHolder != null ? m_dataHolder.getPresetHolder() : null;
                if (presetHolder != null) {
                    presetHolder.setApplied(true);
                }
            }
        });
        dialog.setNeutralButton(AppResources.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
        // The neutral button exists only once the dialog is showing, so its text colour is set in
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setTextColor(UiUtils.resolveThemeColor(neutralButton.getContext(), R.attr.primary_text));
            }
        });
        return dialog;
    }

    /**
     * Not cancelable. OK closes the whole screen, and the message comes from the muni compliance
     * error when rules carry it.
     */
    private AlertDialog createMuniComplianceErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MuniCompliance compliance = m_orderSubscription.getOrderRules() != null ? m_orderSubscription.getOrderRules().getTifRules() : null;
        if (compliance != null) {
            builder.setMessage(compliance.getError());
        }

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * YES runs m_orderTransmitTask. NO dismisses and resets the sliders. The prompt text is parsed
     * as HTML.
     */
    private AlertDialog createMuniCompliancePromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MuniCompliance compliance = m_orderSubscription.getOrderRules() != null ? m_orderSubscription.getOrderRules().getTifRules() : null;
        if (compliance != null) {
            builder.setMessage(Html.fromHtml(compliance.getPrompt()));
        }
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_orderTransmitTask.run();
            }
        });
        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resetSliders();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * The order's account is passed to the dialog as its initial arguments. The chosen time later
     * goes to cancelOrderInt, or to cancelAllInt in the cancel-all version below.
     */
    private void showManualCancelTimeDialog() {
        ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(manualCancelTimeDialog, manualCancelTimeRunnable( manualCancelTimeDialog ));
        manualCancelTimeDialog.setInitialArguments(m_dataHolder.getOrderPresetHolder());
        manualCancelTimeDialog.show(getSupportFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog cancelAllTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(cancelAllTimeDialog, manualCancelAllTimeRunnable(cancelAllTimeDialog));
        cancelAllTimeDialog.setInitialArguments(m_dataHolder.getOrderPresetHolder());
        cancelAllTimeDialog.show(getSupportFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    /**
     * Reads the dialog's value when the button is pressed, not when the Runnable is built.
     */
    private Runnable manualCancelTimeRunnable( final ManualCancelTimeDialog manualCancelTimeDialog) {
        return new Runnable() {
            @Override
            public void run() {
                cancelOrderInt(manualCancelTimeDialog.getValuesInMilliSeconds());
            }
        };
    }

    private Runnable manualCancelAllTimeRunnable( final ManualCancelTimeDialog cancelAllDialog ) {
        return new Runnable() {
            @Override
            public void run() {
                cancelAllInt(cancelAllDialog.getValuesInMilliSeconds());
            }
        };
    }

    /**
     * The negative action clears the performance flag and resets the sliders, so a slide can be
     * retried. Dismissing goes through m_dialogDismissListener.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable onPositiveButton) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                        onPositiveButton, new Runnable() {
                            @Override
                            public void run() {
                                m_orderSubscription.setPerformanceActive(false);
                                resetSliders();
                            }
                        },
                m_dialogDismissListener
        ));
    }

    /**
     * Selectable accounts choose a cancel time first. Other accounts cancel at once with no time.
     */
    private void cancelOrder() {
        if (Account.isSelectableAccount(m_dataHolder.getOrderPresetHolder())) {
            showManualCancelTimeDialog();
        } else {
            cancelOrderInt(null);
        }
    }

    /**
     * Sent only while logged in and while the quote shows an active status. Order data is
     * refreshed before the cancel record goes out, and a null time means no cancel time is sent.
     */
    private void cancelOrderInt(Long milliSeconds) {
        if (Control.getInstance().isLoggedIn() && m_orderSubscription.getQuote().isAvailable() &&
                OrderStatuses.isActiveStatus( (String) m_orderSubscription.getQuote().getLastTrade() )) {
            m_orderSubscription.refreshOrderData();
            Control.getInstance().sendOrderRecord( OrderRecord.create(null, m_orderId, null, milliSeconds ), m_orderSubscription.getRequestCallback() );
        }
    }

    /**
     * Sends one record with the account code and order id -1 for all of that account's orders.
     * Without an account nothing is sent.
     */
    private void cancelAllInt(final Long milliSeconds) {
        final Account orderPresetHolder = m_dataHolder.getOrderPresetHolder();
        if (orderPresetHolder != null) {
            Control.getInstance().sendOrderRecord( OrderRecord.create(orderPresetHolder.getCode(), Long.valueOf(-1L), null, milliSeconds), m_orderSubscription.getRequestCallback() );
        }
    }

    /**
     * Dialog 139. Applying presets finishes and restarts with the current Intent. Keeping changes
     * only closes the dialog.
     */
    private AlertDialog createReopenAfterPresetChangeDialog() {
        SuppressibleDialog2 dialog = new SuppressibleDialog2(this, 139, true, false);
        dialog.setMessageId(R.string.RESTART_AFTER_PRESET_CHANGE);
        dialog.setPositiveButton(AppResources.getString(R.string.APPLY_PRESETS), new Runnable() {
            @Override
            public void run() {
                final Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        dialog.setNeutralButton(AppResources.getString(R.string.KEEP_CHANGES), null);
        return dialog;
    }

    @Override
    protected void startSearch() {
        invokeFullSearch();
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    /**
     * Search runs only after navigateAway allows leaving. An unknown side is sent as 'B'.
     */
    public void invokeFullSearch( final String a ) {
        navigateAway(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.startSelectContract(OrderEditActivity.this, (m_side == 'B' || m_side == 'S') ? m_side : 'B', a,true);
            }
        });
    }

    private void updateFromDefaultData() {
        updateFromDefaultData(null);
    }

    /**
     * Applies the quote-based defaults for the change type, then shows any preset error from the
     * price rules. A null change type means the first defaults.
     */
    private void updateFromDefaultData(OrderChangeType oc) {
        m_dataHolder.applyOrderState(m_orderSubscription.getQuote(), true, oc);
        OrderRulesResponse orr = m_orderSubscription.getOrderRules();
        PriceRules rules = orr != null ? orr.getPriceRules() : null;
        showPresetsErrorMessageIfNeeded(rules);
    }

    /**
     * The preset error dialog appears only for a new order, and only when the price rules carry a
     * non-empty error text.
     */
    private void showPresetsErrorMessageIfNeeded(PriceRules rules) {
        String errorMessage = rules != null ? rules.getErrorText() : null;
        if (AppLog.isNotEmpty(errorMessage) && m_orderId == null) {
            Bundle args = new Bundle();
            args.putString("ERROR_MESSAGE", errorMessage);
            showDialog(124, args);
        }
    }

    /**
     * The quantity is truncated to an int, for example 2.7 becomes 2, and null becomes 1.
     */
    public void onQuantityChanged(Double quantity) {
        m_orderSubscription.onQuantityChange(m_side, quantity != null ? quantity.intValue() : 1);
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 151;
    }

    /**
     * Does nothing when logged out. The cancel button discards the pending changes and, for an
     * existing order, restores its values and closes the preview. Either way the quantity is
     * resent.
     */
    private final View.OnClickListener m_buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Control.getInstance().isLoggedIn()) {
                if (v == m_transmitCancelButton) {
                    m_dataHolder.clearCurrentOrder();
                    if (isOrderEditModeWithRecord()) {
                        m_dataHolder.revertOrderAbstract(m_orderSubscription.getQuote());
                        collapseOrderPreview();
                    }
                    onQuantityChanged(m_dataHolder.getQuantity());
                } else if (v == m_previewButton) {
                    togglePreview();
                }
            }
        }
    };

    private final Runnable ORDER_CANCELER = new Runnable() {
        @Override
        public void run() {
            cancelOrder();
        }
    };

    private final Runnable ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            transmitOrder();
        }
    };

    /**
     * Stops when startFullAuthIfNeeded returns true. A non-empty message from the holder goes to
     * the subscription instead of transmitting. Otherwise the performance flag is set, and the
     * order is either confirmed first in basic display mode or transmitted at once.
     */
    private final Runnable m_orderTransmitTask = new Runnable() {
        @Override
        public void run() {
            if (startFullAuthIfNeeded()) {
                return;
            }

            String message = m_dataHolder.getMessageText();

            if (AppLog.isNotEmpty(message)) {
                m_orderSubscription.onMessage(message);
            } else {
                m_orderSubscription.setPerformanceActive(true);
                if (ApplicationSettings.instance.isBasicDisplayMode())
                    showDialog(11);
                else
                    transmitOrder();
            }
        }
    };

    private final Runnable TRANSMIT_UNLOCKER = new Runnable() {
        @Override
        public void run() {
            m_orderSubscription.setPerformanceActive( false );
        }
    };

    /**
     * Dialogs are refreshed before submitting. Validation failures from createOrderRequest reach
     * the same callback as onError. When logged out, only the performance flag is cleared.
     */
    private void transmitOrder() {
        if (Control.getInstance().isLoggedIn()) {
            m_orderSubscription.refreshDialogs();
            final OrderSubmitCallback callback = m_orderSubscription.getDialogHost();
            try {
                Control.getInstance().submitOrder( createOrderRequest( true ), callback );
            } catch( InvalidDataException ide ) {
                callback.onError( ide.getMessage() );
            }
        } else {
            m_orderSubscription.setPerformanceActive(false);
        }
    }

    /**
     * Throws with the holder's validation text when the order is invalid. Otherwise the request
     * carries the conid, the order id (null for a new order), the local id, the close flag and the
     * partition, plus the origin and any muni compliance value.
     */
    public app.order.ContractDetails createOrderRequest(boolean transmit) throws InvalidDataException {
        String invalid = m_dataHolder.validateOrder();
        if (invalid != null) {
            throw new InvalidDataException(invalid);
        }
        app.order.ContractDetails request = m_dataHolder.buildOrderRequest(record().getConid(), m_orderId, m_localOrderId, m_closePosition, transmit, m_partitionId);
        request.setSector(buildOrderOrigin());
        OrderRulesResponse rules = getSubscription().getOrderRules();
        MuniCompliance compliance = rules != null ? rules.getTifRules() : null;
        if (compliance != null) {
            request.setIndustry(compliance.getCompliance());
        }
        return request;
    }

    /**
     * The origin is "ChartTrOE" when the chart panel's subscription is active. Otherwise it is the
     * Intent's origin, which may be null.
     */
    private String buildOrderOrigin() {
        Intent intent = getIntent();
        String origin = intent != null ? intent.getStringExtra("atws.act.contractdetails.orderOrigin") : null;
        return m_chartPriceSelectFragment != null && m_chartPriceSelectFragment.getSubscription().isActive() ? "ChartTrOE" : origin;
    }

    @Override
    protected View wrapContentPanelIfNeeded(View contentPanel) {
        return super.wrapContentPanelIfNeeded(wrapInSlidingPaneIfNeeded(contentPanel));
    }

    public void updateSnapshotButton() {
        m_pricePanel.refreshEnabledState();
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateSnapshotButton();
        }
    }

    /**
     * Built only when startSecureConnect returns true. The content goes into the main frame and
     * the chart trader into the right frame. The left drawer is locked while the pane is closed,
     * which is when the chart shows.
     */
    private View wrapInSlidingPaneIfNeeded( View contentPanel ) {
        if (Control.getInstance().stopAuth().startSecureConnect()) {
            View slidingView = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);
            m_slidingPanel = (TransparentSlidingPaneLayout) slidingView.findViewById(R.id.sliding_panel);
            m_slidingPanel.setSliderFadeColor(AppResources.getColor(R.color.price_selector_panel_fade_color));

            FrameLayout main = (FrameLayout)slidingView.findViewById(R.id.sliding_main);
            main.addView(contentPanel);
            View chartTraderView = getLayoutInflater().inflate(R.layout.chart_trader, null);
            m_slidingPanelRight = (FrameLayout)slidingView.findViewById(R.id.sliding_right);
            m_slidingPanelRight.addView(chartTraderView);

            m_indicator = chartTraderView.findViewById(R.id.chart_trader_indicator);
            m_overlay = chartTraderView.findViewById(R.id.overlay);

            RoundFrameLayout layout = (RoundFrameLayout)chartTraderView.findViewById(R.id.chart_trader_content);

            float radii = AppResources.getDimensionPixels(R.dimen.chart_trader_corner_radius);
            layout.setCornerRadii(radii, 0, 0, radii);

            m_tabs = chartTraderView.findViewById(R.id.chart_toolbar_tab);

            m_chartTraderBtn = slidingView.findViewById(R.id.chart_trader_btn);
            m_chartTraderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_slidingPanel.closePane();
                    UiUtils.hideSoftKeyboardForView(v);
                }
            });

            m_slidingPanel.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    applyAlpha(slideOffset);
                    updateLeftRightPadding(slideOffset);
                }

                @Override
                public void onPanelOpened(View panel) {
                    getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                }

                @Override
                public void onPanelClosed(View panel) {
                    getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                    m_slidingPanel.requestFocus();
                    updateChartSize();

                }
            });

            return slidingView;
        }
        return contentPanel;
    }

    /**
     * The left padding shrinks and the right padding grows as the pane opens. With density 2, the
     * maximum is 40 px. At pos 0.5 the padding is 20, so left = 20 + 16 = 36 and right = 40 - 20 =
     * 20. At pos 1, left = 16 and right = 40.
     */
    private void updateLeftRightPadding(float pos) {

        final Context context = m_slidingPanelRight.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        int maxLeftPadding = (int) (20F * density);
        int padding = (int) (maxLeftPadding * (1F - pos));

        int leftPadding = padding + (int) (8F * density);
        updateLeftPadding(m_slidingPanelRight, leftPadding);

        updateRightPadding(m_slidingPanelRight, maxLeftPadding - padding);
    }

    private void updateChartSize() {
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateChartSize();
        }
    }

    /**
     * Ignored while the chart trader is hidden. Tab alpha is the inverse of alpha, and the
     * background is blended from transparent towards gray by half the tab alpha. For example,
     * alpha 0 gives 50 percent gray and alpha 1 gives transparent.
     */
    private void applyAlpha(float alpha) {
        if (m_chartTraderShown) {
            m_indicator.setAlpha(alpha);
            m_overlay.setAlpha(alpha);
            float tabAlpha = 1F - alpha;
            m_tabs.setAlpha(tabAlpha);
            if (m_chartPriceSelectFragment != null) {
                m_chartPriceSelectFragment.applyAlpha(alpha);
            }
            int blendARGB = ColorUtils.blendARGB(Color2.TRANSPARENT, Color.GRAY, tabAlpha * 0.5F);
            m_slidingPanel.setBackgroundColor(blendARGB);
        }
    }

    /**
     * Clears every chart alpha effect before the chart panel is shown or hidden.
     */
    private void deleteAlpha() {
        m_indicator.setAlpha(0F);
        m_overlay.setAlpha(0F);
        m_tabs.setAlpha(0F);
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.deleteAlpha();
        }
        m_slidingPanel.setBackgroundColor(Color2.TRANSPARENT);
    }

    public boolean requestSnapshot() {
        return m_orderSubscription.requestSnapshot();
    }

    /**
     * Does nothing without a right panel or when the state is unchanged. Before the pane's first
     * layout the visibility change is posted and applied only if the request still matches. The
     * toolbar and root layout get right padding while the chart shows.
     */
    @Override
    public void showChartTrader(final boolean show) {
        if (m_slidingPanelRight != null && m_chartTraderShown != show) {
            deleteAlpha();
            if (m_slidingPanel.isFirstLayout()) {
                m_slidingPanelRight.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_chartTraderShown == show) {
                            UiUtils.setVisibleOrGone(m_slidingPanelRight, show);
                        }
                    }
                });
            } else {
                UiUtils.setVisibleOrGone(m_slidingPanelRight, show);
                if (show) {
                    updateLeftRightPadding(m_slidingPanel.isOpen() ? 1F : 0F);
                }
            }
            if (!show) {
                m_slidingPanel.setBackgroundColor(Color2.TRANSPARENT);
            }

            int rightPadding = show ? AppResources.getDimensionPixels(R.dimen.oe_slider_preview) : 0;
            updateRightPadding(getTwsToolbar(), rightPadding);
            updateRightPadding(findViewById(R.id.root_layout), rightPadding);
            m_chartTraderShown = show;

            if (!show && m_chartPriceSelectFragment != null) {
                m_chartPriceSelectFragment.hideChartSettingsDialog();
            }
            // Alpha is applied after layout so that it matches whether the pane is currently open.
            if (m_chartTraderShown) {
                m_slidingPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        applyAlpha(m_slidingPanel.isOpen() ? 1F : 0F);
                    }
                });
            }
            if (show) {
                m_chartPriceSelectFragment.updateSnapshotButton();
            }
        }
    }

    /**
     * Both padding helpers ignore a null view and keep the other three sides.
     */
    private static void updateRightPadding(View view, int rightPadding) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), rightPadding, view.getPaddingBottom());
        }
    }

    private static void updateLeftPadding(View view, int leftPadding) {
        if (view != null) {
            view.setPadding(leftPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void startOrderEditActivity(Activity activity, ContractSummary data, Boolean sameRecord, Double dominantPrice) {
        startOrderEditActivity(activity, data, sameRecord, dominantPrice, data.getSide(), data.getId());
    }

    private static void startOrderEditActivity(Activity activity, ContractSummary data, Boolean sameRecord, Double dominantPrice, Character side, Long orderId) {
        startOrderEditActivity(activity, sameRecord, dominantPrice,
                new ContractSelectedParcelable(data.getTag(MessageFields.SYMBOL.getTag()), data.getLocalName(), data.getSecurityName(), data.getExchangeCode(), null,
                        data.getLocalName(), data.getIsin(),data.getCusip(), data.getSedol(), data.getTickerCode(), data.getCountry(), data.getAlias(), null), side, orderId, null, data.getOrderType());
    }

    public static void startOrderEditActivity(Activity activity, Boolean sameRecord, Double dominantPrice, ContractSelectedParcelable contract, Character side, Long orderId, String origin) {
        startOrderEditActivity(activity, sameRecord, dominantPrice, contract, side, orderId, origin, null);
    }

    /**
     * An order id decides which price extra is used. An existing order gets dominant_price,
     * applied on each new Intent. A new order gets initial_dominant_price, applied once. Origin
     * and availability are added only when not empty.
     */
    public static void startOrderEditActivity(Activity activity, Boolean sameRecord, Double dominantPrice, ContractSelectedParcelable contract, Character side, Long orderId, String origin, String mktDataAvailability) {
        Intent intent = new Intent(activity, OrderEditActivity.class);

        intent.putExtra("atws.contractdetails.data", contract);
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        if (orderId != null) {
            intent.putExtra("atws.act.order.orderId", orderId);
            if (dominantPrice != null) {
                intent.putExtra("atws.act.order.dominant_price", dominantPrice);
            }
        } else {
            if (dominantPrice != null) {
                intent.putExtra("atws.act.order.initial_dominant_price", dominantPrice);
            }
        }

        if (sameRecord != null) {
            intent.putExtra("atws.activity.orders.sameRecord", sameRecord.booleanValue());
        }

        if (AppLog.isNotEmpty(origin)) {
            intent.putExtra("atws.act.contractdetails.orderOrigin", origin);
        }

        if (AppLog.isNotEmpty(mktDataAvailability)) {
            intent.putExtra("atws.form.quotes.mktDataAvailability", mktDataAvailability);
        }

        activity.startActivity(intent);
    }

    /**
     * Prices for the chart trader. Unknown price types read as null and are ignored when set.
     */
    @Override
    public Object getCurrentPrice(PriceType priceType) {
        switch (priceType) {
            case limit: return m_dataHolder.getLimitPrice();
            case stop: return m_dataHolder.getStopPrice();
            case trigger: return m_dataHolder.getTriggerPrice();
            case priceCap: return m_dataHolder.getPriceCap();
            default: return null;
        }
    }

    @Override
    public void setPrice(PriceType priceType, double price) {
        switch (priceType) {
            case limit: m_dataHolder.setLimitPrice(price); break;
            case stop: m_dataHolder.setStopPrice(Double.valueOf(price)); break;
            case trigger: m_dataHolder.setTriggerPrice(Double.valueOf(price)); break;
            case priceCap: m_dataHolder.setPriceCap(Double.valueOf(price)); break;
            default: break;
        }
    }

    /**
     * With delayed data a tooltip points at the preset error view. Otherwise the preset-applied
     * dialog is shown.
     */
    public void showPresetInfo() {
        if (isDataDelayed()) {
            showTooltip(TooltipFactory.getInstance().getTooltip(this, TooltipType.PRESET_ERROR_HELP, 49),
                    findViewById(R.id.preset_applied_error));
        } else {
            showDialog(125);
        }
    }

    public boolean isDataDelayed() {
        return MktDataAvailability.DELAYED.matches(m_record.getMktDataAvailability());
    }

    public void markPriceCapAsChangedByUser() {
        m_dataHolder.markPriceCapChanged();
    }

    public void showManualOrderTimeWarningDialog(Account account) {
        getSubscription().showErrorDialog(account);
    }

    public void updateFractionsAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataHolder().refreshFractionsAd();
            }
        });
    }

    /**
     * An attached sheet is left alone. A new or detached one gets the data view id and is shown
     * under the tag.
     */
    public void showFractionalSharesHelpDialog(int dataView) {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAC_SHARES_HELP_TAG);
        FracSharesHelpBottomSheet bs = (fragment != null)
                ? (FracSharesHelpBottomSheet) fragment
                : new FracSharesHelpBottomSheet();
        Bundle args = new Bundle();
        args.putInt("data_view_id", dataView);
        if (!bs.isAdded()) {
            bs.setArguments(args);
            bs.show(getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
        }
    }

    /**
     * Reloads the main order from order data only when the order is already done.
     */
    public void onAccountsListChanged() {
        if (isOrderDone(m_orderSubscription.getQuote())) {
            updateMainOrderFromOrderData();
        }
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

    public void setMessageState(String state) {
        m_orderSubscription.onMessage(state);
    }

    /**
     * Opens the configured fractions link through AssoAuthenticator. A null link shows a
     * loading-failed toast.
     */
    public void enableFracShares() {
        final String link = SharedPersistentStorage.getInstance().getMiscUrl("FRACTIONS_AD");
        if (link != null) {
            AssoAuthenticator.handleLink(this, link);
        } else {
            Toast.makeText(this, AppResources.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    private final DialogInterface.OnDismissListener m_dialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            m_orderSubscription.setPerformanceActive(false);
        }
    };

    /**
     * Checks isFinishing so that exit Runnables that fire more than once, such as the scheduled
     * one after "Cancelled", finish the activity only once.
     */
    private final Runnable m_exit = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * A completed slide means confirm and a tap means isCancel. The transmit sliders are ignored
     * once submitted and then pass through, in order: a pending account, paper mode, the fractions
     * or cash alert, and the muni prompt before transmitting.
     */
    private final TwsSlider.SubmitListener m_sliderListener = new TwsSlider.SubmitListener() {
        @Override
        public void onSlideCompleted(View view) {
            handleSubmit(view, false);
        }

        @Override
        public void onTap(View view) {
            handleSubmit(view, true);
        }

        private void handleSubmit(View view, boolean isCancel) {
            if (Control.getInstance().isLoggedIn()) {
                boolean submitted = m_orderSubscription.isSubmitted();
                if (!submitted && (view == m_transmitSlider || view == m_transmitModifySlider)) {
                    final Account presetHolder = m_dataHolder.getOrderPresetHolder();
                    if (presetHolder != null && presetHolder.isPending()) {
                        showDialog(91);
                        return;
                    }

                    final boolean paperMode = Providers.getAppFacade().isPaperMode();
                    // The alert applies when the order is not closing a position, the account is
                    // visible, fractions are supported, and the quantity is fractional or a new
                    // order is in cash quantity mode.
                    boolean showFractionsOrCashQtyAlert = !AppLog.orDefaultBoolean(m_closePosition, false)
                            && presetHolder != null
                            && Account.isVisibleAccount(presetHolder)
                            && dataHolder().isFractionsSupported()
                            && (dataHolder().hasFractionalQuantity()
                            || (dataHolder().isCashQtyMode() && dataHolder().isNewOrder()));

                    if (paperMode) {
                        showDialog(94);
                    } else if (showFractionsOrCashQtyAlert) {
                        showDialog(164);
                    } else {
                        MuniCompliance compliance = m_orderSubscription.getOrderRules() != null ? m_orderSubscription.getOrderRules().getTifRules() : null;
                        if (SecType.isBondRecord(record()) && compliance != null && AppLog.isNotEmpty(compliance.getPrompt())) {
                            showDialog(138);
                        } else {
                            m_orderTransmitTask.run();
                        }
                    }
                } else if (view == m_cancelSlider) {
                    // A tap asks for confirmation through dialog 12, while a full slide sets the
                    // performance flag and cancels at once.
                    if (isCancel) { // -- abort
                        showDialog(12);
                    } else { // -- confirm
                        m_orderSubscription.setPerformanceActive( true );
                        cancelOrder();
                    }
                } else if (view == m_muniPreviewButton) {
                    togglePreview();
                }
            }
        }
    };

    /**
     * Editors are synced first so that the preview uses typed values. The preview flips state, and
     * opening it hides the credit/debit labels until preview data arrives.
     */
    private void togglePreview() {
        m_dataHolder.syncEditors();

        boolean preview = !m_dataHolder.isPreviewVisible();

        m_dataHolder.setSubmitSlider(preview);
        m_dataHolder.updatePreviewButton(m_previewButton);
        m_previewHeader.setExpanded(preview);
        if (preview) {
            checkOrderPreviewCreditDebitLabel(true);
        }

        checkButtons();
    }

    public void syncPageConfigMenu() {
        applyConfigIconVisibility();
    }

    /**
     * A change in the child orders adapter refreshes the holder's rows, if the holder exists.
     */
    private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            final OrderEntryDataHolder dataHolder = dataHolder();
            if (dataHolder != null) {
                dataHolder.refreshRows();
            }
        }
    };

    /**
     * Only for an available guarded quote. The order id goes into both the current and the restart
     * Intent so that recreation or a restart reopens this order, and then the holder is refilled
     * and marked ready.
     */
    private final Runnable m_mainOrderUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_orderSubscription.getQuote() instanceof QuoteView.GuardedQuoteView && m_orderSubscription.getQuote().isAvailable()) {
                OrderEditActivity.this.getIntent().putExtra("atws.act.order.orderId", m_orderSubscription.getOrderId());
                m_restartIntent.putExtra("atws.act.order.orderId", m_orderSubscription.getOrderId());
                m_dataHolder.setOrderAbstract(m_orderSubscription.getQuote());
                checkOrderIsDone((String) m_orderSubscription.getQuote().getLastTrade());
                m_dataHolder.onRowChanged(m_orderSubscription.getQuote().getOrderType(), true);

                checkButtons();
                m_dataHolder.applyEnabledState();
                m_dataHolder.setOrderReady(true);
                m_dataHolder.scheduleVisibilityCheck();
            }
        }
    };

    /**
     * Posted to the UI thread. The holder's order abstract is reset from the record's bid price,
     * if the holder exists.
     */
    private final RecordListener m_buyingPowerRecordListenable = new RecordListener() {
        @Override
        public void updateFromRecord(final ContractRecord record) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_dataHolder != null) {
                        m_dataHolder.resetOrderAbstract(record.getFieldValue(FieldIds.BID_PRICE));
                    }
                }
            });
        }
    };

    /**
     * Snapshot records take the same path as live records, which lets updateFromRecord tell them
     * apart by identity.
     */
    private final RecordListener m_snapshotListenable = new RecordListener() {
        @Override
        public void updateFromRecord(ContractRecord r) {
            OrderEditActivity.this.updateFromRecord(r);
        }
    };

    @Override
    public void updateFromRecord(final ContractRecord r) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When setSnapshotMode(true) returns true, the screen switches to snapshot mode:
                // it adds the snapshot dispatcher, enables auto updates and switches the chart.
                // Once in snapshot mode, updates of the live record itself are ignored, so only
                // snapshots refresh the screen.
                if (MktDataAvailability.isIndicativeOnly(r.getMktDataAvailability())) {
                    if (m_pricePanel.setSnapshotMode(true)) {
                        setSnapshotListenerIfNeeded();
                        m_orderSubscription.enableAutoUpdates();
                        if (m_chartPriceSelectFragment != null) {
                            m_chartPriceSelectFragment.switchToSnapshotMode();
                        }
                    } else if (r == record()) {
                        return;
                    }
                }
                updateCommissionIndicator(r);
                updateFromRecordUi(r);
                if (m_dataHolder != null) {
                    m_dataHolder.resetPreviewPrice();
                }
            }
        });
    }

    /**
     * The label is shown only while the preview button is visible. It reads "free" when the
     * contract is free, reads "preview to estimate" when cancelPendingAccount returns true, and is
     * hidden otherwise.
     */
    private void updateCommissionIndicator(ContractRecord r) {
        final ContractDetails contractDetails = r.getContractDetails();
        boolean isFree = contractDetails != null && contractDetails.isFree();
        boolean visible = m_previewButton.getVisibility() == View.VISIBLE;

        if (visible && isFree) {
            m_commissionCostsText.setText(m_commissionFreeSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
            m_commissionShadow.setVisibility(View.VISIBLE);
        } else if (visible && Control.getInstance().stopAuth().cancelPendingAccount()) {
            m_commissionCostsText.setText(m_commissionPreviewSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
            m_commissionShadow.setVisibility(View.VISIBLE);
        } else {
            m_commissionCostsText.setVisibility(View.GONE);
            m_commissionShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Only the PERF tab has a wrapper here. Other types are logged and return null.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(TabRequest.TabType urlSuffix) {
        if (urlSuffix == TabRequest.TabType.PERF) {
            return m_performanceDetailsHeader != null ? m_performanceDetailsHeader.getWebViewWrapper() : null;
        }
        AppLog.logAlert("WebViewWrapper from OrderEditActivity is requested for unknown screenType = " + urlSuffix);
        return null;
    }

    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String id) {
        if (AppLog.isSameText(CdSectionWrapperId.PERFORMANCE_DETAILS.getId(), id)) {
            if (m_performanceDetailsHeader != null) {
                return m_performanceDetailsHeader.getWebViewWrapper();
            } else {
                AppLog.logAlert("OrderEditActivity.webViewWrapper: Performance Header isn't initialized");
                return null;
            }
        }
        AppLog.logAlert("OrderEditActivity.webViewWrapper: doesn't support section with ID=" + id);
        return null;
    }

    /**
     * With no unsaved changes, returning from trading settings restarts at once. With changes,
     * dialog 139 asks first.
     */
    protected int getTradingSettingsRequestCode() {
        return (m_dataHolder != null && !m_dataHolder.hasValueChanged()) ? RequestCodes.RESTART_ACTIVITY : RequestCodes.PRESET_CHANGE;
    }

    public void openTradingSettingsActivity(boolean preset) {
        TradingSettingsActivity.openSpecificTickerPreset(this, record().getConid(), preset, getTradingSettingsRequestCode());
    }

    public void openTradingSettingsOnDecisionMakerPage() {
        TradingSettingsActivity.openDecisionMaker(this, getTradingSettingsRequestCode());
    }

    public void invokeMidPriceHelpDialog() {
        if (Control.getInstance().stopAuth().isMidPriceWebHelp()) {
            getSubscription().openMidPriceWebHelp();
        } else {
            getSubscription().releaseResources();
        }
    }

    /**
     * The contract, the side and whether the order is new go to the help sheet. A sheet that is
     * already attached is not shown again.
     */
    public void showMidPriceHelpDialog() {
        Bundle args = new Bundle();
        args.putParcelable("atws.contractdetails.data", m_contract);
        args.putChar("atws.act.contractdetails.orderSide", m_side);
        args.putBoolean("atws.activity.order.midprice.is.new.order", m_dataHolder != null && m_dataHolder.isNewOrder());
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(MIDPRICE_HELP_TAG);
        MidPriceHelpBottomSheet bs = (fragment != null)
                ? (MidPriceHelpBottomSheet) fragment
                : new MidPriceHelpBottomSheet();
        if (!bs.isAdded()) {
            bs.setArguments(args);
            bs.show(getSupportFragmentManager(), MIDPRICE_HELP_TAG);
        }
    }

    /**
     * Builds the page menu on each call. The simplified-slider toggle is always added. The
     * more-options, Ask-IBot and account data toggles, cancel-all and the preset actions are added
     * only when their conditions hold.
     */
    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        final List<PageConfigItem<? extends Object>> list = new ArrayList<PageConfigItem<? extends Object>>();

        ActivityHelper.addEmptyAction(this, contractDetails().getQuoteId(), list);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The variable holds the new value, the opposite of the current setting, and it is
                // applied to all three sliders at once.
                boolean isBasic = !ApplicationSettings.instance.isBasicDisplayMode();
                ApplicationSettings.instance.setBasicDisplayMode(isBasic);
                m_transmitSlider.setAccessibilityMode(isBasic);
                m_transmitModifySlider.setAccessibilityMode(isBasic);
                m_cancelSlider.setAccessibilityMode(isBasic);
            }
        };
        list.add(new PageConfigItem(AppResources.getString(R.string.REPLACE_TRANSMIT_SLIDER_WITH_BUTTON),
                PageConfigItem.ItemType.CHECK_BOX_DISMISS, r, Boolean.valueOf(ApplicationSettings.instance.isBasicDisplayMode()), "SimplifiedUserInterface"));

        if (Control.getInstance().stopAuth().isMoreOptionsAllowed() && dataHolder().hasOptionalFields()) {
            r = new Runnable() {
                @Override
                public void run() {
                    dataHolder().toggleMoreOptions();
                }
            };

            list.add(new PageConfigItem(AppResources.getString(R.string.SHOW_MORE_OPTIONS),
                    PageConfigItem.ItemType.CHECK_BOX_DISMISS, r, Boolean.valueOf(!UserPersistentStorage.getStore().isSimplifiedOrderEntryMode()), "ShowMoreLessOptions"));
        }

        if (Control.getInstance().stopAuth().isAskIbotAllowed() && !dataHolder().isOptionsHidden()) {
            r = new Runnable() {
                @Override
                public void run() {
                    boolean isAskIbotSet = !ApplicationSettings.instance.isAskIbotInOe();
                    ApplicationSettings.instance.setAskIbotInOe(isAskIbotSet);
                    m_dataHolder.updateIBotRows();
                }
            };

            list.add(new PageConfigItem(AppResources.getString(R.string.SHOW_ASK_IBOT),
                    PageConfigItem.ItemType.CHECK_BOX_DISMISS, r, Boolean.valueOf(ApplicationSettings.instance.isAskIbotInOe()), "ShowAskIbot"));
        }

        if (Control.getInstance().getAllocationHolder().isAllocated()) {
            r = new Runnable() {
                @Override
                public void run() {
                    // Toggling account data also refreshes attached orders and turns the
                    // subscription's auto updates on or off to match.
                    boolean isAccountData = !ApplicationSettings.instance.isOrderEditAccountData();
                    ApplicationSettings.instance.setOrderEditAccountData(isAccountData);
                    m_dataHolder.refreshAttachedOrders();
                    m_orderSubscription.setAutoUpdate(isAccountData);
                }
            };

            list.add(new PageConfigItem(AppResources.getString(R.string.ACCOUNT_DATA),
                    PageConfigItem.ItemType.CHECK_BOX_DISMISS, r, Boolean.valueOf(ApplicationSettings.instance.isOrderEditAccountData()), "ShowAccountData"));
        }

        // Cancel-all is offered unless the order's account is an allocation group.
        if (m_dataHolder != null && !Account.isAllocationGroup(m_dataHolder.getOrderPresetHolder())) {
            ActivityHelper.addCancelAllOrdersAction(this, list, true);
        }

        if (Control.getInstance().stopAuth().isPresetsAllowed()) {
            final OrderRulesResponse orderRulesHolder = m_orderSubscription.getOrderRules();
            if (orderRulesHolder != null) {
                final PriceRules pricingRules = orderRulesHolder.getPriceRules();
                // With a preset, the action edits this ticker's preset. Otherwise it opens the
                // main trading settings screen.
                final boolean hasPreset = pricingRules != null && pricingRules.isPnsFlag();

                r = new Runnable() {
                    @Override
                    public void run() {
                        if (hasPreset) {
                            TradingSettingsActivity.openSpecificTickerPreset(OrderEditActivity.this, record().getConid(), true, getTradingSettingsRequestCode());
                        } else {
                            TradingSettingsActivity.openMainScreen(OrderEditActivity.this, getTradingSettingsRequestCode());
                        }
                    }
                };

                String presetTitle = hasPreset ? AppResources.getString(R.string.EDIT_PRESET) : AppResources.getString(R.string.TRADING_SETTINGS);
                list.add(new PageConfigItem(presetTitle, PageConfigItem.ItemType.ACTION, r, null, "EditPreset"));

                final ContractDetails contractDetails = record().getContractDetails();
                boolean productNameIsEmpty = pricingRules != null && AppLog.isEmpty(pricingRules.getProductName());
                boolean hasPresetKey = contractDetails != null && AppLog.isNotEmpty(contractDetails.getPresetKey());

                // "Create preset" is offered only when a preset exists, the rules carry no product
                // name, and the contract has a preset key, which is put into the title.
                if (hasPreset && productNameIsEmpty && hasPresetKey) {

                    r = new Runnable() {
                        @Override
                        public void run() {
                            TradingSettingsActivity.openSpecificTickerPreset(OrderEditActivity.this, record().getConid(), false, getTradingSettingsRequestCode());
                        }
                    };

                    list.add(new PageConfigItem(String.format(AppResources.getString(R.string.CREATE_PRESET_X), contractDetails.getPresetKey()), PageConfigItem.ItemType.ACTION, r, null, "CreatePreset"));
                }
            }
        }

        return list;
    }

}
