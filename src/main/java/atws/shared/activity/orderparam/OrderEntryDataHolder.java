package atws.shared.activity.orderparam;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AllocationMethod;
import af.preview.OrderPreviewRequest;
import app.control.AllowedFeatures;
import app.control.ContractRecord;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.NumberFormats;
import app.order.ContractDetails;
import app.order.ExchangeDescriptor;
import app.order.FieldKey;
import app.order.OrderChangeType;
import app.order.OrderRulesResponse;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.OrderTypeConfigList;
import app.order.QuoteView;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.UiUtils;
import messages.fields.MessageFields;

import static com.connection.util.BaseUtils.isNotEmpty;

/**
 * Holds the order entry rows of one order entry screen and the state they share: side, order
 * type, quantity, the order rules and the order being edited. The rows read that state through
 * their params; each row change comes back here as a value change.
 */
public class OrderEntryDataHolder implements EditRow.ValueListener, OrderFieldListener {

    public static final String YES_TEXT = "Yes";
    public static final String NO_TEXT = "No";

    public static final FieldKey NO_PARAM = new FieldKey(0);
    public static final FieldKey QUANTITY_PARAM = new FieldKey(MessageFields.SIZE.getTag());
    public static final FieldKey LIMIT_PRICE_PARAM = new FieldKey(MessageFields.LIMIT_PRICE.getTag());
    public static final FieldKey STOP_PRICE_PARAM = new FieldKey(MessageFields.STOP_PRICE.getTag());
    public static final FieldKey DISPLAY_SIZE_PARAM = new FieldKey(MessageFields.DISPLAY_SIZE.getTag());
    public static final FieldKey LMT_OFFSET_PARAM = new FieldKey(MessageFields.LIMIT_PRICE_OFFSET.getTag());
    public static final FieldKey REL_OFFSET_PARAM = new FieldKey(MessageFields.OFFSET_AMOUNT.getTag());
    public static final FieldKey REL_PRC_OFFSET_PARAM = new FieldKey(MessageFields.OFFSET_PERCENT.getTag());
    public static final FieldKey TRAILING_AMOUNT_PARAM = new FieldKey(MessageFields.TRAILING_AMOUNT.getTag());
    public static final FieldKey TRIGGER_PRICE_PARAM = new FieldKey(MessageFields.TRIGGER_METHOD.getTag());
    public static final FieldKey PRICE_CAP_PARAM = new FieldKey(MessageFields.USE_PRICE_MANAGEMENT_ALGO.getTag());
    public static final FieldKey MANUAL_ORDER_TIME_PARAM = new FieldKey(MessageFields.MANUAL_ORDER_TIME.getTag());

    private final OrderEntryView m_view;
    private final List<EditRow> m_rows = new ArrayList<EditRow>();
    private final PresetAppliedHolder m_presetHolder = new PresetAppliedHolder();

    private final QtyEditor m_quantityRow;
    private final PriceCapSpinner m_orderTypeRow;
    private final TimeInForceSpinner m_tifRow;
    private final OrderParamItemNumber m_displaySizeRow;
    private final NumericEditor m_limitPriceRow;
    private final StopPriceItem m_stopPriceRow;
    private final TriggerPriceItem m_triggerPriceRow;
    private final PriceCapEditor m_priceCapRow;
    private final OrderParamItemAccount m_accountRow;
    private final LimitPriceOffsetEditor m_limitOffsetRow;
    private final RelOffsetEditor m_relOffsetRow;
    private final RelPctEditor m_relPctRow;
    private final TrailingAmountItem m_trailingRow;
    private final TrailingAmountUnitItem m_trailingUnitRow;
    private final AllocationPctChangeEditor m_allocationPctRow;
    private final AllocationMethodSpinner m_allocationMethodRow;
    private final View m_accountValuesHolder;
    private final AccountValuesView m_accountValues;

    private char m_side;
    private Double m_quantity;
    private OrderType2 m_orderType = OrderType2.NONE;
    private Object m_tif;
    private AllocationMethod m_allocationMethod;
    private OrderRulesResponse m_rules;
    private OrderRulesResponse m_pendingRules;
    private QuoteView m_orderAbstract;
    private OrderPreviewRequest.Response m_previewResponse;
    private String m_message;
    private TwsSlider m_slider;
    private TwsSlider m_modifySlider;

