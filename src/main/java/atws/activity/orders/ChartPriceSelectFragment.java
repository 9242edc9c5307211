/*
 * Hosts a chart in a side panel of the order-entry screen where the user sets order prices by
 * dragging price lines, with a header that shows last, bid, ask and change figures. Order-entry
 * updates arrive through onOeChange, which sets up the price-type selector and hands the order
 * data to the chart trader model. Line drags come back through a listener that is registered only
 * between resume and pause. onChartTraderChange then writes the price, snapped to the model's
 * price step, into the hosting activity through ChartPanelCallback. The contract record is read
 * from the activity intent in onCreateGuarded, and view creation, the header and the support
 * checks all use it. The header adapter switches between a streaming layout and a snapshot layout,
 * and in snapshot mode it runs a progress animation on the bid and ask text.
 */
package atws.activity.orders;

import app.control.ContractRecord;
import app.control.Control;
import app.control.MktDataAvailability;
import app.core.AppLog;
import app.order.OrderRulesResponse;
import app.order.OrderType2;
import app.prompt.SecType;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartDataModel;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartPanelCallback;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.LineType;
import atws.shared.chart.PriceType;
import atws.shared.ui.component.SnapshotProgressAnimation;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.UiUtils;

import java.util.List;

/**
 * The subscription type is OrderEditPanel. As ChartPaintProvider, it hands out the chart container
 * as the paint callback.
 */
