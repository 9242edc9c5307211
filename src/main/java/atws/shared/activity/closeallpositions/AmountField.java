/*
 * Percentage-amount wheel editor for closing positions. It holds an Integer that the wheel,
 * typed-text and message paths shown here all pass through clampAmount, so the stored value stays
 * between 1 and 100. getMessage writes the value as plain digits, and parseMessage reads them back
 * through the same clamped parseInteger. What it displays depends on focus: while the edit text
 * has focus it shows bare digits for editing, and otherwise it shows the localized close-percent
 * text.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.ui.component.TickScale;
import atws.shared.ui.component.PriceWheelEditor;

import java.util.List;
import java.util.UnknownFormatConversionException;

public class AmountField extends atws.shared.activity.wheeleditor.IntegerWheelEditor implements CloseAllPositionsListener {

    /**
     * Loaded once when the class is initialized; formatAmount passes the amount's digits to it as
     * a string argument.
     */
    private static final String CLOSE_PERCENT_FORMAT = AppResources.getString(AppResources.StringIds.CLOSE_X_PERCENT);

    public AmountField(ViewGroup group, Activity activity, List<Integer> values, View view, EditRow.ValueListener listener, TextWatcher watcher) {
        // The editor has no order data holder, so it passes null here and getParams() throws
        // instead.
        super(group, null, activity, values, view, Integer.MAX_VALUE, ViewIds.cap_value, ViewIds.cap_dropdown, ViewIds.cap_editor, Integer.MAX_VALUE, Integer.MAX_VALUE, listener);
        // Attaches the caller's watcher only when both the edit text and the watcher exist, so
        // either one may be null.
        EditText editText = getEditText();
        if (editText != null && watcher != null) {
            editText.addTextChangedListener(watcher);
        }
    }

    @Override
    protected Integer hasDecisionMaker() {
        // Used as the fallback value in onValueSelected when there is no current value.
        return 25;
    }

    @Override
    protected Integer getMinValue() {
        // Serves as the upper cap in clampAmount rather than a lower bound, so 150 becomes 100.
        return 100;
    }

    @Override
    protected int getFocusViewId() {
        return ViewIds.hidden_focus_requester;
    }

    @Override
    protected void onValueSelected(String s) {
        // Parses the picked text, truncates the result to an int with intValue (37.9 becomes 37)
        // and clamps it before storing.
        final Integer i = (Integer) getValue();
        // Falls back to the default amount when there is no previous value to parse against
        setValue(clampAmount(Integer.valueOf(Double.valueOf(PriceWheelEditor.parseDouble(s, i != null ? i : hasDecisionMaker())).intValue())));
    }

    @Override
    protected String formatValue(Object o) {
        return formatAmount((Integer) o);
    }

    protected String formatAmount(Integer v) {
        try {
            EditText edit = getEditText();
            boolean hasFocus = edit != null && edit.hasFocus();
            // Null gives an empty string; 40 shows as "40" while focused and as the formatted
            // close-percent text otherwise.
            return v == null ? "" : hasFocus ? v.toString() : String.format(CLOSE_PERCENT_FORMAT, v.toString());
        } catch (UnknownFormatConversionException ignore) {
            // v is non-null here, because null returns before any formatting, so a bad conversion
            // in the format string falls back to bare digits.
            return v.toString();
        }
    }

    @Override
    protected Object parseText(String s) {
        return parseInteger(s);
    }

    @Override
    public String getMessage() {
        return ((Integer) getValue()).toString();
    }

    public Integer parseAmount(String text) {
        return parseInteger(text);
    }

    @Override
    public void applyModel(Object value) {

    }

    @Override
    protected TickScale getInitInfo() {
        // The scale starts from the current value and a step argument of 25, and its range is set
        // to 25 through 100.
        TickScale priceScale = new TickScale((double) (Integer) getValue(), 25.d);
        priceScale.setStart(25.d).setEnd(100.d);
        return priceScale;
    }

    @Override
    public Object parseMessage(String text) {
        return parseAmount(text);
    }

    @Override
    protected Integer parseInteger(String text) {
        return clampAmount(super.parseInteger(text));
    }

    @Override
    protected OrderEntryDataHolder getParams() {
        throw new UnsupportedOperationException("Method getParams() is not supported in AmountDropDown");
    }

    // Keeps the amount between 1 and the upper limit; missing or too small values become 1
    private Integer clampAmount(Integer i) {
        // Worked cases: 150 gives 100, 0 or null gives 1, and 40 stays 40.
        return i != null && i >= 1 ? Math.min(i, getMinValue()) : 1;
    }

    protected int getLayoutVariant() {
        return 0;
    }
}
