/*
 * Drop-down parameter base whose items are parsed from text through formatText, which returns the
 * text unchanged by default.
 */
package atws.shared.activity.orderparam;

import android.view.View;

import java.util.List;

abstract class DropDownParamItem extends DropDownBase {

    public DropDownParamItem(ViewHost host, List items, View container, int viewId, int valueViewId, int labelId, ValueListener valueListener) {
        super(host, items, container, viewId, valueViewId, labelId, valueListener);
    }

    @Override
    protected Object parseItem(String value) {
        return formatText(value);
    }

    /**
     * Subclasses override this hook to change how text becomes an item.
     */
    protected String formatText(String value) {
        return value;
    }
}