public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<OrderEditPanel<PA>> implements ChartSubscription.ChartPaintProvider {

    /**
     * Contract resolved from the activity intent. The chart container, the header, the support
     * check and the snapshot dialog all read it.
     */
    private ContractRecord m_record;
    private PriceTypeSelector m_priceTypeSelectorHolder;
    /**
     * Settings dialog created in onCreateDialog for id 40. It is kept so hideChartSettingsDialog
     * can dismiss it later.
     */
    private ChartDataModel m_chartSettingsDialog;
    /**
     * Injected through setSubscription or filled lazily by getSubscription. refreshChart and
     * onChartTraderChange read it directly, so they expect it to be set already.
     */
    private OrderEditPanel<PA> m_subscription;
    private ChartPriceSelectFragment<PA>.HeaderAdapter m_headerAdapter;
    private ChartContainer m_chartAdapter;
    private ViewGroup m_chartHolder;
    /**
     * True only while onOeChange hands order data to the model, so that line events raised by that
     * update are not written back as user edits.
     */
    private boolean m_inOeChange;
    /**
     * Created in onCreateGuarded and bound to that thread's looper. It defers the chart resize
     * after an order-entry change.
     */
    private Handler m_handler;

    private ChartSubscription<PA> getChartSubscription() { return getSubscription().getContentController(); }

    /**
     * The chart trader model is the chart controller of the chart subscription, which is itself
     * the panel's content controller.
     */
    private ChartTraderModel getChartTraderModel() {
        return getChartSubscription().getChartController();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // 40 is the chart settings dialog id
        if (id == 40 && m_chartAdapter != null) {
            // The dialog needs the live chart container, so it is built only after the view
            // exists. Otherwise the id falls through to the base class.
            FragmentActivity activity = getActivity();
            boolean isDark = UiUtils.isDarkTheme();
            m_chartSettingsDialog = new ChartDataModel(activity, m_chartAdapter, m_record, m_subscription, isDark);
            m_chartSettingsDialog.setOwnerActivity(activity);
            return m_chartSettingsDialog;
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Dismisses only a dialog that was created and is currently showing. Calling it before the
     * dialog exists does nothing.
     */
    public void hideChartSettingsDialog() {
        if (m_chartSettingsDialog != null && m_chartSettingsDialog.isShowing()) {
            m_chartSettingsDialog.dismiss();
        }
    }
    /**
     * The hosting activity must implement ChartPanelCallback, or the cast throws. While detached
     * this returns null, and callers check for that.
     */
    private ChartPanelCallback getPriceSelectProvider() { return (ChartPanelCallback)getActivity(); }

    @Override protected void onCreateGuarded( Bundle savedInstanceState ) {
        final boolean debug = ChartTraderModel.isDebug();
        if (debug){
            AppLog.warn("ChartPriceSelectFragment.onCreateGuarded()");
        }
        // The same intent parcelable is read again in isChartTraderSupported to get the symbol.
        final ContractSelectedParcelable orderEntryIntentParcelable = ContractSelectedParcelable.fromIntent(getActivity().getIntent());
        m_record = Control.getInstance().getContractRecord(orderEntryIntentParcelable);
        m_handler = new Handler();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean debug = ChartTraderModel.isDebug();
        if (debug){
            AppLog.warn("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View view = inflater.inflate(R.layout.chart_price_select, container, false); {
            m_chartHolder = (ViewGroup)view.findViewById(R.id.full_screen_chart);
            // The container is built in priceSelect mode on the chart subscription. Its layout is
            // placed inside the full_screen_chart holder.
            m_chartAdapter = new ChartContainer(getActivity(), m_chartHolder, true, getChartSubscription(), ChartView.ChartMode.priceSelect, m_record);
            final View chartLayout = m_chartAdapter.getLayout();
            {
                m_chartHolder.addView(chartLayout);
                // A one-shot layout listener that removes itself on the first pass. Before that
                // first layout the holder's width and height are still 0, so sizing the chart
                // earlier would give it no area.
                m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        m_chartHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Covers the fragment being destroyed before its first layout completes.
                        if (m_chartAdapter == null) {
                            return;
                        }

                        // need do force layout and resize chart
                        m_chartHolder.requestLayout();
                        // Posted so the refresh and resize run after the requested layout pass has
                        // given the holder its final size.
                        m_chartHolder.post(new Runnable() {

                            @Override public void run() {
                                getChartSubscription().refreshChart();
                                updateChartSize();
                            }
                        });
                    }
                });
            }
            final View headerView = view.findViewById(R.id.chart_price_select_header);
            // The header starts in snapshot mode when the contract's market data code is
            // indicative only.
            m_headerAdapter = new HeaderAdapter(headerView, MktDataAvailability.isIndicativeOnly(m_record.getMarketDataCode()));
            m_priceTypeSelectorHolder = new PriceTypeSelector(view);
            final View close = view.findViewById(R.id.arrow);
            close.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    getPriceSelectProvider().closeRightPanel();
                }

            });
        }
        return view;
    }

    @Override protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Sets the view's content description from the stopAuth data label.
        UiUtils.setContentDescriptionText(view, Control.getInstance().stopAuth().getDataLabel());
    }

    @Override protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The listener exists only while resumed and onPause removes it, so line drags made while
        // paused are never applied to the order.
        getChartTraderModel().addListener(m_chartTraderListener);
        // The refresh icon's enabled state is recomputed on every resume.
        m_headerAdapter.updateRefreshEnabled();
    }

    @Override public void onPause() {
        super.onPause();
        getChartTraderModel().removeListener(m_chartTraderListener);
    }

    /**
     * Copies the holder's current pixel size into the container, which is 0 by 0 before the first
     * layout. Does nothing once onDestroyGuarded has cleared the container.
     */
    void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }

        int width = m_chartHolder.getWidth();
        int height = m_chartHolder.getHeight();
        m_chartAdapter.setChartSize(width, height);
    }

    public ChartPriceSelectFragment() {

    }

    /**
     * Lets the owner inject the panel before getSubscription would locate or create one.
     */
    public void setSubscription(OrderEditPanel subscription) {
        m_subscription = subscription;
    }
    /**
     * Prefers an injected panel, then one found by locateSubscription, and otherwise builds a new
     * panel for m_record. The result is cached, so every later call returns the same panel.
     */
    @Override public OrderEditPanel<PA> getSubscription() {
        if (m_subscription == null) {
            final OrderEditPanel panel = (OrderEditPanel) locateSubscription();
            if (panel != null) {
                m_subscription = panel;
            } else {
                m_subscription = new OrderEditPanel<>( m_record );
            }
        }

        return m_subscription;
    }

    /**
     * The key under which SubscriptionManager stores this fragment's subscription.
     */
    @Override public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.chartPriceSelectKey;
    }

    /**
     * The container is destroyed and cleared, so pending layout callbacks, resizes and
     * invalidations that check for null skip their work.
     */
    @Override protected void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override public ChartHost getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Initialize panel ui from OE data holder.
     */
    public void onOeChange( OrderEntryDataHolder oe, Long modelId, OrderRulesResponse orderRulesResponse ) {
        // While detached there is no callback, and the whole update is skipped.
        final ChartPanelCallback priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider == null) {
            return;
        }

        boolean isSupportedChartTrader = isChartTraderSupported(oe);
        final boolean debug = ChartTraderModel.isDebug();
        if (debug){
            AppLog.warn("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + isSupportedChartTrader);
        }

        if ( isSupportedChartTrader ) {
            // The selector is updated before the model, so its labels already match the new order
            // type's lines.
            m_priceTypeSelectorHolder.updateForOrderType(oe.getCurrentOrderType());
            rootView().requestLayout();
            // When this runs on the UI thread, runOnUiThread in the listener runs its task at
            // once. Line events raised during this call therefore reach onChartTraderChange while
            // the flag is true, and they are dropped.
            m_inOeChange = true; getChartTraderModel().onOeChange(oe, modelId, orderRulesResponse); m_inOeChange = false;
            // The resize waits for the layout requested above and is skipped if the fragment is no
            // longer resumed.
            m_handler.post(new Runnable() { @Override public void run() {
                if (isResumed()) {
                    updateChartSize();
                }
            }});
        }
        // The activity shows or hides the chart trader on every call, including unsupported
        // orders. The chart is then redrawn.
        priceSelectProvider.showChartTrader(isSupportedChartTrader);
        if (m_chartAdapter != null) {
            m_chartAdapter.getChartView().invalidate();
        }
    }

    /**
     * All five checks must pass. For example, an order type and contract the model supports, with
     * editable line fields, is still refused if the order is locked or the symbol equals the BAG
     * code.
     */
    private boolean isChartTraderSupported(OrderEntryDataHolder oe) {
        OrderType2 currentOrderType = oe.getCurrentOrderType();
        boolean isOrderTypeSupported = ChartTraderModel.supportsOrderType(currentOrderType);
        boolean isContractSupported = ChartTraderModel.isSupportedContract(m_record);
        ContractSelectedParcelable oepl = ContractSelectedParcelable.fromIntent(getActivity().getIntent());
        String sym = oepl.getSymbol();
        boolean isCloseSide = AppLog.equalsIgnoreEmpty(SecType.BAG.getCode(), sym);
        // Editable means the whole order is editable, or at least one of the fields named by this
        // order type's line labels is.
        boolean hasEditable = oe.isAllEditable() || oe.isAnyEditable(ChartTraderModel.getLineLabels(currentOrderType));
        final boolean debug = ChartTraderModel.isDebug();
        if (debug){
            AppLog.warn("isChartTraderSupported() conidExch=" + m_record.getConidEx() + "; orderTypeSupported=" + isOrderTypeSupported + "; contractSupported=" + isContractSupported + "; editable=" + hasEditable + "; isBagOrCloseSide=" + isCloseSide);
        }
        return hasEditable && isOrderTypeSupported && isContractSupported && !isCloseSide && !oe.isLockedOrder();
    }

    /**
     * Initialize UI header section from initial MD record data.
     */
    public void updateFromRecord(ContractRecord init) {
        m_headerAdapter.update (init);
    }

    /**
     * Walks every model line. For each price line that is not dimmed, it snaps the price to the
     * model's step and writes it to the order entry when it differs from the current value. A
     * focused price line also selects the matching tab in the selector.
     */
    private void onChartTraderChange() {
        boolean isDebug = ChartTraderModel.isDebug();
        if (isDebug) {
            AppLog.warn("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + m_inOeChange);
        }
        // Echoes from onOeChange are dropped. Events that arrive before the subscription has a
        // price rule are also ignored.
        if (m_inOeChange) {
            return;
        } else if (getChartSubscription().getPriceRule() == null ) {
            AppLog.debug("onChartTraderChange() no priceRule - ignored");
            return;
        }

        // Drag of line changed line position: need apply new Price for current order
        List<ChartTraderLine> modelLines = getChartTraderModel().getLines();
        final ChartPanelCallback priceSelectProvider = getPriceSelectProvider ();
        if (isDebug) {
            AppLog.warn(" lines=" + modelLines + "; priceSelectProvider=" + priceSelectProvider);
        }

        if (priceSelectProvider == null) {
            return;
        }

        for (ChartTraderLine line : modelLines) {
            if (isDebug) {
                AppLog.warn("  line=" + line);
            }

            if (line.getType() == LineType.price) {
                // Dimmed lines are guesses, so their prices are never written. Their focus still
                // updates the selector below.
                boolean isGuessLine = line.isDimmed();
                PriceType priceType = line.getPriceType();
                if (isDebug) {
                    AppLog.warn("    priceType=" + priceType + "; isGuessPrice=" + isGuessLine);
                }
                if (!isGuessLine) {
                    double priceIn = line.getCurrentPrice();
                    // The raw drag price goes through applyPriceStep, and only that result is
                    // compared and written.
                    double limitPrice = getChartTraderModel().applyPriceStep(priceIn);
                    if (isDebug) {
                        AppLog.warn("     priceIn=" + priceIn + "; linePrice=" + limitPrice);
                    }
                    Object currentPrice = priceSelectProvider.getCurrentPrice(priceType);
                    if (isDebug) {
                        AppLog.warn ("     priceType=" + priceType + "; limitPrice=" + limitPrice + "; currentPrice=" + currentPrice );
                    }
                    if (isDifferentPrice(limitPrice, currentPrice)) {
                        priceSelectProvider.setPrice(priceType, limitPrice);
                        // With no edited order id the order is new, and a price change marks the
                        // panel active.
                        if (getChartTraderModel().getEditedOrderId() == null) {
                            m_subscription.setActive(true);
                        }
                    }
                }

                if (line.isFocused()) {
                    m_priceTypeSelectorHolder.select (priceType);
                }
            }
        }
    }

    /**
     * A null current price always counts as different, so the line price is written. Otherwise the
     * values are compared exactly: a Double of 10.05 against a line price of 10.05 gives false,
     * and nothing is written. A non-null value must be a Double.
     */
    private static boolean isDifferentPrice(double linePrice, Object priceFromEdit) {
        return priceFromEdit == null || ((Double) priceFromEdit).doubleValue() != linePrice;
    }

    /**
     * Two-tab toggle shown only for order types that have two line price types. Tapping a tab
     * focuses that line in the model, and the focus change comes back through onChartTraderChange,
     * which calls select.
     */
    private class PriceTypeSelector {

        /**
         * Both types are null when the order type has fewer than two line price types.
         */
        private PriceType primaryType;
        private PriceType secondaryType;
        private final View selectorView;
        private final AdjustableTextView primaryPriceView;
        private final AdjustableTextView secondaryPriceView;

        PriceTypeSelector(View root) {
            selectorView = root.findViewById(R.id.price_selector);
            primaryPriceView = (AdjustableTextView)root.findViewById(R.id.primary_price);
            primaryPriceView.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    getChartTraderModel().focusPriceLine(primaryType);
                }
            });

            secondaryPriceView = (AdjustableTextView)root.findViewById(R.id.secondary_price);
            secondaryPriceView.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    getChartTraderModel().focusPriceLine(secondaryType);
                }
            });
        }

        private void selectPrimary() {
            primaryPriceView.setSelected(true);
            secondaryPriceView.setSelected(false);
        }

        private void selectSecondary() {
            primaryPriceView.setSelected(false);
            secondaryPriceView.setSelected(true);
        }

        /**
         * With two or more types, for example [A, B], the selector is shown with labels A and B
         * and any further types are ignored. With one type or none it is hidden and both fields
         * become null.
         */
        public void updateForOrderType(OrderType2 orderType) {
            List<PriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderType);
            final boolean debug = ChartTraderModel.isDebug();
            if (debug) {
                AppLog.warn(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }

            boolean twoPriceTypes = chartTraderLinePriceTypes.size() > 1;
            PriceType primaryPriceType = null;
            PriceType secondaryPriceType = null;
            if (twoPriceTypes) {
                primaryPriceType = chartTraderLinePriceTypes.get(0);
                secondaryPriceType = chartTraderLinePriceTypes.get(1);
                if (debug) {
                    AppLog.warn("  primaryPriceType: " + primaryPriceType + "; secondaryPriceType=" + secondaryPriceType);
                }
            }
            UiUtils.setVisibleOrGone(selectorView, twoPriceTypes);

            if (twoPriceTypes) {
                final String primaryPriceTypeLabel = primaryPriceType.getLabel();
                final String secondaryPriceTypeLabel = secondaryPriceType.getLabel();
                primaryPriceView.setText(primaryPriceTypeLabel);
                secondaryPriceView.setText(secondaryPriceTypeLabel);
                // The selection resets to primary only when the primary type changes, so repeated
                // updates for the same order type keep the tab the user chose.
                if (primaryType != primaryPriceType) {
                    primaryPriceView.setSelected(true);
                    secondaryPriceView.setSelected(false);
                }
            }
            primaryType = primaryPriceType;
            secondaryType = secondaryPriceType;
        }

        /**
         * A type that matches neither tab leaves the selection unchanged.
         */
        void select(PriceType priceType) {
            if (primaryType == priceType) {
                selectPrimary();
            } else if (secondaryType == priceType) {
                selectSecondary();
            }
        }
        void setAlpha( float f ) {
            selectorView.setAlpha(f);
        }
    }

    /**
     * Line events may come from any thread, so the change is handed to the UI thread. Events that
     * arrive while detached are dropped.
     */
    private ChartTraderModel.ChartTraderListener m_chartTraderListener = new ChartTraderModel.ChartTraderListener() {

        @Override
        public void onLineChanged(ChartTraderLine line, MotionEvent event) {
            FragmentActivity ca = getActivity();
            if (ca != null) {
                ca.runOnUiThread(new Runnable() { @Override public void run() {
                    onChartTraderChange();
                }});
            }
        }
    };

    /**
     * Makes the chart, the selector and the header's snapshot time fully transparent.
     */
    public void deleteAlpha() {
        m_chartHolder.setAlpha  (0);
        m_priceTypeSelectorHolder.setAlpha (0);
        m_headerAdapter.setAlphaValue (0);
    }

    /**
     * The chart fades at half rate. For example, alpha 1 gives the chart 0.5 and the selector and
     * snapshot time 0, and alpha 0 gives 1 everywhere.
     */
    public void applyAlpha(float alpha) {
        m_chartHolder.setAlpha(1 - (alpha/2));
        m_priceTypeSelectorHolder.setAlpha(1 - alpha);
        m_headerAdapter.setAlphaValue (1 - alpha);
    }

    public void updateSnapshotButton() {
        m_headerAdapter.updateRefreshEnabled();
    }

    /**
     * Reloads through m_subscription's content controller and relies on the subscription having
     * been set.
     */
    public void refreshChart() {
        m_subscription.getContentController().reloadChart();
    }

    public void switchToSnapshotMode() {
        m_headerAdapter.switchToSnapshot();
    }

    /**
     * Bid text fades from blue to the secondary text colour and ask text from red to the same
     * colour. At interpolatedTime 0.5 each colour is an even blend of the two.
     */
    private static class PriceTextAnimation extends SnapshotProgressAnimation {

        private final TextView bidView;
        private final TextView askView;
        private final int secondaryColor;
        private final int blueColor;
        private final int redColor;

        PriceTextAnimation(View view, TextView bid, TextView ask) {
            super (view);
            bidView = bid;
            askView = ask;
            blueColor = UiUtils.getThemeColorForView(view, R.attr.buy_blue_100);
            redColor = UiUtils.getThemeColorForView(view, R.attr.common_red_100);
            secondaryColor = UiUtils.getThemeColorForView(view, R.attr.secondary_text);
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            final int bidColor = ColorUtils.blendARGB(blueColor, secondaryColor, interpolatedTime);
            final int askColor = ColorUtils.blendARGB(redColor, secondaryColor, interpolatedTime);
            bidView.setTextColor(bidColor);
            askView.setTextColor(askColor);
        }

        /**
         * On reset, both texts jump to the end state, the secondary text colour.
         */
        @Override
        protected void resetProgress() {
            super.resetProgress();
            applyTransformation(1.f, null);
        }

    }

    /**
     * Binds the price header. The snapshot flag chooses the layout, the refresh icons and the
     * click behaviour.
     */
    private class HeaderAdapter {
        private final View headerView;
        private final TextView lastPriceView;
        private final TextView changePriceView;
        private final TextView changePercentView;
        private final TextView bidPriceView;
        private final TextView askPriceView;
        private final View refreshIconView;
        private final View snapshotTimeView;
        private final SnapshotProgressAnimation refreshAnimation;
        private final View mdContainer;
        private final TextView exchangeText;
        private final TextView timeText;
        private final View snapshotDataView;
        private final int defaultTextColor;
        private final int frozenColor;
        private final int naColor;
        private final int frozenUpColor;
        private final int frozenDownColor;
        private final int negativeColor;
        private final int positiveColor;

        /**
         * Can change only from false to true, through switchToSnapshot.
         */
        private boolean snapshot;

        private final View detailsIconView;

        /**
         * headerRoot is already the header view, and the lookup by its own id is done inside it.
         */
        HeaderAdapter (View headerRoot, boolean snapshot) {
            this.snapshot = snapshot;
            headerView = headerRoot.findViewById(R.id.chart_price_select_header);
            lastPriceView = (TextView)headerRoot.findViewById(R.id.last_price);
            changePriceView = (TextView)headerRoot.findViewById(R.id.change_price);
            changePercentView = (TextView)headerRoot.findViewById(R.id.change_percent);
            bidPriceView = (TextView)headerRoot.findViewById(R.id.bid_price);
            askPriceView = (TextView)headerRoot.findViewById(R.id.ask_price);
            refreshIconView = headerRoot.findViewById(R.id.refreshIcon);
            detailsIconView = headerRoot.findViewById(R.id.details_icon);
            snapshotTimeView = headerRoot.findViewById(R.id.snapshotExchangesTimeS);
            View refreshTextView = headerRoot.findViewById(R.id.snapshot_refresh_text);
            refreshAnimation = new PriceTextAnimation(headerRoot, bidPriceView, askPriceView);

            mdContainer = headerRoot.findViewById(R.id.md_container);

            exchangeText = (TextView)headerRoot.findViewById(R.id.exchange_text);
            timeText = (TextView)headerRoot.findViewById(R.id.time_text);
            snapshotDataView = headerRoot.findViewById(R.id.price_panel_snapshot_data);
            
            // Colours are resolved once. defaultTextColor is taken from the layout before any
            // update recolours the view.
            Activity activity = getActivity();
            defaultTextColor = lastPriceView.getCurrentTextColor();
            frozenColor = UiUtils.resolveThemeColor(activity, R.attr.frozen_fg);
            naColor = UiUtils.resolveThemeColor(activity, R.attr.na_color);
            frozenUpColor = UiUtils.resolveThemeColor(activity, R.attr.frozen_up);
            frozenDownColor = UiUtils.resolveThemeColor(activity, R.attr.frozen_down);
            negativeColor = UiUtils.resolveThemeColor(activity, R.attr.negative);
            positiveColor = UiUtils.resolveThemeColor(activity, R.attr.positive);
            
            // In snapshot mode it asks OrderEditActivity for a snapshot and reloads the chart only
            // if the request is accepted. In streaming mode it opens the snapshot dialog for the
            // contract.
            View.OnClickListener refreshClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (HeaderAdapter.this.snapshot) {
                        if (activity instanceof OrderEditActivity && ((OrderEditActivity)activity).requestSnapshot()) {
                            refreshChart();
                        }
                    } else {
                        SnapshotDialog.show(activity, m_record.getConidEx(), m_record.getGamma());
                    }
                }
            };
            
            // The icon, the details icon and the refresh text all share one handler.
            refreshIconView.setOnClickListener(refreshClickListener);
            detailsIconView.setOnClickListener(refreshClickListener);
            refreshTextView.setOnClickListener(refreshClickListener);
            updateVisibility();
        }

        /**
         * Streaming shows the market data container. Snapshot shows the snapshot data and time
         * views instead.
         */
        private void updateVisibility() {
            UiUtils.setVisibleOrGone(mdContainer, !snapshot);
            UiUtils.setVisibleOrGone(snapshotDataView, snapshot);
            UiUtils.setVisibleOrGone(snapshotTimeView, snapshot);
        }

        /**
         * Runs on the UI thread and is dropped while there is no activity. The record is the one
         * passed in, not currentRecord().
         */
        public void update(final ContractRecord record) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Based on the record's own market data code, which can differ from the
                    // adapter's snapshot flag. It selects the frozen colour variants.
                    boolean isSnapshot = MktDataAvailability.isSnapshot(record.getMarketDataCode());
                    lastPriceView.setTextColor(isSnapshot ? frozenColor : defaultTextColor);

                    int dataCount = record.getDataCount();
                    lastPriceView.setText(formatPriceText(dataCount, record.getLastPrice()));
                    // Bid comes from footer2 and ask from caption. dataCount drives both the
                    // diamond mark and the trailing-character shrink.
                    bidPriceView.setText(formatPriceText(dataCount, record.getFooter2()));
                    askPriceView.setText(formatPriceText(dataCount, record.getCaption()));
                    String change = record.getTitle();
                    int color;
                    // A change text that starts with a letter gets the N/A colour. Otherwise its
                    // sign picks the negative or positive colour, or their frozen variants for
                    // snapshot data. The percent text uses the same colour.
                    if (UiUtils.startsWithLetter(change)) {
                        color = naColor;
                    } else if (UiUtils.isNegative(change)) {
                        color = isSnapshot ? frozenDownColor : negativeColor;
                    } else {
                        color = isSnapshot ? frozenUpColor : positiveColor;
                    }
                    UiUtils.setTextWithColor(UiUtils.shrinkTrailingCharsFor(change, dataCount), changePriceView, color);
                    String changePercentStr = record.getSubtitle3();
                    // A null percent string goes through notNull before formatting.
                    changePercentStr = AppLog.formatMessage(AppLog.notNull(changePercentStr));
                    UiUtils.setTextWithColor(changePercentStr, changePercentView, color);

                    updateIndicators(record);

                    // Exchange links appear only when the adapter is in snapshot mode.
                    if (snapshot) {
                        exchangeText.setVisibility (View.VISIBLE);
                        UiUtils.setupExchangeLinks(getActivity(), exchangeText, timeText, record);
                    } else {
                        exchangeText.setVisibility (View.GONE);
                    }
                    headerView.requestLayout();
                }

                private CharSequence formatPriceText(int colorCount, String priceStr) {
                    String markedPrice = UiUtils.markWithDiamond(colorCount, priceStr);
                    return UiUtils.shrinkTrailingCharsFor(markedPrice, colorCount);
                }
            });
        }

        /**
         * With ping config off, both icons are hidden and no animation starts. In snapshot mode
         * isPrimary is always true, so canRefresh is true but the refresh icon stays hidden. In
         * streaming mode a primary code shows the refresh icon and a secondary code shows the
         * details icon.
         */
        private void updateIndicators(ContractRecord record) {
            final boolean refreshVisible;
            final boolean canRefresh;
            final boolean detailsVisible;
            if (Control.getInstance().stopAuth().getPingConfig()) {
                String mdCode = record.getMarketDataCode();
                // A code shorter than two characters, including an empty one, is treated as
                // delayed and never primary.
                boolean isDelayed = mdCode != null && mdCode.length() < 2;
                boolean isPrimary = snapshot || !isDelayed && MktDataAvailability.isPrimary(mdCode);
                boolean isSecondary = !snapshot && MktDataAvailability.isSecondary(mdCode);
                canRefresh = isPrimary && snapshot;
                refreshVisible = isPrimary && !snapshot;
                detailsVisible = isSecondary;
            } else {
                refreshVisible = canRefresh = detailsVisible = false;
            }

            UiUtils.setVisibleOrGone(refreshIconView, refreshVisible);
            UiUtils.setVisibleOrGone(detailsIconView, detailsVisible);
            // Called here to start the snapshot progress animation on the latest stored record.
            if (canRefresh) {
                canRefresh(currentRecord());
            }
        }

        private void updateRefreshEnabled() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() { @Override public void run() {
                // Enabled when streaming, when there is no contract, or when the animation reports
                // the snapshot can be refreshed.
                boolean enabled = !snapshot || m_record == null || canRefresh(currentRecord());
                refreshIconView.setEnabled(enabled);
            }});
        }

        /**
         * Looks up the latest stored record by conidEx instead of the record passed to update.
         */
        private ContractRecord currentRecord() {
            return Control.getInstance().findContract(m_record.getConidEx());
        }

        /**
         * Passed to the animation so it can re-run the enable check later.
         */
        private Runnable updateEnabledRunnable = new Runnable() { @Override public void run() {
            updateRefreshEnabled();
        }};

        /**
         * Streaming always allows a refresh. In snapshot mode the animation decides, and it may
         * start as a side effect.
         */
        private boolean canRefresh(ContractRecord record) {
            return snapshot ? refreshAnimation.animateIfNeeded(record, updateEnabledRunnable) : true;
        }

        /**
         * Only the snapshot time view fades. The other header views keep their alpha.
         */
        void setAlphaValue(float f) {
            snapshotTimeView.setAlpha (f);
        }

        /**
         * Repeated calls are no-ops after the first switch.
         */
        public void switchToSnapshot() {
            if (!snapshot) {
                snapshot = true;
                updateVisibility();
            }
        }
    }
}