    private boolean m_rowsEnabled = true;
    private boolean m_enabled = true;
    private boolean m_orderReady;
    private boolean m_locked;
    private boolean m_valueChanged;
    private boolean m_cashQtyMode;
    private boolean m_attachedVisible;
    private boolean m_iBotVisible;
    private boolean m_previewVisible;
    private boolean m_moreOptions;

    public OrderEntryDataHolder(OrderEntryView view) {
        m_view = view;
        m_accountRow = addRow(new OrderParamItemAccount(this, view, this));
        m_quantityRow = addRow(new QtyEditor(this, view.getActivity(), new ArrayList<Integer>(), view.findViewById(R.id.LinearLayoutQtyHolder),
                R.id.TextViewQtyValue, R.id.QtyDropDown, R.id.QtyEditor, R.id.QtyMinus, R.id.QtyPlus, 0, this));
        m_orderTypeRow = addRow(new PriceCapSpinner(view, new ArrayList<OrderType>(), view.findViewById(R.id.LinearLayoutOTypeHolder), this) {
            @Override
            protected Object resolveValue(QuoteView quote) {
                return quote.getOrderType();
            }

            @Override
            protected void applyValue(OrderType value) {
                super.applyValue(value);
                updateLearnMoreButton();
            }

            /** The mid-price type's learn more: its help, with the user's price cap preset. */
            @Override
            protected void onLearnMoreClicked(OrderType item) {
                m_view.stopEdit();
            }
        });
        m_tifRow = addRow(new TimeInForceSpinner(view, new ArrayList<ExchangeDescriptor>(), view.findViewById(R.id.LinearLayoutTifHolder), this,
                AppResources.getString(R.string.TIME_IN_FORCE)) {
            /** The outside RTH item shows where the rules' TIF picked takes orders outside regular trading hours ("o"). */
            @Override
            public boolean supportsOrth() {
                int index = getItems() != null ? getItems().indexOf(getValue()) : -1;
                return index >= 0 && getItems().get(index).supportsOpenOrders();
            }

            /** The use-algo item shows where the server takes the order's price management algo attribute (OrderFields sends it then). */
            @Override
            public boolean supportsUseAlgo() {
                return AllowedFeatures.priceAlgoAttributeFlag.isEnabled();
            }

            /** The order's (for a new order, its presets') outside RTH. */
            @Override
            protected Object getOrthRaw(QuoteView bean) {
                return bean.getChange();
            }

            @Override
            protected Object getUseAlgoRaw(QuoteView bean) {
                return bean.isSuspended();
            }
        });
        m_displaySizeRow = addRow(new OrderParamItemNumber(this, view.getActivity(), new ArrayList<Integer>(),
                view.findViewById(R.id.LinearLayoutDisplayHolder), R.id.TextViewDisplayValue, this));
        m_limitPriceRow = addRow(new NumericEditor(view, this, this));
        m_stopPriceRow = addRow(new StopPriceItem(view, this, this));
        m_triggerPriceRow = addRow(new TriggerPriceItem(view, this, this) {
            /** An order's trigger is its stop price field (the quote's bid price label), as the chart trader's trigger line names it. */
            @Override
            public boolean hasDecisionMaker() {
                return true;
            }
        });
        m_triggerPriceRow.getLabelView().setText(R.string.TRIGGER_PRICE);
        m_priceCapRow = addRow(new PriceCapEditor(view, this, this));
        m_limitOffsetRow = addRow(new LimitPriceOffsetEditor(view, this, this));
        m_relOffsetRow = addRow(new RelOffsetEditor(view, this, this));
        m_relPctRow = addRow(new RelPctEditor(view, this, this));
        m_trailingRow = addRow(new TrailingAmountItem(view, this, this));
        m_trailingUnitRow = addRow(new TrailingAmountUnitItem(view, this, this));
        m_allocationPctRow = addRow(new AllocationPctChangeEditor(view, this, this));
        m_allocationMethodRow = addRow(new AllocationMethodSpinner(this, AllocationMethod.getSelectable(),
                view.findViewById(R.id.LinearLayoutAllocationMethodHolder), this));
        m_accountValuesHolder = view.findViewById(R.id.account_values_container);
        m_accountValues = new AccountValuesView(m_accountValuesHolder);
        UiUtils.setVisibleOrGone(m_accountValuesHolder, ApplicationSettings.instance.isOrderEditAccountData());
    }

    private <R extends EditRow> R addRow(R row) {
        m_rows.add(row);
        return row;
    }

