/*
 * Indents a child-order row by sizing a gap view. Its width is the row's flags multiplied by a
 * pixel step, which is read from resources once when the class loads. The gap is hidden when flags
 * is 0.
 */
package atws.shared.activity.liveorders;

import android.view.View;
import android.view.ViewGroup;

import app.orders2.OrderItem;
import app.table.Row;
import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;

public class ChildOrderGapHolder extends CellViewHolder {

    private static final int shiftStep = AppResources.getDimensionPixels(AppResources.DimenIds.child_order_shift_step);
    private final View gapView;

    public ChildOrderGapHolder(View view) {
        super(view);
        gapView = view.findViewById(AppResources.ViewIds.child_order_gap);
        // A missing gap view is reported once here; from then on updateGap returns immediately.
        if (gapView == null) {
            AppLog.logAlert("Unable to find order child gap view");

        }
    }

    @Override
    public void bind(Row row) {
        if (!(row instanceof OrderItem)) {
            return;
        }
        OrderItem item = (OrderItem) row;
        updateGap(item);
    }

    public void updateGap(OrderItem row) {
        if (gapView == null) {
            return;
        }
        int flags = row.getFlags();
        // For example, flags 0 hides the gap, and flags 2 with a 10 px step sets it to 20 px wide.
        if (flags == 0) {
            gapView.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = gapView.getLayoutParams();
            // Width is changed through the existing layout params, so the view's other layout
            // settings are kept.
            layoutParams.width = scaleWidth(flags);
            gapView.setLayoutParams(layoutParams);
            gapView.setVisibility(View.VISIBLE);
        }
    }

    public static int scaleWidth(int presetFlags) {
        return presetFlags * shiftStep;
    }
}
