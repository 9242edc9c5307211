/*
 * Row layout, built on StatsLinearLayout, that shows or hides its shadow view when toggled. The
 * shadow is found by id on attach, so earlier toggles do nothing.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.R;
import atws.shared.util.UiUtils;

public class FixedColumnsRowLayout extends StatsLinearLayout implements ToggleListener {

    private View shadowView;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shadowView = findViewById(R.id.fixed_column_shadow);
    }

    @Override
    public void onToggled(boolean enable) {
        if (shadowView != null) {
            UiUtils.setVisibleOrInvisible(shadowView, enable);
        }
    }


}
