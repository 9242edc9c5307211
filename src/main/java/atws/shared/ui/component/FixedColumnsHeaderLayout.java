/*
 * Header row whose shadow view is shown or hidden when toggled. The shadow is found by id on
 * attach, so toggles made before attach are ignored.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import atws.shared.R;
import atws.shared.util.UiUtils;

public class FixedColumnsHeaderLayout extends LinearLayout implements ToggleListener {

    private View shadowView;

    public FixedColumnsHeaderLayout(Context context, AttributeSet attrs) {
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
