/*
 * Draws the theme's list divider between adjacent rows of the direct-debit list and reserves its
 * height above the lower row. Whether a pair gets a divider depends only on the two rows' adapter
 * view types: the upper one must pass isDividerSourceType and the lower one isDividerTargetType.
 * getItemOffsets and onDraw both ask hasDividerAbove, so the space made and the line drawn line
 * up. If the theme has no listDivider, neither method does anything.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.core.AppLog;

public class DirectDebitItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] attrs = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    /**
     * Reused for every child in onDraw, so no Rect is allocated while drawing.
     */
    private final Rect bounds = new Rect();

    public DirectDebitItemDecoration(Context context) {
        TypedArray array = context.obtainStyledAttributes(attrs);
        divider = array.getDrawable(0);
        if (divider == null) {
            AppLog.debug("@android:attr/listDivider was not set in the theme used for this IbKeyDdItemDecoration. Please set that attribute all call setDrawable()");
        }
        // Recycled only after the drawable has been read from the array.
        array.recycle();
    }


    private boolean shouldDrawDivider(int sourcePosition, int targetPosition, RecyclerView.Adapter adapter) {
        return isDividerSourceType(adapter.getItemViewType(sourcePosition)) &&
                isDividerTargetType(adapter.getItemViewType(targetPosition));
    }

    private boolean hasDividerAbove(View child, RecyclerView parent, RecyclerView.Adapter adapter) {
        int thisPosition = parent.getChildAdapterPosition(child);
        // Position 0 and a detached view (-1) never get a divider. Example: a type 8 row above a
        // type 0 header gets one, since 8 is a source type and 0 a target type; a type 0 header
        // above a type 1 row does not, since 0 is not a source type.
        return (thisPosition >= 1 && shouldDrawDivider(thisPosition - 1, thisPosition, adapter));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null
                || divider == null)
            return;

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) return;

        canvas.save();

        try {
            int left = 0, right = parent.getWidth();

            // When the list clips to its padding, the divider spans only the padded width and all
            // drawing is clipped to the padded area.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                canvas.clipRect(left, parent.getPaddingTop(), right,
                        parent.getHeight() - parent.getPaddingBottom());
            }

            int childCount = parent.getChildCount();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (hasDividerAbove(child, parent, adapter)) {
                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adding translationY keeps the divider attached to its row while the row is
                    // moved by an item animation.
                    final int top = bounds.top + Math.round(child.getTranslationY());
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } finally {
            // Restores the canvas state saved before the clip, even if drawing throws.
            canvas.restore();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter != null && hasDividerAbove(view, parent, adapter)) {
            outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    // View types of the item above a divider
    private boolean isDividerSourceType(int type) {
        return type == 1 ||
                type == 3 ||
                type == 2 ||
                type == 9 ||
                type == 8 ||
                type == 4 ||
                type == 10 ||
                type == 6 ||
                type == 7 ||
                type == 5;
    }

    // View types of the item below a divider
    private boolean isDividerTargetType(int type) {
        return type == 1 ||
                type == 3 ||
                type == 2 ||
                type == 4 ||
                type == 9 ||
                type == 10 ||
                type == 0 ||
                type == 6;
    }
}
