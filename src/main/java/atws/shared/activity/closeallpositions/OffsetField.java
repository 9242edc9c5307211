/*
 * Decimal wheel editor for an offset, built entirely from a caller-supplied data holder and layout
 * ids. Its message form is the same text that formatValue displays, and parseMessage reads such
 * text back into a Double through parseValue.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderEntryDataHolder;

import java.util.ArrayList;

public class OffsetField extends atws.shared.activity.wheeleditor.DoubleWheelEditor implements CloseAllPositionsListener {

    public OffsetField(ViewGroup group, OrderEntryDataHolder dataHolder, Activity activity, ArrayList values, View view, int containerId, int valueId, int dropDownId, int editorId, int labelId, int hintId, EditRow.ValueListener listener) {
        super(group, dataHolder, activity, values, view, containerId, valueId, dropDownId, editorId, labelId, hintId, listener);
    }

    @Override
    public String getMessage() {
        // Casts the current value to Double and reuses the display formatter, so the message
        // matches what the user sees.
        return formatValue((Double) getValue());
    }

    public Double parseOffset(String text) {
        return parseValue(text);
    }

    @Override
    public Object parseMessage(String text) {
        return parseOffset(text);
    }

    protected int getLayoutVariant() {
        return 0;
    }
}
