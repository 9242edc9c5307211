/*
 * Base for editing an Integer order parameter through text, plus/minus stepping and a wheel
 * dialog. Integer.MAX_VALUE is the unset marker: parseInteger returns it for unparsable text, and
 * isSet, isValid and isValueAccepted reject it. The step comes from hasDecisionMaker, and
 * getMinValue caps stepping results. getInitInfo builds the dialog's starting scale, which is
 * passed through the intent, and the chosen double is truncated back to an int.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;
import app.core.StringUtils;

import atws.shared.R;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.activity.orderparam.OrderParamEditItem;
import atws.shared.ui.component.PriceWheelEditor;
import atws.shared.ui.component.TickScale;

import java.util.List;

public abstract class IntegerWheelEditor extends OrderParamEditItem {

    /**
     * Starts at Integer.MAX_VALUE, so by default stepping is capped only at the unset marker
     * itself.
     */
    private Integer minValue = Integer.MAX_VALUE;
    /**
     * Returned by hasDecisionMaker and used both as the stepping increment and as the dialog's
     * scale step.
     */
    private Integer maxValue = 100;
    private final ViewGroup container;

    @Override
    protected Object parseText(String text) {
        return parseInteger(text);
    }

    @Override
    protected String formatValue(Object value) {
        return formatInteger((Integer) value);
    }

    @Override
    public boolean isValueAccepted(Object value) {
        return isValid((Integer) value);
    }

    public IntegerWheelEditor(ViewGroup container, OrderEntryDataHolder dataHolder, Activity activity, List dataHolders, View row, int labelRId, int hintId, int valueId, int mandatoryValueId, int rightMandatoryRow, int mainContainerId, final EditRow.ValueListener analyticsValueListener) {
        super(dataHolder, activity, dataHolders, row, labelRId, hintId, valueId, mandatoryValueId, rightMandatoryRow, mainContainerId, analyticsValueListener);
        this.container = container;
    }

    protected Integer hasDecisionMaker() {
        return maxValue;
    }

    protected Integer getMinValue() {
        return minValue;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester;
    }

    @Override
    protected void onValueSelected(String selectedVal) {
        Integer val = (Integer) getValue();
        // Passes the current value, or 0, as the default for parseDouble. The double result is
        // truncated, so 7.9 becomes 7.
        updateValue((int) PriceWheelEditor.parseDouble(selectedVal, val != null ? val : 0.0));
    }

    @Override
    protected void setInputVisible(final boolean plus) {
        Integer val = (Integer) getValue();
        final int current = val != null ? val : 0;
        final int stepInt = hasDecisionMaker();
        final int minValueInt = getMinValue();
        // Plus uses ceilToStep and minus uses roundToStep, and roundToStep is told whether zero
        // may be a result. Both use the same step value for their last two arguments.
        final double newValue = plus ? PriceWheelEditor.ceilToStep(current, stepInt, stepInt) : PriceWheelEditor.roundToStep(current, stepInt, stepInt, isZeroAllowed());
        // Results at or above getMinValue() are pinned to it; below that, Math.round's long fits
        // in an int. With the default minimum, a result of 3e9 becomes Integer.MAX_VALUE, the
        // unset marker.
        updateValue((int) (newValue >= minValueInt ? minValueInt : Math.round(newValue)));
    }

    protected TickScale getInitInfo() {
        final Integer current = (Integer) getValueNow();
        // An unset or invalid current value opens the dialog at 0. The scale step is
        // hasDecisionMaker().
        return new TickScale((double) (current != null && isValid(current) ? current : 0), hasDecisionMaker());
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    @Override
    protected void onShow(Activity activity, View anchor) {
        // Ignores repeat requests while a dialog is attached.
        if (getDialog() != null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("atws.activity.wheeleditor.init_info", getInitInfo());
        final PriceWheelDialog dialog = createDialog(activity, intent, new PriceWheelDialog.SelectionListener() {
            @Override
            public void onValueSelected(DialogInterface dialog, Double value) {
                dialog.dismiss();
                // Wheel values are truncated to int, so 42.9 is stored as 42.
                updateValue(value.intValue());
            }
        }, container, anchor);
        // attachDialog runs before show, so the dialog is tracked before it appears.
        attachDialog(dialog);
        dialog.show();
    }

    protected PriceWheelDialog createDialog(Activity activity, Intent intent, final PriceWheelDialog.SelectionListener listener, ViewGroup container, View anchor) {
        return new WheelDropDownDialog(activity, intent, listener, container, anchor);
    }

    protected Integer parseInteger(String string) {
        // Empty text means 0, not unset. Text that Integer.parseInt rejects, such as "1.5" or
        // "1,000", becomes the unset marker.
        if (AppLog.isEmpty(string)) {
            return 0;
        }

        try {
            return Integer.parseInt(AppLog.emptyIfNull(string).trim());
        } catch (NumberFormatException nfe) {
            return Integer.MAX_VALUE;
        }
    }

    protected String formatInteger(Integer obj) {
        return (obj == null) ? "" : obj.toString();
    }

    public boolean isValid(Integer value) {
        return isSet(value);
    }

    public static boolean isSet(Integer value) {
        // Only the exact Integer.MAX_VALUE marker is treated as unset.
        return !AppLog.isEqual(Integer.valueOf(Integer.MAX_VALUE), value);
    }

    protected static Integer parseIntegerOrZero(String valStr) {
        try {
            // Text passes through stripNonNumeric before parsing. Whatever Integer.parseInt still
            // rejects, including an empty result or a number too large for an int, gives 0.
            return Integer.parseInt(StringUtils.stripNonNumeric(AppLog.emptyIfNull(valStr)));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * By default, minus stepping tells roundToStep that zero is not an allowed result.
     */
    protected boolean isZeroAllowed() {
        return false;
    }
}