    /**
     * The order type whose TIF the rules do not permit, with the exchange rules that say so; the
     * user confirms or drops the order type.
     */
    public static class TifConflictHolder {
        private final ExchangeDescriptor m_account;
        private final OrderType2 m_type;

        public TifConflictHolder(ExchangeDescriptor account, OrderType2 type) {
            m_account = account;
            m_type = type;
        }

        public ExchangeDescriptor getAccount() {
            return m_account;
        }

        public OrderType2 getType() {
            return m_type;
        }
    }

    /**
     * Whether the order presets were applied to the order being entered.
     */
    public static class PresetAppliedHolder {
        private boolean m_applied;

        public void setApplied(boolean applied) {
            m_applied = applied;
        }
    }

    // --- rows

    public int size() {
        return m_rows.size();
    }

    public Object get(int index) {
        return m_rows.get(index);
    }

    /** A row that the user changed (the sender) with its new value; the quantity, order type, TIF and allocation method rows set the ticket's own, the account row its account (the rows that show with it). */
    @Override
    public void onValueChanged(Object row, Object value) {
        m_valueChanged = true;
        if (row == m_quantityRow && value instanceof Double) {
            applyTargetValue(((Double) value).doubleValue());
        } else if (row == m_orderTypeRow && value instanceof OrderType) {
            applyOrderType(((OrderType) value).getTypeCode(), true);
        } else if (row == m_tifRow && value instanceof ExchangeDescriptor) {
            m_tif = ((ExchangeDescriptor) value).getTimeInForce().getApiName();
        } else if (row == m_allocationMethodRow && value instanceof AllocationMethod) {
            m_allocationMethod = (AllocationMethod) value;
        } else if (row == m_accountRow && value instanceof Account) {
            m_accountRow.setAccount((Account) value);
            m_accountRow.setEditable(true);
            scheduleVisibilityCheck();
        }
        m_view.refreshForm();
    }

    public void setRowValueByType(int index, Object value) {
        if (index >= 0 && index < m_rows.size()) {
            m_rows.get(index).setValue(value);
            m_valueChanged = true;
        }
    }

    public void scheduleVisibilityCheck() {
        for (EditRow row : m_rows) {
            row.onDismiss();
        }
        showOrderRows();
    }

    /** The quantity, order type, TIF and allocation method rows show the ticket's own; the allocation method's shows for a group or model account. */
    private void showOrderRows() {
        m_quantityRow.setValue(m_quantity);
        m_orderTypeRow.setValue(getOrderTypeSelection());
        m_tifRow.setValue(m_tif != null ? new ExchangeDescriptor(m_tif.toString(), -1) : null);
        m_allocationMethodRow.setValue(m_allocationMethod);
        m_allocationMethodRow.refreshVisibility();
    }

    /** The rows that the rules fill: the accounts, the prices' rules (and the relative percent's), the quantity's steps, the order types and the TIFs; the price, quantity, display size and relative percent rows are valid with them (their input shows). */
    private void setRowRules(OrderRulesResponse rules) {
        m_accountRow.setRules(rules);
        for (EditRow row : m_rows) {
            if (row instanceof PriceEditor) {
                ((PriceEditor) row).setModel(rules);
                row.setValid(true);
            }
        }
        m_quantityRow.setOrderRules(rules);
        m_quantityRow.setValid(true);
        m_displaySizeRow.setValid(true);
        m_relPctRow.setPriceRules(rules.pricingRules());
        m_relPctRow.setValid(true);
        m_orderTypeRow.setItems(getOrderTypeRows());
        m_tifRow.setItems(rules.getOrderTypes());
        showOrderRows();
    }

    public void refreshAfterLayout() {
        scheduleVisibilityCheck();
    }

    public void refreshRows() {
        for (EditRow row : m_rows) {
            row.onReset();
        }
        scheduleVisibilityCheck();
    }

    public void refreshView() {
        m_view.refreshForm();
    }

    public void updateRowsState() {
        boolean enabled = m_rowsEnabled && m_enabled;
        for (EditRow row : m_rows) {
            row.setEnabled(enabled);
        }
    }

    public void applyEnabledState() {
        updateRowsState();
    }

    public void syncEditors() {
        for (EditRow row : m_rows) {
            if (row.isVisible()) {
                row.getValueNow();
            }
        }
    }

    /**
     * Moves the focus to the first visible row whose value is not valid.
     */
    public void scrollIntoView() {
        for (EditRow row : m_rows) {
            if (row.isVisible() && !row.isRowValid()) {
                row.getRowView().requestFocus();
                return;
            }
        }
    }

