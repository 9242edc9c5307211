package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

/**
 * Row with a linked view that is shown only while the row is visible and the visible state is set
 */
class GatedVisibilityView extends ViewVisibilityList {
    private final View view;
    private boolean visibleState;

    GatedVisibilityView(View container, View target, Activity activity, EditRow.ValueListener listener) {
        super(container, activity, listener);
        view = target;
    }

    @Override
    public void setVisible(boolean visible) {
        // The linked view is updated on every row change, since it depends on the row being
        // visible.
        super.setVisible(visible);
        updateVisibility();
    }

    public void setVisibleState(boolean visible) {
        visibleState = visible;
        updateVisibility();
    }

    private void updateVisibility() {
        if (view != null) {
            view.setVisibility(visibleState && isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
