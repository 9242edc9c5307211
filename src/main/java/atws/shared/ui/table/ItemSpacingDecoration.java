package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import atws.shared.R;

/**
 * Leaves the component gap of the theme between the rows of a table, none above the first.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int m_spacing;

    public ItemSpacingDecoration(Context context) {
        m_spacing = context.getResources().getDimensionPixelSize(R.dimen.component_gap);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = parent.getChildAdapterPosition(view) > 0 ? m_spacing : 0;
    }
}
