/*
 * Edits a nullable Double order parameter through a text field, plus/minus stepping and a wheel
 * dialog. Text becomes a value in parseValue and turns back into text in formatValue, and both use
 * the one DecimalFormat built in the constructor. Stepping and the dialog share a single
 * TickScale, which prepareStepper reconfigures around the current value before each use. The
 * dialog receives that scale through its intent under the init_info key, and the wheel's chosen
 * value comes back through updateValue. Subclasses tune the behaviour by overriding the mode hooks
 * at the end: cash quantity, price mode, decimal places, negatives and clamping.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AppLog;
import app.core.NumberFormats;
import app.order.OrderRulesResponse;

import atws.shared.R;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.activity.orderparam.OrderParamEditItem;
import atws.shared.ui.component.DecimalWheelPicker;
import atws.shared.ui.component.TickScale;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class DoubleWheelEditor extends OrderParamEditItem {

    /**
     * Shared zero, used as the result for unparsable text and as the starting point for stepping
     * when no value is set yet.
     */
    private static final Double ZERO = 0d;

    @Override
    protected Object parseText(String text) {
        return parseValue(text);
    }

    @Override
    public String formatValue(Object value) {
        return formatValue((Double) value);
    }

    @Override
    public boolean isValueAccepted(Object value) {
        return isValidValue((Double) value);
    }
    private final ViewGroup container;
    /**
     * Created formatter.
     */
    private DecimalFormat formatter;

    /**
     * Step of the wheel
     */
    private Double step = 0.01d;

    /**
     * A single TickScale serves both stepping and the dialog. prepareStepper resets its pivot,
     * step and start before each use, so earlier settings do not carry over.
     */
    private final  TickScale stepper;

    public DoubleWheelEditor(ViewGroup container, OrderEntryDataHolder dataHolder, Activity activity, ArrayList dataHolders, View row, int labelRId, int hintId, int valueId, int mandatoryValueId, int rightMandatoryRow, int mainContainerId, final EditRow.ValueListener analyticsValueListener) {
         super(dataHolder, activity, dataHolders, row, labelRId, hintId, valueId, mandatoryValueId, rightMandatoryRow, mainContainerId, analyticsValueListener);

        this.container = container;

        // FLOOR rounding cuts extra digits toward negative infinity, so the displayed value is
        // never larger than the stored one. At least one integer digit and two fraction digits are
        // printed (5 shows as "5.00", 0.5 as "0.50"), and grouping separators are off.
        formatter = NumberFormats.newDefaultFormat();
        formatter.setRoundingMode(RoundingMode.FLOOR);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);

        // getEditText can return null, so the numeric keyboard is set up only when an input field
        // exists.
        EditText editText = getEditText();
        if (editText != null) {
            setNumericInput(editText);
        }

        //checkstyle.off: MagicNumber
        stepper = new TickScale(ZERO, step);
        //checkstyle.on: MagicNumber
    }

    private OrderRulesResponse orderRules;

    @Override
    protected OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    protected TickScale getStepper() {
        return stepper;
    }

    protected DecimalFormat getFormatter() {
        return formatter;
    }

    /**
     * The signed decimal input type lets the keyboard offer a minus sign and a decimal point,
     * which fits allowsNegative returning true by default.
     */
    protected void setNumericInput(EditText editText) {
        //checkstyle.off: MagicNumber
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        //checkstyle.on: MagicNumber
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester;
    }

    protected Double getStep() {
        return step;
    }

    protected void setStep(Double step) {
        this.step = step;
    }

    @Override
    public void applyModel(Object value) {
    }

    public void setOrderRules(OrderRulesResponse orderRules) {
        this.orderRules = orderRules;
    }

    @Override
    protected void onValueSelected(String selectedVal) {
        // Passes the current value, or the step when no value is set, as the fallback argument to
        // parseNumberOr.
        Double val = (Double) getValue();
        updateValue(DecimalWheelPicker.parseNumberOr(selectedVal, val != null ? val : step, null));
    }

    @Override
    protected void setInputVisible(final boolean plus) {
        // Stepping starts from zero when nothing is set yet.
        final Double current = (Double) getValue();
        Double val = current != null ? current : ZERO;
        Double calculatedStep = step;
        // prepareStepper runs first so that shouldUseDecimal is evaluated against a scale
        // configured for the current value and mode.
        prepareStepper(val);
        if (stepper.shouldUseDecimal()) {
            // In decimal mode the ticks are rebuilt around the current value, and the step is then
            // replaced by snapValue's result for this value and direction.
            stepper.setPivot(val).setStep(calculatedStep);
            stepper.rebuildTicks();
            calculatedStep = stepper.snapValue(val, plus);
        }
        // Clamping and the sign limit come from the overridable hooks, so subclasses decide
        // whether the result is bounded and whether it may go below zero.
        updateValue(plus
                ? DecimalWheelPicker.addClamped(val, calculatedStep, isClampEnabled(), allowsNegative())
                : DecimalWheelPicker.subtractClamped(val, calculatedStep, isClampEnabled(), allowsNegative()));
    }

    @Override
    protected void onShow(Activity activity, View anchor) {
        // Only one dialog is attached at a time; a show request while one exists is ignored.
        if (getDialog() != null) {
            return;
        }
        // Adapts the dialog's SelectionListener to the value-select callback. Both paths dismiss
        // the dialog before storing the value.
        final NumericWheelDialog.ValueSelectListener selectListener = new NumericWheelDialog.ValueSelectListener() {
            @Override
            public void onValueSelected(DialogInterface dialog, Double value) {
                dialog.dismiss();
                updateValue(value);
            }
        };
        final Double current = (Double) getValueNow();
         Intent intent = new Intent();
        // The prepared scale travels in the intent under the init_info key, which
        // PriceWheelDialog.loadInitInfo reads to limit the wheel's range.
        intent.putExtra("atws.activity.wheeleditor.init_info", prepareStepper(current));
        final NumericWheelDialog dialog = createDialog(activity, intent, new PriceWheelDialog.SelectionListener() {
            @Override
            public void onValueSelected(DialogInterface dialog, Double value) {
                dialog.dismiss();
                selectListener.onValueSelected(dialog, value != null ? value : null);
            }
        }, container, anchor);
        // The show call is posted 110 ms later on the window's decor view. attachDialog runs at
        // once, so a repeat onShow in that gap already sees the dialog and returns.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 110);
          attachDialog(dialog);
    }

    /**
     * Re-centres the shared scale on the pivot, using the current step as both step and start,
     * then applies price mode and decimal places from the hooks. It returns the same shared
     * instance, not a copy.
     */
    protected TickScale prepareStepper(Double pivot) {
        stepper.setPivot(pivot).setStep(step).setStart(step);

        stepper.setDecimalSteps(isPriceMode());
        stepper.setMagnitude(getDecimalPlaces());
        return stepper;
    }

    protected NumericWheelDialog createDialog(Activity activity, Intent intent, final PriceWheelDialog.SelectionListener listener, ViewGroup container, View anchor) {
        // Uses the editor's own container field rather than the container argument. initWheel runs
        // while the dialog is being constructed and builds a wheel bounded from 0 to
        // Double.MAX_VALUE, using the editor's step and formatter.
        return new NumericWheelDialog(activity, intent, listener, this.container, anchor) {
            @Override
            protected void initWheel(ViewGroup mainContainer) {
                DecimalWheelPicker wheel = new DecimalWheelPicker(mainContainer, DoubleWheelEditor.this.step);
                wheel.setFormatter(DoubleWheelEditor.this.formatter);
                wheel.setMinValue(Double.valueOf(0.0));
                wheel.setMaxValue(Double.MAX_VALUE);
                setWheel(wheel);
            }
        };
    }

    public String formatValue(Double obj) {
        // Null shows as an empty string. Anything else goes through the FLOOR formatter, so 1.239
        // shows as "1.23" when two fraction digits is the maximum.
        return (obj == null) ? "" : formatter.format(obj);
    }

    /**
     * Null becomes empty and surrounding spaces are trimmed before parsing. DecimalFormat parses
     * the longest valid prefix, so "12abc" gives 12.0, while empty or non-numeric text throws
     * ParseException and yields zero.
     */
    protected Double parseValue(String string) {
        try {
            return formatter.parse(AppLog.emptyIfNull(string).trim()).doubleValue();
        } catch (NumberFormatException nfe) {
            return ZERO;
        } catch (ParseException pe) {
            return ZERO;
        }
    }

    public boolean isValidValue(Double val) {
        return isValidNumber(val);
    }
    /**
     * Mode hooks for subclasses. The defaults are no cash quantity mode, no price mode, zero
     * decimal places, negatives allowed and clamping on.
     */
    protected boolean isCashQuantityModeAllowed() {
        return false;
    }

    protected boolean isPriceMode() {
        return false;
    }

    protected int getDecimalPlaces() {
        return 0;
    }

    protected boolean allowsNegative() {
        return true;
    }

    protected boolean isClampEnabled() {
        return true;
    }
}