    public boolean isAllEditable() {
        for (EditRow row : m_rows) {
            if (!row.isEditable()) {
                return false;
            }
        }
        return true;
    }

    /** Whether a shown row of one of the fields takes input (a row's isEditable tells only that its value was set). */
    public boolean isAnyEditable(ArrayList<MessageFields.FieldValueParser> fields) {
        for (MessageFields.FieldValueParser field : fields) {
            for (EditRow row : m_rows) {
                if (row.getFieldKey().getTag() == field.getTag() && row.isVisible() && row.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasOptionalFields() {
        for (EditRow row : m_rows) {
            if (!row.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public void toggleMoreOptions() {
        m_moreOptions = !m_moreOptions;
        m_view.refreshForm();
    }

    public boolean isOptionsHidden() {
        return !m_moreOptions;
    }

    public boolean isManualOrderTimeVisible() {
        for (EditRow row : m_rows) {
            if (MANUAL_ORDER_TIME_PARAM.equals(row.getFieldKey()) && row.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public void switchView(int viewIndex) {
        m_view.setPageIndex(viewIndex);
    }

    // --- state

    public OrderEntryView getOrderView() {
        return m_view;
    }

    public ViewHost getViewHost() {
        return m_view;
    }

    public OrderEntryDataHolder getOrderRulesHolder() {
        return this;
    }

    public OrderRulesResponse getOrderRules() {
        return m_rules;
    }

    public boolean hasOrderRules() {
        return m_rules != null;
    }

    /**
     * Rules that come while the order is not ready wait until it is.
     */
    public void applyOrderRules(OrderRulesResponse rules) {
        if (!m_orderReady) {
            m_pendingRules = rules;
            return;
        }
        m_rules = rules;
        m_pendingRules = null;
        setRowRules(rules);
        scheduleVisibilityCheck();
        m_view.refreshForm();
    }

    public void applyRulesForSide(OrderRulesResponse rules, char side) {
        m_side = side;
        applyOrderRules(rules);
    }

    /**
     * @return true when waiting rules were there and applied
     */
    public boolean applyPendingRules(boolean apply, boolean refresh) {
        OrderRulesResponse pending = m_pendingRules;
        if (!apply || pending == null) {
            return false;
        }
        m_pendingRules = null;
        m_rules = pending;
        setRowRules(pending);
        if (refresh) {
            scheduleVisibilityCheck();
            m_view.refreshForm();
        }
        return true;
    }

    public void cancelPending() {
        m_pendingRules = null;
    }

    public void reRequestRules() {
        if (m_orderReady && m_rules == null) {
            m_view.applyQuote(OrderChangeType.ORDER_TYPE_CHANGE);
        }
    }

    public void setOrderReady(boolean ready) {
        m_orderReady = ready;
        if (ready && m_pendingRules != null) {
            applyOrderRules(m_pendingRules);
        }
    }

    public PriceRule getPriceFormat() {
        return m_rules != null ? m_rules.pricingRules() : null;
    }

    public void setRowsEnabled(boolean rowsEnabled) {
        m_rowsEnabled = rowsEnabled;
        updateRowsState();
    }

    public boolean isRowsEnabled() {
        return m_rowsEnabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
        updateRowsState();
    }

    public boolean isBlocked() {
        return !m_rowsEnabled || !m_enabled;
    }

    public void lockEditors() {
        m_locked = true;
        updateRowsState();
    }

    public void lockForSubmit() {
        syncEditors();
        m_enabled = false;
        lockEditors();
    }

    public boolean isLockedOrder() {
        return m_locked;
    }

    public boolean isReadOnly() {
        return m_locked || isBlocked();
    }

    public boolean hasValueChanged() {
        return m_valueChanged;
    }

    public void clearCurrentOrder() {
        m_locked = false;
        m_valueChanged = false;
        m_presetHolder.setApplied(false);
        refreshRows();
        updateRowsState();
    }

    // --- side and order type

    public void setSide(char side) {
        m_side = side;
    }

    @Override
    public char getSide() {
        return m_side;
    }

    /**
     * The order type picked outside the order type row, as from the price wheel.
     */
    @Override
    public void applyState(OrderType orderType, boolean applyDefault) {
        applyOrderType(orderType != null ? orderType.getTypeCode() : OrderType2.NONE, applyDefault);
    }

    /** No order type (NONE: none given) leaves the ticket's own, as its presets gave it. */
    public void applyOrderType(OrderType2 type, boolean notify) {
        if (!OrderType2.isNone(type)) {
            m_orderType = type;
        }
        scheduleVisibilityCheck();
        if (notify) {
            m_view.applyQuote(OrderChangeType.ORDER_TYPE_CHANGE);
        }
    }

    /**
     * The order type is kept when the user confirms it against the TIF rules, otherwise the first
     * order type that the rules permit takes its place.
     */
    public void dismiss(TifConflictHolder conflict, boolean confirmed) {
        if (conflict == null) {
            return;
        }
        if (confirmed) {
            applyOrderType(conflict.getType(), true);
        } else if (conflict.getAccount().getOrderTypes().size() > 0) {
            applyOrderType((OrderType2) conflict.getAccount().getOrderTypes().get(0), true);
        }
    }

    public OrderType2 getCurrentOrderType() {
        return m_orderType;
    }

    public OrderType getOrderTypeSelection() {
        OrderTypeConfigList types = getOrderTypeRows();
        return types != null ? types.getByOrderType(m_orderType) : null;
    }

    public OrderTypeConfigList getOrderTypeRows() {
        return m_rules != null ? m_rules.getOrderTypeObjects(false) : new OrderTypeConfigList();
    }

    public boolean isSimpleOrderType() {
        return m_orderType.isSimple();
    }

    public boolean isLimitOrderType() {
        return m_orderType == OrderType2.LIMIT || m_orderType == OrderType2.STOP_LIMIT || m_orderType == OrderType2.LIMIT_ON_CLOSE
                || m_orderType == OrderType2.TRAILING_STOP_LIMIT || m_orderType == OrderType2.LIT || m_orderType == OrderType2.MIDPRICE;
    }

    public boolean isStopOrderType() {
        return m_orderType == OrderType2.STOP || m_orderType == OrderType2.STOP_LIMIT || m_orderType == OrderType2.STOP_WITH_PROTECTION;
    }

    public boolean isStopLimitOrderType() {
        return m_orderType == OrderType2.STOP_LIMIT || m_orderType == OrderType2.TRAILING_STOP_LIMIT;
    }

    /** The types whose trigger price the chart trader sets: market and limit if touched. */
    public boolean isTriggerOrderType() {
        return m_orderType == OrderType2.MIT || m_orderType == OrderType2.LIT;
    }

    public boolean isTrailingOrderType() {
        return m_orderType == OrderType2.TRAILING_STOP || m_orderType == OrderType2.TRAILING_STOP_LIMIT
                || m_orderType == OrderType2.TRAILING_MIT || m_orderType == OrderType2.TRAILING_LIT;
    }

    public boolean isPegOrderType() {
        return m_orderType == OrderType2.PEG_MARKET || m_orderType == OrderType2.PEG_MIDPOINT;
    }

    public boolean isPegOrderReady() {
        return isPegOrderType() && m_orderReady;
    }

    public boolean isPriceEditable() {
        return isLimitOrderType() && !isReadOnly();
    }

    public boolean isAllowed() {
        return m_rules != null && isNewOrder();
    }

    // --- prices and quantity

    public Object getLimitPrice() {
        return m_limitPriceRow.getValue();
    }

    public void setLimitPrice(double price) {
        setRowValue(m_limitPriceRow, Double.valueOf(price));
    }

    public Object getStopPrice() {
        return m_stopPriceRow.getValue();
    }

    public void setStopPrice(Double price) {
        setRowValue(m_stopPriceRow, price);
    }

    public Object getTriggerPrice() {
        return m_triggerPriceRow.getValue();
    }

    public void setTriggerPrice(Double price) {
        setRowValue(m_triggerPriceRow, price);
    }

    public Object getPriceCap() {
        return m_priceCapRow.getValue();
    }

    public void setPriceCap(Double price) {
        setRowValue(m_priceCapRow, price);
    }

    public void markPriceCapChanged() {
        m_priceCapRow.setEditable(true);
        m_valueChanged = true;
    }

    private void setRowValue(EditRow row, Object value) {
        row.setValue(value);
        row.setEditable(true);
        m_valueChanged = true;
        m_view.refreshForm();
    }

    /**
     * Sets the dominant price of the order type: the stop price for stop types, else the limit
     * price.
     */
    public void setTargetValue(double value) {
        if (isStopOrderType() && !isStopLimitOrderType()) {
            setStopPrice(Double.valueOf(value));
        } else {
            setLimitPrice(value);
        }
    }

    /**
     * Takes the picked quantity, in cash or in shares as the mode is.
     */
    public void applyTargetValue(double value) {
        m_quantity = Double.valueOf(value);
        m_valueChanged = true;
        m_quantityRow.setValue(m_quantity);
        m_view.setPrice(m_quantity);
        m_view.refreshForm();
    }

    public Double getQuantity() {
        return m_quantity;
    }

    public Double getAdjustedQuantity() {
        return OrderRulesResponse.adjustForSize(m_quantity, m_rules);
    }

    public boolean hasFractionalQuantity() {
        return m_quantity != null && m_quantity.doubleValue() != Math.floor(m_quantity.doubleValue());
    }

    public boolean isFractionsSupported() {
        return m_rules != null && m_rules.getSizePrecision() != null && m_rules.getSizePrecision().intValue() > 0;
    }

    public void refreshFractionsAd() {
        m_view.lock();
    }

    /** The mid point of the ticket's record: its bid (footer) and ask (caption), as the price row reads them. */
    public Double getMidPoint() {
        ContractRecord record = m_view.getOrigOrderData();
        Double bid = record != null ? NumberFormats.tryParseDouble(record.getFooter2()) : null;
        Double ask = record != null ? NumberFormats.tryParseDouble(record.getCaption()) : null;
        if (bid != null && ask != null) {
            return Double.valueOf((bid.doubleValue() + ask.doubleValue()) / 2);
        }
        return null;
    }

    public void setCashQtyMode(Boolean cashQtyMode) {
        m_cashQtyMode = Boolean.TRUE.equals(cashQtyMode);
    }

    public boolean isCashQtyMode() {
        return m_cashQtyMode;
    }

    public void switchCashQuantity() {
        m_cashQtyMode = !m_cashQtyMode;
        m_quantity = null;
        m_view.refreshForm();
    }

    // --- account and allocation

    public Account getOrderPresetHolder() {
        return m_accountRow.getAccount();
    }

    /**
     * The account values block (an update of the account record): the ticket's account (once the account row has one),
     * the buying power, the ticket's position.
     */
    public void resetOrderAbstract(String buyingPower) {
        showAccountValuesAccount(getOrderPresetHolder());
        m_accountValues.setBuyingPower(buyingPower);
        ContractRecord record = m_view.getOrderData();
        m_accountValues.bindPosition(record != null ? record.getPosition() : null, this);
    }

    /** The account values block shows the account that the account row got (none while the row has none). */
    void showAccountValuesAccount(Account account) {
        if (m_accountValues != null && account != null) {
            m_accountValues.setAccount(account);
        }
    }

    public boolean isAllocationEnabled() {
        Account account = getOrderPresetHolder();
        return account != null && account.isGroupOrModel();
    }

    public boolean isAllocationMethodVisible() {
        return isAllocationEnabled();
    }

    public AllocationMethod getAllocationMethod() {
        return m_allocationMethod;
    }

    // --- the order being edited

    public boolean isNewOrder() {
        return !(m_orderAbstract instanceof QuoteView.GuardedQuoteView);
    }

    public boolean isOrderCancelable() {
        return !isNewOrder() && !m_locked;
    }

    public void setOrderAbstract(QuoteView quote) {
        m_orderAbstract = quote;
        applyQuoteOrder(quote);
        for (EditRow row : m_rows) {
            row.applyModel(quote);
        }
        showOrderRows();
    }

    /**
     * Shows the order's values in the rows that the user has not edited.
     */
    public void applyOrderAbstract(QuoteView quote) {
        m_orderAbstract = quote;
        applyQuoteOrder(quote);
        for (EditRow row : m_rows) {
            if (!row.isEditable()) {
                row.applyModel(quote);
            }
        }
        showOrderRows();
    }

    /** The order's (or, for a new order, its presets') size, order type and TIF, unless the user changed the order. */
    private void applyQuoteOrder(QuoteView quote) {
        if (m_valueChanged) {
            return;
        }
        Object size = quote.getChangePercent();
        if (size instanceof Double && !AppLog.isNullOrUnset((Double) size)) {
            m_quantity = (Double) size;
        }
        if (quote.isDelisted() != null) {
            m_cashQtyMode = quote.isDelisted().booleanValue();
        }
        Object orderType = quote.getOrderType();
        if (orderType instanceof OrderType2 && !OrderType2.isNone((OrderType2) orderType)) {
            m_orderType = (OrderType2) orderType;
        }
        onRowChanged(orderType, false);
        if (quote.getPreviousPrice() != null) {
            m_tif = quote.getPreviousPrice();
        }
    }

    public void revertOrderAbstract(QuoteView quote) {
        for (EditRow row : m_rows) {
            row.setEditable(false);
        }
        m_valueChanged = false;
        setOrderAbstract(quote);
    }

    /**
     * The rules of the change have come: the ticket shows the order's values. Asking for the rules again here would ask once
     * more with each answer (and an initial change is no secondary request).
     */
    public void applyOrderState(QuoteView quote, boolean requestRules, OrderChangeType changeType) {
        applyOrderAbstract(quote);
    }

    /** The order's own type (the quote's order type) is the ticket's type. */
    public void onRowChanged(Object orderType, boolean notify) {
        if (orderType instanceof OrderType) {
            m_orderType = ((OrderType) orderType).getTypeCode();
            scheduleVisibilityCheck();
        }
        if (notify && orderType != null) {
            m_view.refreshForm();
        }
    }

    public void applyOrderData(OrderData data) {
        if (data == null) {
            return;
        }
        m_side = data.side();
        m_quantity = data.size() instanceof Number ? Double.valueOf(((Number) data.size()).doubleValue()) : null;
        m_cashQtyMode = Boolean.TRUE.equals(data.isCashSize());
        if (data.orderType() != null) {
            m_orderType = OrderType2.fromApiName(data.orderType().toString());
        }
        m_limitPriceRow.setValue(data.limitPrice());
        m_stopPriceRow.setValue(data.stopPrice());
        m_tif = data.timeInForce();
        if (data.allocationMethod() instanceof AllocationMethod) {
            m_allocationMethod = (AllocationMethod) data.allocationMethod();
        }
    }

    /** The ticket's own checks before it previews or transmits: the size's, then a limit price for a limit type (a mid-price's is a cap); null when they pass. */
    public String validateOrder() {
        String error = m_quantityRow.validateQuantity();
        return error == null && isLimitOrderType() && m_orderType != OrderType2.MIDPRICE && !m_limitPriceRow.isCurrentValueValid()
                ? AppResources.getString(R.string.INVALID_PRICE) : error;
    }

    public OrderData buildOrder() {
        Account account = getOrderPresetHolder();
        return new OrderData(m_side, m_quantity, Boolean.valueOf(m_cashQtyMode), m_orderType.getApiName(), getLimitPrice(), getStopPrice(),
                m_tif, null, null, null, null, null, null, null, account != null ? account.getCode() : null, m_allocationMethod, null);
    }

    public ContractDetails buildOrderRequest(String conid, Long orderId, String localOrderId, Boolean closePosition, boolean transmit,
                                             String partitionId) {
        Account account = getOrderPresetHolder();
        Object limit = rowValue(m_limitPriceRow);
        Object stop = rowValue(isTriggerOrderType() ? m_triggerPriceRow : m_stopPriceRow);
        QuoteView quote = m_orderAbstract;
        ContractDetails request = new ContractDetails(account != null ? account.getCode() : partitionId, conid,
                Character.valueOf(m_side), m_cashQtyMode ? null : m_quantity, rowValue(m_displaySizeRow), m_orderType.getApiName(),
                limit instanceof Double && OrderParamEditItem.isValidNumber((Double) limit) ? (Double) limit : null,
                stop instanceof Double && OrderParamEditItem.isValidNumber((Double) stop) ? (Double) stop : null, rowValue(m_relOffsetRow),
                rowValue(m_relPctRow), rowValue(m_trailingRow), m_tif != null ? m_tif.toString() : null, null, null, orderId,
                m_tifRow.supportsOrth() ? Boolean.valueOf(m_tifRow.isOrthOn()) : null,
                quote != null && quote.getAskPrice() instanceof Character ? (Character) quote.getAskPrice() : null,
                localOrderId, quote != null && quote.getCaption() != null ? quote.getCaption().toString() : null, closePosition,
                rowValue(m_limitOffsetRow), m_trailingUnitRow.isVisible() ? (String) m_trailingUnitRow.getValue() : null, null,
                m_tifRow.supportsUseAlgo() ? Boolean.valueOf(m_tifRow.isUseAlgoOn()) : null, false);
        request.setValid(Boolean.valueOf(transmit));
        if (isAllocationEnabled() && m_allocationMethod != null) {
            request.setGroup(Character.valueOf(m_allocationMethod.getKey()));
            request.setSpread(rowValue(m_allocationPctRow));
        }
        if (m_cashQtyMode) {
            request.setCoupon(m_quantity);
        }
        return request;
    }

    /** The row's value when the row is shown and holds a number, else null. */
    private static Double rowValue(EditRow row) {
        Object value = row.isVisible() ? row.getValue() : null;
        return value instanceof Double ? (Double) value : null;
    }

    /**
     * The fields that the rules depend on, for a request of the secondary rules.
     */
    public JSONObject buildSecondaryRequest(OrderChangeType changeType, boolean useSideRemain) {
        JSONObject json = new JSONObject();
        try {
            json.put("side", String.valueOf(m_side));
            json.put("orderType", m_orderType.getApiName());
            json.put("change", changeType != null ? changeType.toString() : null);
            if (m_quantity != null && !useSideRemain) {
                json.put("quantity", m_quantity.doubleValue());
            }
            Object limit = getLimitPrice();
            if (limit != null) {
                json.put("limitPrice", limit.toString());
            }
            Object stop = getStopPrice();
            if (stop != null) {
                json.put("stopPrice", stop.toString());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    // --- presets, messages and preview

    public PresetAppliedHolder getPresetHolder() {
        return m_presetHolder;
    }

    /** Whether the ticket is set up with the order's values (the ticket shows its modify controls once they change). */
    public boolean isOrderPreset() {
        return m_orderReady;
    }

    public boolean isPresetBlank() {
        return !isNotEmpty(m_message);
    }

    public boolean isPresetBlocked() {
        return isOrderPreset() && m_locked;
    }

    public void setPresetText(String message) {
        m_message = message;
    }

    public String getMessageText() {
        return m_message;
    }

    public String buildPresetText(OrderRulesResponse rules) {
        return rules != null ? rules.getSizeText() : null;
    }

    /** A refused preview folds the preview panel (OrderPreviewExpandHeader.updateOrderPreview), so the next Preview tap shows it again. */
    public void setPreviewResponse(OrderPreviewRequest.Response response) {
        m_previewResponse = response;
        if (response != null && (!response.isOk() || !response.getErrors().isEmpty())) {
            m_previewVisible = false;
        }
    }

    public void resetPreviewPrice() {
        m_previewResponse = null;
    }

    public Double getPreviewPrice() {
        List<String> amounts = m_previewResponse != null ? m_previewResponse.getAmounts() : null;
        return amounts != null && !amounts.isEmpty() ? Double.valueOf(UiUtils.parseDoubleOrZero(amounts.get(0))) : null;
    }

    public boolean isPreviewVisible() {
        return m_previewVisible;
    }

    public boolean isPreviewActive() {
        return m_previewVisible && m_previewResponse != null;
    }

    public void bindSlider(TwsSlider slider) {
        m_slider = slider;
    }

    public void bindModifySlider(TwsSlider slider) {
        m_modifySlider = slider;
    }

    /**
     * With the preview shown the transmit sliders stand in for the form's own submit.
     */
    public void setSubmitSlider(boolean preview) {
        m_previewVisible = preview;
        UiUtils.setVisibleOrGone(m_slider, preview && isNewOrder());
        UiUtils.setVisibleOrGone(m_modifySlider, preview && !isNewOrder());
    }

    public void updatePreviewButton(FloatingActionButton button) {
        if (button != null) {
            button.setEnabled(m_orderReady && !m_locked);
        }
    }

    public void setAttachedVisible(boolean visible) {
        m_attachedVisible = visible;
    }

    public boolean isAttachedVisible() {
        return m_attachedVisible;
    }

    public boolean isAttachOrdersShown() {
        return m_attachedVisible && !isNewOrder();
    }

    /** The account values block shows while the setting asks for it. */
    public void refreshAttachedOrders() {
        UiUtils.setVisibleOrGone(m_accountValuesHolder, ApplicationSettings.instance.isOrderEditAccountData());
        m_view.refreshForm();
    }

    public void setIBotVisible(boolean visible) {
        m_iBotVisible = visible;
    }

    public boolean isIBotVisible() {
        return m_iBotVisible;
    }

    public void updateIBotRows() {
        m_iBotVisible = ApplicationSettings.instance.isAskIbotInOe();
        m_view.refreshForm();
    }
}
