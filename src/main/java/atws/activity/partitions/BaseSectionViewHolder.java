/*
 * Fills a portfolio section or sub-section row with its title, its P&L in a price color, its
 * market value, and loading, column-header and no-data indicators. bindSection takes all of this
 * from a ContainerTopRowData; apart from the two header containers, each view is looked up the
 * first time it is needed and then cached. Through the parent's hooks, it hides the loading
 * indicator when an expansion starts and supplies the cell's content view only for SECTION and
 * SUBSECTION rows. For rows whose container has a subtitle, it returns the header container as the
 * overlay.
 */
package atws.activity.partitions;

import android.view.View;
import android.widget.TextView;

import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.RowType;
import atws.shared.activity.partitions.RowsAnimation;

import app.table.Row;

import java.util.List;

/**
 * base partition portfolio row view holder for partition sections and sub-sections
 */
abstract class BaseSectionViewHolder extends BasePartitionPortfolioRowViewHolder {

    private TextView marketValueView;
    private TextView pnlView;
    private TextView titleView;
    private View loadingView;
    private View noDataView;
    private View headerContainer;

    final View fixedHeaderContainer;
    final View scrollableHeaderContainer;
    TextView marketValueTitleView;

    BaseSectionViewHolder(View view) {
        super(view);
        this.fixedHeaderContainer = view.findViewById(R.id.fixed_header_container);
        this.scrollableHeaderContainer = view.findViewById(R.id.scrollable_header_container);
        // A no-op listener still makes the container clickable, so taps on it are consumed by the
        // container itself.
        fixedHeaderContainer.setOnClickListener(view13 -> {
        });

        scrollableHeaderContainer.setOnClickListener(view12 -> {
        });
    }

    @Override
    protected void onRowBound(PartitionedPortfolioRow row, RowsAnimation rowsAnimation, RowType type) {
        // Only at the very start of an expansion, when interpolation is exactly 0, is the
        // container's loading flag cleared and the spinner hidden.
        if (rowsAnimation.isExpanding()) {
            if (rowsAnimation.getInterpolation() == 0f) {
                row.getContainer().setLoading(false);
                getLoadingView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected View resolveTypeView(RowType type) {
        // Other row types get no cell view from this holder.
        if (type != RowType.SECTION && type != RowType.SUBSECTION) {
            return null;
        }
        return getContentView();
    }

    void bindSection(PartitionedPortfolioRow.ContainerTopRowData data) {
        String title = data.getId();
        String pnl = data.isEditable();
        String marketValue = data.isExpandable();
        boolean loading = data.isLoading();
        boolean containsSubtitle = data.getSubtitle();
        boolean expanded = data.isExpanded();
        List<PartitionedPortfolioRow.PositionData> filteredPositionData = data.getTitle();
        // The no-data message appears only for an expanded, loaded section whose filtered list is
        // non-null and empty; a null list shows nothing.
        boolean showNoData = expanded
                && !loading
                && filteredPositionData != null
                && filteredPositionData.isEmpty();


        if (titleView == null) {
            titleView = itemView.findViewById(R.id.title);
        }
        titleView.setText(title);

        if (pnlView == null) {
            pnlView = itemView.findViewById(R.id.pnl);
        }
        pnlView.setText(pnl);
        // The text color is derived from the pnl string itself.
        int pnlViewColor = atws.shared.util.UiUtils.getPriceColor(pnl, getContext());
        pnlView.setTextColor(pnlViewColor);
        // Invisible rather than gone, so the layout keeps its space when pnl is null.
        ActivityHelper.setViewVisibleOrInvisible(pnlView, pnl != null);

        if (marketValueTitleView == null) {
            marketValueTitleView = itemView.findViewById(R.id.mkt_val_title);
        }
        // This title may be missing from a layout, so it alone is null-checked before use.
        if (marketValueTitleView != null) {
            ActivityHelper.setViewVisibleOrInvisible(marketValueTitleView, marketValue != null);
        }

        if (marketValueView == null) {
            marketValueView = itemView.findViewById(R.id.mkt_val);
        }
        marketValueView.setText(marketValue);
        ActivityHelper.setViewVisibleOrInvisible(marketValueView, marketValue != null);

        // Column headers show only when the container has a subtitle and is either expanded or
        // still loading.
        final boolean showHeader = containsSubtitle && (expanded || loading);
        ActivityHelper.setViewVisibleOrGone(fixedHeaderContainer, showHeader);
        ActivityHelper.setViewVisibleOrGone(scrollableHeaderContainer, showHeader);

        // The loading indicator is shown or hidden on every bind, so a reused holder never keeps a
        // stale spinner.
        ActivityHelper.setViewVisibleOrGone(getLoadingView(), loading);

        if (noDataView == null) {
            noDataView = itemView.findViewById(R.id.no_data);
        }
        ActivityHelper.setViewVisibleOrGone(noDataView, showNoData);
    }

    private View getLoadingView() {
        if (loadingView == null) {
            loadingView = itemView.findViewById(R.id.loading);
        }
        return loadingView;
    }

    @Override
    public View createOverlay(View view, Row row) {
        if (row instanceof PartitionedPortfolioRow) {
            // Rows whose container has no subtitle get no overlay.
            boolean hasSubtitle = ((PartitionedPortfolioRow) row).getContainer().getSubtitle();
            if (hasSubtitle) {
                if (headerContainer == null) {
                    headerContainer = itemView.findViewById(R.id.header_container);
                }
                return headerContainer;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "BaseSectionViewHolder[rowType=" + getRowType() + "]";
    }
}
