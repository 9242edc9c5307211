/*
 * Edits an order's quantity as either a share count or a cash amount, choosing the mode, step,
 * decimal places and input type from the order rules and the data holder. The holder's
 * cash-quantity flag is the shared state: the wheel dialog's switch callbacks toggle it, and the
 * step, formatting, validation and error text all read it. Typed text is tracked in inputText and
 * mirrored into the wheel dialog while that dialog exists. setOrderRules should run before
 * validation or rounding, since those read the rules to decide the step and which quantity rules
 * apply. validateQuantity and refreshAll then bring the shown value, input type and label state in
 * line with the current mode.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

import account.Account;
import atws.shared.R;
import atws.shared.activity.wheeleditor.DoubleWheelEditor;
import atws.shared.activity.wheeleditor.NumericWheelDialog;
import atws.shared.activity.wheeleditor.PriceWheelDialog;
import atws.shared.activity.wheeleditor.WheelQtyDropDownDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.component.QuantityWheelView;
import atws.shared.ui.component.TickScale;
import app.prompt.SecType;
import app.control.ContractRecord;
import app.control.Control;
import app.core.AppLog;
import messages.fields.MessageFields;
import app.order.FieldKey;
import app.order.OrderRulesResponse;
import app.order.OrderStatuses;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.QuoteView;

/**
 * Order quantity parameter. Switches between share quantity and cash quantity.
 */

public class QtyEditor extends DoubleWheelEditor {
    public static final String QUANTITY_TITLE = AppResources.getString(R.string.QUANTITY);

