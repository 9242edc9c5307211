/*
 * Binds partitioned-portfolio rows to a table cell and animates each row's height while sections
 * expand or collapse. bind accepts only PartitionedPortfolioRow, lets the subclass's
 * resolveRowView fill in data and return the view to size, and then applyRowLayout sets that
 * view's height from the row animation's progress through a reused PartitionRowViews wrapper. For
 * animated rows, the hooks onRowBound, applyRowState and applyExpansion run in that order around
 * the height update. The full measured height is cached across intermediate frames and cleared
 * once progress reaches 0 or 1.
 */
package atws.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.RowType;
import atws.shared.activity.partitions.RowsAnimation;
import atws.shared.ui.table.CellViewHolder;

import app.table.Row;

import java.util.ArrayList;
import java.util.List;

abstract class BasePartitionPortfolioRowViewHolder extends CellViewHolder {
    /**
     * Full row height measured on the first intermediate animation frame; -1 means not yet
     * measured, so the next intermediate frame measures again.
     */
    private int cachedRowHeight = -1;
    private View contentView;
    private RowType rowType;
    /**
     * Fallback width for measuring views that have no laid-out width yet.
     */
    private int screenWidthPixels = ActivityHelper.getNaText().widthPixels;
    /**
     * One wrapper is reused for every bind, so its contents describe only the most recently bound
     * row.
     */
    private PartitionRowViews rowViews = new PartitionRowViews();

    final View itemView;

    BasePartitionPortfolioRowViewHolder(View view) {
        super(view);
        itemView = view;
    }

    public RowType getRowType() {
        return rowType;
    }

    /**
     * Bind the viewHolder to a PartitionedPortfolioRow.
     */
    @Override
    public void bind(Row row) {
        if (row instanceof PartitionedPortfolioRow) {
            bindRow((PartitionedPortfolioRow) row);
        }
    }

    /**
     * Returns the cell for the row type.
     */
    @Override
    public View createCellForRow(View view, Row row) {
        if (row instanceof PartitionedPortfolioRow) {
            return resolveTypeView(((PartitionedPortfolioRow) row).getType());
        }
        return null;
    }

    private void bindRow(PartitionedPortfolioRow row) {
        RowType type = row.getType();
        // Only the first bound row's type is recorded; later binds with another type leave rowType
        // unchanged.
        if (rowType == null) {
            rowType = type;
        }
        // A null view means the subclass has nothing to size, so the layout step is skipped.
        View view = resolveRowView(row, type);
        if (view != null) {
            applyRowLayout(view, row);
        }
    }

    private void applyRowLayout(View view, PartitionedPortfolioRow row) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The height is captured before any animation step changes it.
        final int origHeight = layoutParams.height;
        rowViews.setSingleView(view, layoutParams, origHeight);
        RowsAnimation animation = row.getAnimation();
        if (animation != null) {
            RowType type = row.getType();
            onRowBound(row, animation, type);
            applyRowState(rowViews, animation, row);
            float animationProgress = animation.getRowProgress(row);
            // Progress 0 is fully collapsed: the height is 1 pixel rather than 0, and the cache is
            // reset so the next animation measures afresh.
            if (animationProgress == 0f) {
                rowViews.setHeight(1);
                cachedRowHeight = -1;
            } else if (animationProgress == 1f) {
                rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                cachedRowHeight = -1;
            } else {
                // For an intermediate frame the full height is scaled by progress; for example, a
                // cached 200 px at progress 0.25 gives 50 px, and the result never drops below 1.
                rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                if (cachedRowHeight == -1) {
                    cachedRowHeight = rowViews.measureMaxHeight(screenWidthPixels);
                }
                int h = Math.max((int) (cachedRowHeight * animationProgress), 1);
                rowViews.setHeight(h);
            }
            // Wizard rows are also hidden at progress 0 and shown otherwise; visibility is written
            // only when it differs from the first view's.
            if (type == RowType.WIZARD) {
                int visibility = rowViews.getVisibility2();
                int goodVisibility = animationProgress == .0f ? View.GONE : View.VISIBLE;
                if (goodVisibility != visibility) {
                    rowViews.setVisibility(goodVisibility);
                }
            }
            applyExpansion(rowViews, animation, animationProgress);
        } else {
            // Rows without an animation take their natural height.
            rowViews.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Reassigning the same layout params makes each view request a new layout, so the heights
        // written above take effect.
        rowViews.relayout();
    }

    /**
     * Returns the content view of the cell.
     */
    View getContentView() {
        // The content view is looked up once and then cached.
        if (contentView == null) {
            contentView = itemView.findViewById(R.id.CONTENT);
        }
        return contentView;
    }

    @Override
    public String toString() {
        return "BasePartitionPortfolioRowViewHolder[rowType=" + rowType + "]";
    }

    /**
     * Should bind the viewHolder to the PartitionedPortfolioRow, to set the proper data to the relevant views.
     * Should return the views that should be displayed for the given row.
     */
    protected abstract View resolveRowView(PartitionedPortfolioRow row, RowType type);

    /**
     * Returns the contentView for the view type.
     */
    protected View resolveTypeView(RowType type) {
        return null;
    }

    /**
     * Invoked while binding a row that has an animation.
     */
    protected void onRowBound(PartitionedPortfolioRow row, RowsAnimation rowsAnimation, RowType type) {
    }

    /**
     * Lets subclasses adjust the views the row consists of before the heights are applied.
     */
    protected void applyRowState(PartitionRowViews rowViews, RowsAnimation rowsAnimation, PartitionedPortfolioRow row) {
    }

    /**
     * Invoked after the heights were applied for the given animation progress.
     */
    protected void applyExpansion(PartitionRowViews rowViews, RowsAnimation rowsAnimation, float progress) {
    }

    /**
     * Views sized together as one row: setSingleView keeps one view, and addView keeps that view
     * plus one more; layoutParams and height record the first view's params and its height before
     * the change.
     */
    static class PartitionRowViews {
        ViewGroup.LayoutParams layoutParams;
        int height;
        List<View> views = new ArrayList<>();

        public void setSingleView(View originalView, ViewGroup.LayoutParams originalLayoutParams, int origHeight) {
            views.clear();
            views.add(originalView);
            layoutParams = originalLayoutParams;
            height = origHeight;
        }

        public void addView(View originalView, View addView, ViewGroup.LayoutParams originalLayoutParams, int origHeight) {
            setSingleView(originalView, originalLayoutParams, origHeight);
            views.add(addView);
        }

        /**
         * Measures each view at most its current width, or the screen width when it is not laid
         * out, with unbounded height, and returns the tallest result.
         */
        int measureMaxHeight(int screenWidthPixels) {
            int res = 0;
            for (View v : views) {
                int w = v.getWidth();
                if (w <= 0)
                    w = screenWidthPixels;
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                res = Math.max(res, v.getMeasuredHeight());
            }
            return res;
        }

        /**
         * Reads only the first view, so setSingleView or addView must have run first.
         */
        public int getVisibility2() {
            return views.get(0).getVisibility();
        }

        public void setVisibility(int goodVisibility) {
            for (View v : views) {
                v.setVisibility(goodVisibility);
            }
        }

        /**
         * Writes into each view's own layout params; the change shows after relayout.
         */
        void setHeight(int h) {
            for (View v : views) {
                v.getLayoutParams().height = h;
            }
        }

        void relayout() {
            for (View v : views) {
                v.setLayoutParams(v.getLayoutParams());
            }
        }
    }


}
