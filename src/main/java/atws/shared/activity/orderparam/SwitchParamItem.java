/*
 * Yes/no order parameter shown as a SwitchCompat. Flipping the switch, either directly or by
 * clicking the surrounding click area, stores the new Boolean and notifies the listener.
 * Conversion to and from text uses the holder's YES_TEXT and NO_TEXT.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import static app.core.AppLog.areEqual;

public abstract class SwitchParamItem extends EditRow {
    private final SwitchCompat switchView;
    private final View toggleView;
    private boolean notifyEnabled = true;

    @Override
    protected void initHost(Activity act, List items) {
    }

    @Override
    protected void updateValueView(Object value) {
        setChecked((Boolean) value);
    }

    @Override
    protected Object parseText(String input) {
        return parseBoolean(input);
    }

    @Override
    protected String formatValue(Object value) {
        return formatBoolean((Boolean) value);
    }

    @Override
    public Object getValueNow() {
        // Reads the switch itself rather than the stored value.
        return isChecked();
    }

    public SwitchParamItem(ViewFinder v, int viewId, int clickAreaId, int switchId, int labelId, ValueListener valueListener) {
        super(v.getActivity(), new ArrayList(), v.findViewById(viewId), switchId, labelId, valueListener);
        switchView = (SwitchCompat) getRowView().findViewById(switchId);
        // Each check change stores the value first and then notifies, unless notifyEnabled is
        // false; setChecked calls from updateValueView also land here when the state actually
        // changes.
        switchView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                assignValue(isChecked);
                if (notifyEnabled) {
                    getListener().onValueChanged(SwitchParamItem.this, isChecked);
                }
            }
        });
        toggleView = getRowView().findViewById(clickAreaId);
        // Clicking the area toggles the switch, which fires the listener above.
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    protected void setChecked(Boolean checked) {
        switchView.setChecked(checked);
    }

    protected String formatBoolean(Boolean value) {
        return areEqual(Boolean.TRUE, value) ? OrderEntryDataHolder.YES_TEXT : OrderEntryDataHolder.NO_TEXT;
    }

    protected Boolean parseBoolean(String input) {
        // YES_TEXT and NO_TEXT are matched first; any other text falls through to
        // Boolean.parseBoolean, so only "true" in any letter case gives true, while text such as
        // "on" gives false.
        if (areEqual(input, OrderEntryDataHolder.YES_TEXT)) {
            return true;
        } else if (areEqual(input, OrderEntryDataHolder.NO_TEXT)) {
            return false;
        } else {
            return Boolean.parseBoolean(input);
        }
    }

    public Boolean isChecked() {
        return switchView.isChecked();
    }

    @Override
    protected void setItems(List list) {

    }

    @Override
    protected void refreshVisibility() {
        // The switch and the click area are enabled only when the label is not visible and the row
        // is enabled.
        final boolean enabled = !isLabelVisible() && isEnabled();
        switchView.setEnabled(enabled);
        toggleView.setEnabled(enabled);
    }
}