    /**
     * Passes Integer.MAX_VALUE and the order view's container, or null when there is no order
     * view, to the base editor. The number type is fixed here from the order data's security type
     * code, falling back to UNKNOWN when no order data is present.
     */
    public QtyEditor(
            OrderEntryDataHolder holder,
            Activity activity,
            ArrayList<Integer> list,
            View view,
            int labelId,
            int valueId,
            int downBtnId,
            int minusId,
            int plusId,
            int errorViewId,
            ValueListener listener
    ) {
        super(
                holder.getOrderView() != null ? holder.getOrderView().getContainer() : null,
                holder,
                activity,
                list,
                view,
                Integer.MAX_VALUE,
                labelId,
                valueId,
                downBtnId,
                minusId,
                plusId,
                listener
        );

        itemSource = list;
        // A zero errorViewId means there is no error view, and updateErrorView then returns at
        // once.
        errorView = !AppLog.isZero(errorViewId) ? (TextView) view.findViewById(errorViewId) : null;
        editorContainer = view.findViewById(R.id.QtyEditorContainer);
        OrderEntryView orderView = getParams() != null ? getParams().getOrderView() : null;
        priceKind = orderView != null && orderView.getOrderData() != null ? SecType.forCode(orderView.getOrderData().getSecTypeCode()) : SecType.UNKNOWN;
        // The field's text, as typed or shown, is the input that getValueNow parses while the field has focus.
        getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                setInputText(s.toString());
            }
        });
    }

    @Override protected int getFocusViewId() {
        return R.id.hidden_focus_requester_qty;
    }

    @Override public void setValue(Object v) {
        setValueAndRefresh((Double) v);
    }

    @Override public Double getValueNow() {
        return (Double) super.getValueNow();
    }

    @Override protected Double parseText(String text) {
        return parseValue(text);
    }

    public String getInputText() {
        return inputText;
    }

    @Override public String formatValue(Double v) {
        return v == null ? "" : OrderRulesResponse.formatPriceValue(v, priceKind, getParams());
    }

    @Override protected boolean isPriceMode() {
        OrderEntryDataHolder holder = getParams();
        return holder != null && !holder.isCashQtyMode();
    }

    @Override protected int getDecimalPlaces() {
        // Share counts are whole numbers; a cash amount uses the rules' price scale, for example 2
        // decimal places when the price scale is 2, or 0 when there is no scale.
        if (!isCashQuantityActive()) {
            return 0;
        }
        OrderRulesResponse orderRules = getOrderRules();
        Integer priceScale = orderRules != null ? orderRules.getPriceScale() : null;
        return priceScale != null ? priceScale : 0;
    }

    /**
     * Receives callbacks from the wheel dialog. The switch callbacks flip the holder's cash mode
     * only when it differs from the requested mode, so a repeated tap does not toggle it back.
     */
    private QuantityWheelView.QuantityListener editorListener = new QuantityWheelView.QuantityListener() {
        @Override public void onSwitchToShares() {
            if (getParams().isCashQtyMode()) {
                getParams().switchCashQuantity();
                reload();
            }
        }

        @Override public void onSwitchToCash() {
            if (!getParams().isCashQtyMode()) {
                getParams().switchCashQuantity();
                reload();
            }
        }

        @Override public void onValueSelected(double value) {
            // The dialog is closed before the chosen value is handed to the holder's
            // applyTargetValue.
            dialog.dismiss();
            getParams().applyTargetValue(value);
        }

        private void reload() {
            // Rebuilds the open dialog for the new mode, using a stepper made from the current
            // value, the switch state and the last typed text.
            Intent intent = new Intent();
            intent.putExtra("atws.activity.wheeleditor.init_info", prepareStepper(getValueNow()));
            boolean switchOn = isCashSwitchOn();
            intent.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", switchOn);
            dialog.reload(intent, inputText, switchOn, priceKind.isCommodityOrDefault());
        }
    };

    /**
     * orderRules must not be null, because its size text is read directly. The base handling runs
     * first; the step, the label, the error text and the input type are then derived from the
     * rules.
     */
    @Override public void setOrderRules(final OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        setupIncrement();

        valueFormat = orderRules.getSizeText();
        loadValueText(orderRules);

        updateErrorView();

        refreshInputType();
    }

    private void refreshInputType() {
        EditText et = getEditText();
        if (et != null) {
            setNumericInput(et);
        }
    }

    protected void loadValueText(OrderRulesResponse orderRules) {
        // The label shows the rules' max price text, or the generic quantity title when that text
        // is empty.
        textValue = orderRules.getMaxPriceText();

        if (AppLog.isNotEmpty(textValue)) {
            getLabelView().setText(textValue);
        } else {
            getLabelView().setText(QUANTITY_TITLE);
        }
    }

    @Override protected void setNumericInput(EditText editText) {
        OrderEntryDataHolder orderDataHolder = getParams();
        OrderEntryView orderView = orderDataHolder != null ? orderDataHolder.getOrderView() : null;
        SecType secType = orderView != null && orderView.getOrderData() != null ? SecType.forCode(orderView.getOrderData().getSecTypeCode()) : SecType.UNKNOWN;
        // A decimal keyboard is used for fund sells, for cash mode, or when the current value
        // already has a fraction such as 12.5; all other cases accept digits only.
        if (secType == SecType.FUND && orderDataHolder.getSide() == 'S' || isCashQuantityActive() || TickScale.isFractional(getValueNow()) ) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Cash mode counts as active only when the holder is in cash mode and isCashQuantityAllowed
     * also holds.
     */
    boolean isCashQuantityActive() {
        return isCashQuantityAllowed() && getParams().isCashQtyMode();
    }

    boolean isCashQuantityAllowed() {
        OrderEntryDataHolder holder = getParams();
        OrderType ot = holder != null ? holder.getOrderTypeSelection() : null;
        Account acc = holder != null ? holder.getOrderPresetHolder() : null;
        OrderRulesResponse orderRules = getOrderRules();
        // Allowed only with rules that carry a nonzero price scale, an order type whose isFqt is
        // true, and an editable preset account.
        return orderRules != null &&
               !AppLog.isNullOrZero(orderRules.getPriceScale()) &&
               ot != null && ot.isFqt() &&
               acc != null &&
               acc.isEditable();
    }

    @Override public FieldKey getFieldKey() {
        return OrderEntryDataHolder.QUANTITY_PARAM;
    }

    @Override protected NumericWheelDialog createDialog(Activity acitvity, Intent initInfo,
            PriceWheelDialog.SelectionListener selectionListener, ViewGroup dd, View drop_down_spinner) {
        OrderEntryDataHolder orderDataHolder = getParams();
        // In cash mode on an existing order the dialog starts with empty text; a new order, or
        // share mode, starts with the last typed text.
        boolean cashQtyMode = orderDataHolder != null && orderDataHolder.isCashQtyMode();
        boolean on = isCashSwitchOn();
        initInfo.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", on);
        OrderRulesResponse orderRules = getOrderRules();
        boolean isNewOrder = orderDataHolder != null && orderDataHolder.isNewOrder();
        dialog = new WheelQtyDropDownDialog(acitvity, initInfo, selectionListener, dd, drop_down_spinner, editorListener, orderRules != null ? orderRules.getPricePrecisionText() : null, on, cashQtyMode, isNewOrder);
        dialog.setQuantityValue(isNewOrder || !cashQtyMode ? inputText : "", priceKind.isCommodityOrDefault());
        return dialog;
    }

    private boolean isCashSwitchOn() {
        OrderEntryDataHolder orderDataHolder = getParams();
        // The switch is shown on either when the holder is already in cash mode or when
        // isCashQuantityModeAllowed approves cash mode.
        return (orderDataHolder != null && orderDataHolder.isCashQtyMode()) || isCashQuantityModeAllowed();
    }

    @Override public void applyModel(Object data) {
        // The quantity comes from the quote's getChangePercent value: a Double is used directly,
        // anything else is parsed from its text, and null is parsed as an empty string. The
        // cash-mode flag changes only when isDelisted is not null.
        QuoteView qv = (QuoteView) data;
        Object value = qv.getChangePercent();

        if (qv.isDelisted() != null) {
            getParams().setCashQtyMode(qv.isDelisted());
        }
        setValueAndRefresh(value instanceof Double ? (Double) value : parseValue(value != null ? value.toString() : ""));

        // The editor stays enabled unless the value is valid, a caption is present and the last
        // trade text counts as pre-submitted.
        boolean isEnabled = !isValid() || qv.getCaption() == null || !OrderStatuses.isPreSubmitted(qv.getLastTrade() != null ? qv.getLastTrade().toString() : null);
        setEnabled(isEnabled);
    }

    protected boolean hasDecisionMaker() {
        return false;
    }

    @Override protected boolean allowsNegative() {
        return false;
    }

    @Override protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        View container = editorContainer;
        if (container != null) {
            container.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When cash mode is not allowed for the account or for the order type, the new value is
     * dropped: the current value is applied again and the display is refreshed.
     */
    public void applyValue(Double val) {
        OrderEntryDataHolder holder = getParams();
        OrderType orderType = holder != null ? holder.getOrderTypeSelection() : null;
        if (isCashAllowedForAccount() && isCashAllowedForOrderType(orderType)) {
            super.applyValue(val);
        } else {
            super.applyValue(getValue());
            refreshAll();
        }
    }

    /**
     * Every value change goes through here so that the preset error text follows the new value.
     */
    public void setValueAndRefresh(Double value) {
        super.setValue(value);
        updateErrorView();
    }

    private final View editorContainer;

    public void updateErrorView() {
        if (errorView == null) {
            return;
        }
        OrderEntryDataHolder orderDataHolder = getParams();
        // The preset text is shown only when the preset is not blank, cash mode is allowed and the
        // current order type is standard.
        boolean visibility = orderDataHolder != null && !orderDataHolder.isPresetBlank() && isCashQuantityModeAllowed() && OrderType2.isStandard(orderDataHolder.getCurrentOrderType());
        if (visibility) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(orderDataHolder.buildPresetText(getOrderRules()));
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when there are no rules. Otherwise it returns the message for the first check
     * that fails, in this order: zero or missing size, required multiple, account, order type,
     * precision, cash for account, cash for order type. It also returns null when none of these
     * fails. The display is refreshed whenever rules exist.
     */
    public String validateQuantity() {
        OrderRulesResponse orderRules = getOrderRules();
        if (orderRules == null) {
            return null;
        }

        Double quantity = getValueNow();
        String errorMessage = null;

        if (quantity == null || AppLog.isZero(quantity.doubleValue())) {
            errorMessage = AppResources.getString(R.string.ORDER_SIZE_CANNOT_BE_ZERO);
        } else {
            if (orderRules.isNotMultipleOf(quantity)) {
                Integer multiply = orderRules.getRequiredMultiple();
                // When the rules give no required multiple, the message shows the resource text
                // for none in its place.
                errorMessage = AppResources.getString(R.string.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR, quantity.toString(), multiply != null ? multiply.toString() : AppResources.getString(R.string.NONE));
            } else {
                OrderEntryDataHolder orderDataHolder = getParams();
                OrderType orderType = orderDataHolder != null ? orderDataHolder.getOrderTypeSelection() : null;
                Account account = orderDataHolder != null ? orderDataHolder.getOrderPresetHolder() : null;
                // A true result from isValidPriceForAccount yields the account lot-size message.
                // The same pattern holds for the order-type and precision checks below.
                if (orderRules.isValidPriceForAccount(account, quantity)) {
                    updateAcceptState();
                    errorMessage = AppResources.getString(R.string.ORDER_SIZE_ACCOUNT_LOT_SIZE_ERR, account.getDisplayLabel());
                } else if (orderRules.isValidPriceForOrderType(orderType, quantity)) {
                    updateAcceptState();
                    errorMessage = AppResources.getString(R.string.ORDER_SIZE_ORDER_TYPE_LOT_SIZE_ERR, orderType.getTypeCode().getName());
                } else if (orderRules.hasInvalidPrecision(quantity)) {
                    updateAcceptState();
                    String tickStr = orderRules.formatMinTick();
                    // When the minimum tick formats to an empty string, the message falls back to
                    // the plain lot-size text without a tick.
                    if (AppLog.isNotEmpty(tickStr)) {
                        errorMessage = AppResources.getString(R.string.ORDER_SIZE_CONTRACT_MIN_VARIATION_LOT_SIZE_ERR, formatQuantityForEdit(quantity), tickStr);
                    } else {
                        errorMessage = AppResources.getString(R.string.ORDER_SIZE_LOT_SIZE_ERR, quantity.toString());
                    }
                } else if (!isCashAllowedForAccount()) {
                    errorMessage = AppResources.getString(R.string.ORDER_SIZE_CASH_QUANTITY_ERR, account.getDisplayLabel());
                } else if (!isCashAllowedForOrderType(orderType)) {
                    errorMessage = AppResources.getString(R.string.ORDER_SIZE_CASH_QUANTITY_ERR, orderType.getTypeCode().getName());
                }
            }
        }

        refreshAll();
        return errorMessage;
    }

    /**
     * The hasText flag is true only while the field has focus, so the value is formatted for
     * typing while the user edits it. If the format string cannot be applied, the raw Double text
     * such as "12.5" is returned instead.
     */
    protected String formatQuantityForEdit(Double v) {
        try {
            if (v == null) {
                return "";
            }
            EditText et = getEditText();
            boolean hasText = et != null && et.hasFocus();
            OrderRulesResponse orderRules = getOrderRules();
            return OrderRulesResponse.formatValue(v, hasText, valueFormat, priceKind, orderRules != null ? orderRules.getPricePrecisionText() : "", getParams().isCashQtyMode(), getParams());
        } catch (UnknownFormatConversionException ex) {
            return v.toString();
        }
    }

    @Override protected Double parseValue(String text) {
        if (AppLog.containsSpaces(text, " ")) {
            return super.parseValue(text);
        }
        return super.parseValue(text);
    }

    /**
     * The dialog is updated only while one exists, since onHostAttached clears it.
     */
    public void setInputText(String txt) {
        WheelQtyDropDownDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.setQuantityValue(txt, priceKind.isCommodityOrDefault());
        }
        inputText = txt;
    }

    @Override public int getMaxValue() {
        return MessageFields.QUANTITY.getId();
    }

    @Override public void onDismiss() {
        setVisible(true);
    }

    /**
     * Redraws the current value, then picks the keyboard for it, then recomputes the label's valid
     * state.
     */
    public void refreshAll() {
        showValue(getValueNow());
        refreshInputType();
        updateAcceptState();
    }

    private boolean isValueValid() {
        final Double val = getValueNow();
        // Starts from the base acceptance check. With rules present, the value also fails if any
        // of the order-type, precision or account checks reports true.
        boolean isValidVal = super.isValueAccepted(val);

        OrderRulesResponse orderRules = getOrderRules();
        if (isValidVal && orderRules != null) {
            OrderEntryDataHolder holder = getParams();
            OrderType ot = holder != null ? holder.getOrderTypeSelection() : null;
            Account acc = holder != null ? holder.getOrderPresetHolder() : null;
            isValidVal = !(orderRules.isValidPriceForOrderType(ot, val) || orderRules.hasInvalidPrecision(val) || orderRules.isValidPriceForAccount(acc, val));
        }
        return isValidVal;
    }

    private boolean isCashAllowedForAccount() {
        OrderEntryDataHolder holder = getParams();
        Account acc = holder != null ? holder.getOrderPresetHolder() : null;
        // Outside cash mode this is always true. In cash mode it needs either no account or a
        // selectable one; it is false without a holder.
        return holder != null && (!holder.isCashQtyMode() || acc == null || acc.isSelectable());
    }

    private boolean isCashAllowedForOrderType(OrderType ot) {
        OrderEntryDataHolder holder = getParams();
        // In cash mode the order type must either be allowed by OrderType.isCashAllowed or report
        // isCqt.
        return holder != null && (!holder.isCashQtyMode() || OrderType.isCashAllowed(ot) || ot.isCqt());
    }

    @Override protected void updateDisplay() {
        super.updateDisplay();
        updateAcceptState();
    }

    private String valueFormat;
    private String textValue;
    private String inputText;
    private SecType priceKind;
    private boolean pendingUpdate;
    private final ArrayList<Integer> itemSource;
    /**
     * Set by getMidPrice to whether a mid price was found; refreshIfNotSet reads it.
     */
    private final AtomicBoolean cashModeCached = new AtomicBoolean(false);
    private final TextView errorView;
    /**
     * Created by createDialog and cleared by onHostAttached.
     */
    private WheelQtyDropDownDialog dialog;

    private void updateAcceptState() {
        OrderEntryDataHolder holder = getParams();
        // The label is marked valid only when the value passes isValueValid and either the holder
        // is in share mode or cash mode is allowed.
        updateLabelState((holder != null && (!holder.isCashQtyMode() || isCashQuantityModeAllowed())) && isValueValid());
    }

    /**
     * Converts between shares and cash using the holder's mid point, or 1.0 when it is unset.
     * Going to shares, 1000 at 25 gives 40; 40 is not above a step of 100, so 40 is kept. Going to
     * cash, 40 × 25 = 1000 with a scale of 50 stays 1000, while 1030 becomes round(20.6) × 50 =
     * 1050.
     */
    void roundToIncrement(boolean roundUp) {
        setupIncrement();
        Double qty = getValueNow();

        if (AppLog.isNullOrUnset(qty)) {
            return;
        }

        OrderEntryDataHolder holder = getParams();
        Double midPricePos = holder != null ? holder.getMidPoint() : null;

        if (AppLog.isNullOrUnset(midPricePos)) {
            midPricePos = 1.0;
        }

        Double increment;
        double dollarQty;
        if (!roundUp) {
            // Without cash permission the share count is floored before rounding, so 1030 / 25 =
            // 41.2 becomes 41.
            dollarQty = isCashQuantityAllowed() ? qty / midPricePos : Math.floor(qty / midPricePos);
            increment = getStep();
        } else {
            dollarQty = midPricePos * qty;
            OrderRulesResponse orderRules = getOrderRules();
            Integer scale = orderRules != null ? orderRules.getQuantityScale() : null;
            increment = scale != null ? Double.valueOf(scale.intValue()) : null;
        }

        // Values at or below one increment are not snapped, so small amounts are kept rather than
        // forced up to the increment.
        if (increment != null && dollarQty > increment) {
            dollarQty = Math.max(Math.round(dollarQty / increment) * increment, increment);
        }

        // The result is always rounded to a whole number before it is stored.
        setValueAndRefresh(Double.valueOf(Math.round(dollarQty)));
        refreshInputType();
    }

    @Override protected boolean isCashQuantityModeAllowed() {
        // Cash mode needs a mid price first. After that it needs a CQT order type, rules with both
        // price precision text and a quantity scale, a selectable account and a supported security
        // type from the original order data.
        if (!AppLog.isNullOrUnset(getMidPrice())) {
            OrderEntryDataHolder holder = getParams();
            OrderType orderTypeSelection = holder != null ? holder.getOrderTypeSelection() : null;
            Account acc = holder != null ? holder.getOrderPresetHolder() : null;
            ContractRecord record = holder != null ? holder.getOrderView().getOrigOrderData() : null;
            SecType secType = record != null ? SecType.forCode(record.getSecTypeCode()) : null;

            OrderRulesResponse orderRules = getOrderRules();

            boolean res = orderTypeSelection != null &&
                          orderTypeSelection.isCqt() &&
                          orderRules != null &&
                          orderRules.getPricePrecisionText() != null &&
                          orderRules.getQuantityScale() != null &&
                          acc != null &&
                          acc.isSelectable() &&
                          PriceRules.isSupportedSecType(secType);

            // The decision is logged only while Control reports authenticating.
            if (Control.isAuthenticating()) {
                AppLog.info(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{ orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }", res, orderTypeSelection,
                        orderRules != null ? orderRules.getPricePrecisionText() : "no rules",
                        orderRules != null ? orderRules.getQuantityScale() : "no rules",
                        acc != null ? acc.isSelectable() : " no acc",
                        secType != null ? secType.getShortLabel() : "no value"));
            }
            return res;
        }

        if (Control.isAuthenticating()) {
            AppLog.info("OrderParamItemQty.isCashQuantityModeAllowed=false{NO MidPrice}");
        }

        return false;
    }

    private void setupIncrement() {
        OrderRulesResponse orderRules = getOrderRules();
        if (orderRules != null) {
            OrderEntryDataHolder orderDataHolder = getParams();
            boolean cashQuantityMode = orderDataHolder != null && orderDataHolder.isCashQtyMode();
            // In cash mode the step comes from the quantity scale, otherwise from the size
            // increment. A missing or zero value falls back to 100.
            Integer incrementVal = cashQuantityMode ? orderRules.getQuantityScale() : orderRules.getSizeIncrement();
            if (AppLog.isNullOrZero(incrementVal)) {
                incrementVal = 100;
            }
            AppLog.info(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s", cashQuantityMode ? "Dollar QTY " : "Shares QTY", incrementVal));
            setStep((double) incrementVal);
        }
    }

    private Double getMidPrice() {
        OrderEntryDataHolder holder = getParams();
        OrderEntryView orderView = holder != null ? holder.getOrderView() : null;
        // The mid price is computed from the original order data and the order record. Whether one
        // was found is remembered for refreshIfNotSet.
        Double midPrice = PriceRules.computeFallbackPrice(
                orderView != null ? orderView.getOrigOrderData() : null, orderView != null ? orderView.getOrderRecord() : null);
        cashModeCached.set(!AppLog.isNullOrUnset(midPrice));
        return midPrice;
    }

    /**
     * Dropping the dialog reference means the next createDialog call builds a new dialog for the
     * new host.
     */
    @Override protected void onHostAttached() {
        dialog = null;
        applyPendingUpdate();
    }

    private void applyPendingUpdate() {
        // Rebuilds the host from the stored item list once, then clears the flag.
        if (pendingUpdate) {
            initHost(activity, itemSource);
            pendingUpdate = false;
        }
    }

    /**
     * Refreshes the label state and the error text only while no mid price has been seen, so they
     * catch up once one arrives.
     */
    public void refreshIfNotSet() {
        if (!cashModeCached.get()) {
            updateAcceptState();
            updateErrorView();
        }
    }
}
