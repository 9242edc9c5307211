/*
 * Extends ProfitStopControl so that recomputing its visibility also takes a display gate and any
 * number of attached-order switches into account. The result is pushed to a linked
 * GatedVisibilityView.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import app.order.OrderType;

/**
 * Field shown only while the gate is shown and none of the attached switches is checked;
 * the linked visibility view follows the same state.
 */
public class GatedFieldView<T> extends ProfitStopControl<T> {
    private final DisplayToggle gate;
    private final GatedVisibilityView visibilityView;
    private final AttachedOrderSwitch[] validators;

    public GatedFieldView(View container, Activity activity, DropDownBase<OrderType> dropDown,
                          DisplayToggle gate, GatedVisibilityView visibilityView,
                          AttachedOrderSwitch... validators) {
        super(container, activity, dropDown);
        this.gate = gate;
        this.validators = validators;
        this.visibilityView = visibilityView;
    }

    @Override
    public void refreshVisibility() {
        super.refreshVisibility();
        // The parent result must be computed first. Example: gate shown and two switches, one of
        // them checked, hides both the field and the linked view; with no switches, only the gate
        // matters.
        boolean shouldShow = isVisible() && gate.isShown();
        for (AttachedOrderSwitch twin : validators) {
            shouldShow = shouldShow && !twin.isSwitchChecked();
        }
        setVisible(shouldShow);
        visibilityView.setVisibleState(shouldShow);
    }

    @Override
    protected boolean onHostEvent(int eventType) {
        // Handles only event types above 1; types 0 and 1 return false.
        return eventType > 1;
    }
}
