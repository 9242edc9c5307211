/*
 * Drop-down row that chooses the trailing unit from "amt" and "%". Text conversion passes through
 * formatUnit and parseUnit, which return their input unchanged unless a subclass overrides them.
 * The value comes from the quote view's trailing unit and defaults to "amt". The row shows only
 * for trailing order types that are not blocked.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.graphics.Rect;

import atws.shared.R;

import app.order.QuoteView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.connection.util.BaseUtils.isNotEmpty;

public class TrailingAmountUnitItem extends DropDownParamItem {
    /**
     * A fixed-size list; the constructor passes the base a fresh ArrayList copy of it.
     */
    private static final List<String> units = Arrays.asList("amt", "%");

    // default touch area, extended to the left
    private static final Rect touchBounds = new Rect(-5, DEFAULT_TOUCH_RECT.top, DEFAULT_TOUCH_RECT.right, DEFAULT_TOUCH_RECT.bottom);

    private final OrderEntryDataHolder params;

    @Override
    protected Object parseText(String input) {
        return parseUnit(input);
    }

    @Override
    protected String formatValue(Object value) {
        return formatUnit((String) value);
    }

    @Override
    protected int getFocusViewId() {
        // Uses the same focus requester as the trailing amount row.
        return R.id.hidden_focus_requester_trail;
    }

    public TrailingAmountUnitItem(OrderEntryView view, ValueListener valueListener, OrderEntryDataHolder params) {
        super(view, new ArrayList<String>(units),
                view.findViewById(R.id.LinearLayoutTrailingHolder),
                R.id.SpinnerTrailingUnit,
                R.id.TextViewTrailingUnitValue,
                R.id.SpinnerTrailingUnitLabel,
                valueListener);
        this.params = params;
    }

    @Override
    protected DropDownHostImpl createHostImpl(final Activity act) {
        // The drop-down anchors on touchBounds instead of the default rect.
        return new DropDownHostImpl(act) {
            @Override
            public Rect getAnchorRect() {
                return touchBounds;
            }
        };
    }

    @Override
    public void onDismiss() {
        setVisible(params.isTrailingOrderType() && !params.isBlocked());
    }

    @Override
    public void applyModel(Object modelObject) {
        final Object value = ((QuoteView) modelObject).getTrailingUnit();
        // For example, a null unit becomes "", so both the value and the label are set to "amt".
        String input = value != null ? value.toString() : "";
        // An empty unit selects "amt", and the label below shows the same unit.
        assignValue(isNotEmpty(input) ? input : "amt");
        getValueView().setText(isNotEmpty(input) ? input : "amt");
        // Disabled while a peg order is ready.
        setEnabled(!params.isPegOrderReady());
    }

    protected String formatUnit(String input) {
        return input;
    }

    protected String parseUnit(String input) {
        return input;
    }

    @Override
    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }
}
