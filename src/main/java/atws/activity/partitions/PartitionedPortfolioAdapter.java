/*
 * Adapts a partitioned portfolio model to a RecyclerView table by giving each RowType its own view
 * type, layout and cell holders. Row taps, expand requests and collapse requests all follow one
 * path: build a RowsAnimation keyed by the row's state id, register it with the model, then start
 * it on the recycler view or run its finish callbacks at once. A finish callback recomputes the
 * highlighted header indices kept in the model. setRecyclerView must be called before any of
 * these, since the field is used without a null check. Column sorting is translated into
 * PortfolioSorting modes on the model.
 */
package atws.activity.partitions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import app.core.AppLog;
import app.core.PrefixedLogger;

import app.control.Control;
import app.fix.OrderNode;
import app.portfolio.PortfolioSorting;
import app.prompt.ContractSpec;
import app.table.Row;
import app.ui.base.BaseItem;
import ar.valsarex.ConnectionInfo;

import atws.activity.portfolio.PortfolioAdapter;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.app.R;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.activity.partitions.CashRowIntro;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.RowType;
import atws.shared.activity.partitions.RowsAnimation;
import atws.shared.row.WebAppColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.ScannerRowHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataView;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PartitionedPortfolioAdapter extends PortfolioAdapter<PartitionedPortfolioRow> {

    private static final PrefixedLogger LOG = new PrefixedLogger("PPA: ");

    /**
     * These casts assume the base class holds the controller, model and activity set up by this
     * class's constructor and createModel; any other type throws ClassCastException.
     */
    public PartitionedPortfolioController getPortfolioController() {
        return (PartitionedPortfolioController) getController();
    }

    PartitionedPortfolioModel getPortfolioModel() {
        return ((PartitionedPortfolioModel) getModel());
    }

    private PartitionedPortfolioActivity getPortfolioActivity() {
        return (PartitionedPortfolioActivity) getActivity();
    }

    /**
     * Set only through setRecyclerView and read without a null check by every tap, animation,
     * highlight and pause method.
     */
    private OneWayScrollPaceableRecyclerView recyclerview;

    public void setRecyclerView(OneWayScrollPaceableRecyclerView recyclerview) {
        this.recyclerview = recyclerview;
    }

    /**
     * The highlighted indices are the model's selected ids, which refreshSectionIndexes fills with
     * positions of section and subsection headers.
     */
    @Override
    public List<Integer> getHighlightedIndices() {
        return getPortfolioModel().getSelectedIds();
    }

    /**
     * Reuses the controller the activity already locates, else creates one keyed by the activity.
     * The same controller is given to the adapter and to the model before applySavedSort runs, so
     * the saved sort reaches a fully wired model.
     */
    PartitionedPortfolioAdapter(PartitionedPortfolioActivity activity, PartitionedPortfolioModel headerLayoutRes) {
        super(activity, headerLayoutRes, R.layout.partitioned_portfolio_position_row_new, -1, R.layout.table_header_row, BaseLayoutManager.partitionedPortfolioLayout());

        PartitionedPortfolioController subscription = activity.locateSubscription();
        if (subscription == null) {
            subscription = new PartitionedPortfolioController(getPortfolioModel(), activity.createSubscriptionKey());
        }

        setController(subscription);
        this.getPortfolioModel().setController(subscription);

        applySavedSort();
    }

    @Override
    protected SortingModel<PartitionedPortfolioRow> createSortModel(Context context) {
        return new SortingModel<>(context, this, false);
    }

    @Override
    protected PausableTableModel createModel(TableDataView tableDataView) {
        // The cast means this factory only works when the table data view is this adapter; the
        // model is sized by the activity's viewport row count.
        return new PartitionedPortfolioModel((PartitionedPortfolioAdapter) tableDataView, getPortfolioActivity().getViewportRowsCount(), 0);
    }

    /**
     * Each partition row type gets a distinct view type that getColumnLayoutFor,
     * onCreateViewHolder and createCellsFor switch on. For example, a CASH row yields 14, which
     * selects the cash column layout, the cash row layout and a currency conversion cell.
     */
    @Override
    protected int getRowViewType(PartitionedPortfolioRow row) {
        RowType rowType = row.getType();

        switch (rowType) {
            case POSITION:
                return 4;
            case SECTION:
                return 9;
            case SUBSECTION:
                return 10;
            case PIE:
                return 11;
            case WIZARD:
                return 12;
            case LEG:
                return 13;
            case CASH:
                return 14;
            case CASH_HEADER_ROW:
                return 15;
            default:
                return super.getRowViewType(row);
        }
    }

    /**
     * Pie and wizard rows (11 and 12) get no column layout, so their holders are built without
     * columns.
     */
    @Override
    protected ColumnLayout<PartitionedPortfolioRow> getColumnLayoutFor(int rowViewType) {
        switch (rowViewType) {
            case 14:
                return BaseLayoutManager.cashRowLayout(true);

            case 11:
            case 12:
                return null;

            default:
                return super.getColumnLayoutFor(rowViewType);

        }
    }

    /**
     * Only section and subsection rows (9 and 10) get a collapsible holder; the other partition
     * types use plain row holders with their own layouts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {

            case 9:
                return createPartitionViewHolder(parent, viewType, R.layout.partitioned_portfolio_section_row);

            case 10:
                return createPartitionViewHolder(parent, viewType, R.layout.partitioned_portfolio_subsection_row);

            case 11:
                return createRowViewHolder(parent, viewType, R.layout.partitioned_portfolio_pie_row);

            case 12:
                return createRowViewHolder(parent, viewType, R.layout.partitioned_portfolio_wizard_row);

            case 13:
                return createRowViewHolder(parent, viewType, R.layout.expander_leg_row);

            case 14:
                return createRowViewHolder(parent, viewType, R.layout.partitioned_portfolio_cash_row);

            case 15:
                return createRowViewHolder(parent, viewType, R.layout.partitioned_portfolio_cash_header_row);

            default:
                return super.onCreateViewHolder(parent, viewType);
        }

    }

    /**
     * Pairs a HeaderViewHolder sized to the screen width with the fixed row holder built from the
     * row's single cell, so CollapsibleRowViewHolder can bind both.
     */
    private RecyclerView.ViewHolder createPartitionViewHolder(ViewGroup parent, int viewType, int layoutId) {
        ColumnLayout<PartitionedPortfolioRow> layout = getColumnLayoutFor(viewType);
        View view = m_inflater.inflate(layoutId, parent, false);
        List<CellViewHolder> cells = createCellsFor(true, view, layout, viewType);

        HeaderViewHolder headerHolder = new HeaderViewHolder(view, layout, UiUtils.getScreenWidth(parent.getContext()));
        FixedRowHolder rowHolder = createFixedRowHolder(view, cells);
        return new CollapsibleRowViewHolder(view, rowHolder, headerHolder);
    }

    /**
     * Section and subsection rows use one cell holder spanning the whole row instead of the base
     * class's per-column cells.
     */
    @Override
    protected List<CellViewHolder> createCellsFor(boolean grouping, View view, ColumnLayout<PartitionedPortfolioRow> layout, int viewType) {
        switch (viewType) {
            case 9:
                atws.activity.partitions.SectionViewHolder sectionHolder = new atws.activity.partitions.SectionViewHolder(view);
                return attachCells(view, viewType, sectionHolder);

            case 10:
                atws.activity.partitions.SubsectionViewHolder subsectionHolder = new atws.activity.partitions.SubsectionViewHolder(view);
                return attachCells(view, viewType, subsectionHolder);

            default:
                return super.createCellsFor(grouping, view, layout, viewType);
        }
    }

    /**
     * Binds the cell to the row view and wraps it in a one-element list, the shape createCellsFor
     * must return.
     */
    private List<CellViewHolder> attachCells(View parent, int viewType, CellViewHolder cell) {
        bindCell(parent, viewType, cell);
        List<CellViewHolder> result = new ArrayList<>();
        result.add(cell);
        return result;
    }


    @Override
    public void bind() {
        super.bind();
        getPortfolioModel().onAdapterBind();
    }

    /**
     * Handles a tap on the row at index. The tap is ignored while a RowsAnimation runs on the
     * recycler view, while the model is animating, or when the row is disabled. Otherwise a toggle
     * animation is registered with the model (last argument true, unlike animateExpand2). Position
     * rows are also passed to the activity. The animation is started, or, when it has no rows to
     * move, its finish callbacks run at once so highlighting is still refreshed.
     */
    public void getRowLayoutRes(final int index) {
        if (hasRunningAnimation(recyclerview)) {
            AppLog.debug(" click on row index=" + index + " ignoring since haveRunningAnimation");
            return;
        }

        if (getPortfolioModel().isAnimating()) {
            AppLog.debug(" click on row index=" + index + " ignoring since animating");
            return;
        }

        final PartitionedPortfolioRow row = getRow(index);

        AppLog.info(" click on row(index=" + index + "): " + row);

        if (BaseItem.isDisabled(row)) {
            return;
        }

        // The state id becomes the animation id, which animateExpand2 compares to tell whether a
        // running animation belongs to the same row.
        String rowId = row.ensureState();
        RowsAnimation animation = new RowsAnimation(rowId, recyclerview);

        getPortfolioModel().setRowAnimation(index, row, animation, true);

        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                refreshSectionIndexes();
            }
        });

        OrderNode orderEntry = row.getPosition();
        if (orderEntry != null) {
            getPortfolioActivity().onPositionItemClick(index, row, orderEntry);
            // Tapping a position that has children marks the cash-row intro as expanded.
            if (row.hasChildren()) {
                CashRowIntro.markCashRowExpanded();
            }
        }

        if (animation.hasRows()) {
            recyclerview.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    @Override
    public void resortAndNotify() {
        getPortfolioModel().rebuild();
    }

    /**
     * True only while the recycler view carries a RowsAnimation that has not ended; other
     * Animation types do not count.
     */
    private static boolean hasRunningAnimation(View recyclerview) {
        RowsAnimation rowsAnimation = getRowAnimation(recyclerview);
        return rowsAnimation != null && !rowsAnimation.hasEnded();
    }

    private static RowsAnimation getRowAnimation(View recyclerview) {
        Animation animation = recyclerview.getAnimation();

        return (animation instanceof RowsAnimation) ? (RowsAnimation) animation : null;
    }

    /**
     * Expands or collapses the row at index and runs callback when the animation finishes. An
     * out-of-range index is logged and dropped, and callback never runs. A still-running
     * RowsAnimation is cancelled whether it belongs to this row or another, and the whole call is
     * retried with the same arguments through model.runAfterAnimation.
     */
    protected void animateExpand2(final boolean expand, final int index, Runnable callback) {
        AppLog.logWithFlag("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);

        int rowsCount = getItemCount();

        if (index < 0 || index >= rowsCount) {
            AppLog.logAlert("animateExpand(index=" + index + ") invalid index. rowsCount=" + rowsCount);
            return;
        }

        PartitionedPortfolioRow row = getRow(index);

        // Debug logging in this method is gated on Control.isAuthenticating.
        boolean loggable = Control.isAuthenticating();

        if (loggable) {
            AppLog.debug(" got row: " + row);
        }

        String rowId = row.ensureState();
        final PartitionedPortfolioModel model = getPortfolioModel();

        RowsAnimation animation = getRowAnimation(recyclerview);

        if (animation != null && !animation.hasEnded()) {
            String animationRowId = animation.getId();
            if (AppLog.equalsIgnoreEmpty(animationRowId, rowId)) {
                if (loggable) {
                    AppLog.debug(" animation already running for this row. canceling");
                }
            } else {
                AppLog.logAlert("animation is running for another row. animationRowId=" + animationRowId + ", requested=" + rowId);
            }
            animation.cancel();
            final Runnable callback2 = callback;
            // retry once the cancelled animation has finished
            model.runAfterAnimation(new Runnable() {
                public void run() {
                    AppLog.debug("restarting animateExpand(index=" + index + ")");
                    animateExpand2(expand, index, callback2);
                }
            });
            return;
        }

        if (loggable) {
            AppLog.debug(" no animation already running - fine");
        }

        // The model is marked as expanding this index before the new animation is registered with
        // it (last argument false, unlike the tap handler).
        model.markExpanding(index);
        animation = new RowsAnimation(rowId, recyclerview);
        model.setRowAnimation(index, row, animation, false);

        animation.addFinishCallback(callback);

        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                refreshSectionIndexes();
            }
        });

        // With no rows to animate, the finish callbacks run immediately, so neither the caller's
        // callback nor the highlight refresh is skipped.
        if (animation.hasRows()) {
            recyclerview.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    /**
     * Collapses the section or subsection whose id matches containerTopRow; PartitionedRowType's
     * hide button calls it. It does nothing while a RowsAnimation is running or when no header row
     * matches. The animation is registered through startRowAnimation rather than setRowAnimation.
     */
    void animateCollapse(PartitionedPortfolioRow.ContainerTopRowData containerTopRow) {
        RowsAnimation animation = getRowAnimation(recyclerview);
        if (animation != null && !animation.hasEnded()) {
            return;
        }

        int index = indexOfSection(containerTopRow);
        if (index == -1) {
            return;
        }

        PartitionedPortfolioRow row = getRow(index);

        String rowId = row.ensureState();
        animation = new RowsAnimation(rowId, recyclerview);
        getPortfolioModel().startRowAnimation(index, row, animation);

        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                refreshSectionIndexes();
            }
        });

        if (animation.hasRows()) {
            recyclerview.startAnimation(animation);
        }
    }

    /**
     * descending is true only when lastSortAscending is Boolean.FALSE; null and TRUE both sort
     * ascending. Symbol columns map to SORT_STANDARD, unrealized P&L columns to POSITION_SORT, and
     * web app columns to the mode named by their display text. Any other column, or a web app
     * column with empty text, returns false.
     */
    @Override
    public boolean onSortChanged(TableColumn<PartitionedPortfolioRow> column, Boolean lastSortAscending,
                                boolean animate) {
        boolean descending = lastSortAscending != null && !lastSortAscending;

        if (column instanceof PortfolioSymbolColumn) {
            return getPortfolioModel().onSortingChanged(PortfolioSorting.SORT_STANDARD, descending, animate);
        }

        if (column instanceof UnrealizedPnlColumn) {
            return getPortfolioModel().onSortingChanged(PortfolioSorting.POSITION_SORT, descending, animate);
        }

        if (column instanceof WebAppColumn) {
            WebAppColumn webAppColumn = (WebAppColumn) column;
            String sortKey = getDisplayText(webAppColumn);

            if (AppLog.isNotEmpty((CharSequence) sortKey)) {
                // When the column reports slow sorting and the sort was performed, the controller
                // resubscribes the model afterwards.
                boolean sortUrlUpdated = hasSlowSorting(webAppColumn);
                PortfolioSorting newMode = PortfolioSorting.fromId(sortKey);

                boolean sortPerformed = getPortfolioModel().onSortingChanged(newMode, descending, animate);

                if (sortPerformed && sortUrlUpdated) {
                    getController().subscribeModel();
                }

                return sortPerformed;
            }
        }

        AppLog.debug("Portfolio doesn't support sorting by column with id=" + column.getAltKey() + " & Column Name=" + column.getDisplayText());
        return false;
    }

    void applySection(PartitionedPortfolioRow.SectionData sectionData) {
        getPortfolioModel().onSectionDataChanged(sectionData);
    }

    /**
     * Linear scan for the first section or subsection row whose id equals containerTopRow's id
     * under AppLog.equalsIgnoreEmpty; other row types are skipped, and -1 means no match.
     */
    private int indexOfSection(PartitionedPortfolioRow.ContainerTopRowData containerTopRow) {
        String sectionName = containerTopRow.getId();

        int rowsCount = getItemCount();

        for (int i = 0; i < rowsCount; i++) {
            PartitionedPortfolioRow row = getRow(i);

            RowType type = row.getType();
            if (type == RowType.SUBSECTION) {
                if (AppLog.equalsIgnoreEmpty(sectionName, row.getSubsection().getId())) {
                    return i;
                }
            } else if (type == RowType.SECTION) {
                if (AppLog.equalsIgnoreEmpty(sectionName, row.getSection().getId())) {
                    return i;
                }
            }

        }


        return -1;
    }

    /**
     * Example: rows [SECTION, SUBSECTION, POSITION, SECTION, CASH] give [0, 1, 3]. Section 0 is
     * skipped because a header follows it. Subsection 1 is followed by a position, so it adds its
     * enclosing section 0 and then itself. Section 3 adds itself, and a trailing header is never
     * added. Rows [SECTION, POSITION, SUBSECTION, POSITION] give [0, 0, 2], so an index can
     * repeat.
     */
    public void refreshSectionIndexes() {
        ArrayList<Integer> rowsForHighlighting = new ArrayList<>();

        // a section or subsection header is highlighted when content rows follow it;
        // a subsection also highlights its enclosing section
        List<PartitionedPortfolioRow> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionedPortfolioRow row = rows.get(i);
            if (!(row.getType() == RowType.SUBSECTION || row.getType() == RowType.SECTION) || i == rows.size() - 1) {
                continue;
            }

            PartitionedPortfolioRow nextRow = rows.get(i + 1);
            if (nextRow.getType() == RowType.SECTION || nextRow.getType() == RowType.SUBSECTION) {
                continue;
            }

            if (row.getType() == RowType.SUBSECTION) {
                for (int j = i; j >= 0; j--) {
                    if (rows.get(j).getType() == RowType.SECTION) {
                        rowsForHighlighting.add(j);
                        break;
                    }
                }
            }

            rowsForHighlighting.add(i);
        }

        // Ids are replaced and sticky rows updated only when the new list differs element by
        // element, so refreshes that leave the highlighting unchanged touch neither the model nor
        // the layout manager.
        List<Integer> oldRows = getPortfolioModel().getSelectedIds();
        boolean isSameRowList = oldRows != null && rowsForHighlighting.size() == oldRows.size();
        if (isSameRowList) {
            for (int i = 0; i < oldRows.size(); i++) {
                if (!Objects.equals(oldRows.get(i), rowsForHighlighting.get(i))) {
                    isSameRowList = false;
                    break;
                }
            }
        }

        if (!isSameRowList) {
            getPortfolioModel().setSelectedIds(rowsForHighlighting);
            RecyclerView.LayoutManager layoutManager = this.recyclerview.getLayoutManager();
            if ((layoutManager instanceof FixedColumnTableLayoutManager)) {
                ((FixedColumnTableLayoutManager) layoutManager).updateStickyRows();
            }
        }

    }


    /**
     * The sync runs later on the posted task and is skipped if the adapter is no longer bound by
     * then.
     */
    void postViewportSync(final boolean visible) {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (isBound()) {
                    getPortfolioActivity().viewportSynch(visible);
                }
            }
        });
    }


    @Override
    public boolean setSynced(boolean paused, boolean fireDataChangedEvent) {
        if (Control.isAuthenticating()) {
            LOG.logWarn("setFireDataChangedEventPaused(" + paused + " allowNotify:" + fireDataChangedEvent + ")");
        }

        if (paused && hasRunningAnimation(recyclerview)) {
            if (Control.isAuthenticating()) {
                LOG.logWarn(" pause FireDataChangedEvent cancelled - haveRunningAnimation");
            }

            return false;
        }

        return super.setSynced(paused, fireDataChangedEvent);
    }


    @Override
    protected RowExpandController<PartitionedPortfolioRow, ContractSpec, ConnectionInfo> createExpandLogic() {
        return new PartitionedTableCallbacks();
    }

    /**
     * Expand logic that builds holders for expanded content and records the expanded key on the
     * model after each expandAt.
     */
    private class PartitionedTableCallbacks extends RowExpandController<PartitionedPortfolioRow, ContractSpec, ConnectionInfo> {
        @Override
        protected CellViewHolder createCellForRow(View childView, PartitionedPortfolioRow row) {
            RowType type = row.getType();
            if (type == RowType.POSITION) {
                return new ScannerRowHolder(childView);
            }
            return null;
        }

        @Override
        protected CellViewHolder createCell(View itemView, int viewType) {
            if (viewType == 4) {
                final View legsLabel = ((ViewGroup) itemView.getParent()).findViewById(R.id.legs_label);
                return new ScannerRowHolder(itemView) {
                    @Override
                    public void setRow(Row<ChartCellData, ConnectionInfo> row) {
                        super.setRow(row);
                        ChartCellData value = row.getModel();
                        boolean contractSpecExpandable = value != null && value.getRow().getContract().hasLegs();
                        UiUtils.setVisibleOrGone(legsLabel, contractSpecExpandable);
                    }
                };
            } else if (viewType == 14) {
                return new CurrencyConversionViewHolder(itemView);
            }
            return null;
        }

        @Override
        protected KeyedParamHolder<ContractSpec, ConnectionInfo> getSubscription() {
            return getPortfolioController().getKeyedHolder();
        }

        @Override
        public void onReset() {
            PartitionedPortfolioAdapter.this.notifyRowsChanged();
        }

        @Override
        public void onRowExpanded(PartitionedPortfolioRow row) {
            PartitionedPortfolioAdapter.this.notifyRowChanged(row);
        }

        /**
         * The expanded key is copied to the model after every expand, whatever the result.
         */
        @Override
        public boolean expandAt(int position, List<PartitionedPortfolioRow> rows) {
            boolean result = super.expandAt(position, rows);
            getPortfolioModel().setExpandedKey(getExpandedKey());
            return result;
        }
    }


    /**
     * Hiding only updates the model; unhiding also rebuilds it through resortAndNotify.
     */
    void setRowsHidden(boolean rowsHidden) {
        getPortfolioModel().setPositionsHidden(rowsHidden);
        if (!rowsHidden) {
            resortAndNotify();
        }
    }


    @Override
    public boolean hasHeaderRow() {
        return false;
    }


    /**
     * Row holder for section and subsection rows that binds the header animator too, but only for
     * collapsible rows.
     */
    private class CollapsibleRowViewHolder extends RowHolder {
        private final HeaderViewHolder animator;

        CollapsibleRowViewHolder(View itemView, FixedRowHolder main, HeaderViewHolder animator) {
            super(itemView, main, null);
            this.animator = animator;
        }

        @Override
        public void bind(PartitionedPortfolioRow item, int rowPosition) {
            super.bind(item, rowPosition);
            if (isCollapsible(item)) {
                this.animator.bind();
            }
        }

        /**
         * A section is collapsible only with a non-empty heading and its collapsible flag set. A
         * subsection needs only its flag, and no other row type is ever collapsible.
         */
        private boolean isCollapsible(PartitionedPortfolioRow row) {
            boolean isCollapsible = false;
            RowType rowType = row.getType();
            if (RowType.SECTION == rowType) {
                PartitionedPortfolioRow.SectionData section = row.getSection();
                isCollapsible = AppLog.isNotEmpty(section.getHeading()) && section.isCollapsible();
            } else if (RowType.SUBSECTION == rowType) {
                isCollapsible = row.getSubsection().isCollapsible();
            }

            return isCollapsible;
        }
    }
}
