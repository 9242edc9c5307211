/*
 * Adapts a list of rows to an Android list widget. Each row view is inflated once, given one cell
 * holder per column plus an optional expander cell, and keeps that holder list in its tag, so
 * recycled views are rebound rather than rebuilt. getView toggles the content, fake-row and
 * expander views by the row's selection and highlight state, then binds every cell. Expanding,
 * collapsing and sorting go to the RowExpandController from createExpander, which is handed the
 * rows list on each call, and change notices reach the widget through runOnUiThread. applyWidths
 * sizes the header views found in the host from the screen width and the column weights.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import ar.valsarex.Callback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter that binds table rows to the cell holders created by its columns.
 */
public abstract class TableAdapter<RowType extends Row> extends BaseAdapter {

    private final TableHost activityHolder;
    private final LayoutInflater inflater;
    /**
     * getRows hands out this same list, so a caller that changes it must call notifyChanged for
     * the widget to follow.
     */
    private ArrayList<RowType> rows;
    private final int rowLayoutId;
    private final RowExpandController<RowType, ?, ?> expander;

    /**
     * The runnables are held in fields so that each notify call posts the same object instead of
     * allocating a new one.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetInvalidated();
        }
    };

    private ArrayList<TableColumn> columns;

    public TableAdapter(TableHost activityHolder, int rowLayoutId, int initialRowsCount, TableColumn... columns) {
        this.activityHolder = activityHolder;
        // A non-positive count falls back to a capacity of 12; it sets capacity only, and the list
        // starts empty.
        this.rows = new ArrayList<>(initialRowsCount > 0 ? initialRowsCount : 12);
        this.rowLayoutId = rowLayoutId;
        final Activity activity = activityHolder.activity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createExpander can be overridden and runs inside this constructor, so an override runs
        // before the subclass's own field initializers.
        expander = createExpander();
        setColumns(columns);
    }

    public TableAdapter(Activity activity, int rowLayoutId, int initialRowsCount, TableColumn... columns) {
        this(new TableHost.ActivityTableHost(activity), rowLayoutId, initialRowsCount, columns);
    }

    public Activity getActivity() {
        return activityHolder.activity();
    }

    protected void setColumns(TableColumn... newColumns) {
        // The array is copied into a new list. Views that were already inflated keep the holders
        // made from the old columns, because getView only creates cells for new views.
        this.columns = new ArrayList<>(newColumns.length);
        Collections.addAll(columns, newColumns);
    }
    
    public ArrayList<RowType> getRows() {
        return rows;
    }
    
    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    public RowType getRow (int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever rows are inserted, removed or reordered.
        return position;
    }

    @Override
    public void notifyDataSetInvalidated() {
        UiUtils.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    protected ArrayList<CellViewHolder> createCells(View view, RowType builder) {
        // The cells are built for the row that first fills the view, and recycled views reuse them
        // for other rows.
        ArrayList<CellViewHolder> result = new ArrayList<>(columns.size());
        for (TableColumn c : columns) {
            result.add(c.createHolder(view));
        }
        // An expander cell is appended after the column cells only when the controller returns one
        // for this row.
        if (expander != null) {
            final CellViewHolder expanderCell = expander.createCellForRow(view, builder);
            if (expanderCell != null) {
                result.add(expanderCell);
            }
        }
        return result;
    }

    protected void bindCells(RowType row, ArrayList<CellViewHolder> cells) {
        for (CellViewHolder c : cells) {
            c.bind(row);
        }
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ArrayList<CellViewHolder> cells;

        final Row row = rows.get(position);
        // A null view means there is none to recycle. A new one is inflated without attaching it
        // to the parent, and its holders go into the tag that the else branch reads back.
        if (null == view) {
            view = inflater.inflate(rowLayoutId, parent, false);
            cells = createCells(view, (RowType) row);
            view.setTag(cells);
        } else {
            cells = (ArrayList<CellViewHolder>) view.getTag();
        }

        boolean selected = row.isSelected();

        // The content view shows for unselected rows and the fake row for selected ones; either
        // view may be missing from the layout.
        View rowContent = view.findViewById(ViewIds.CONTENT);
        if (rowContent != null) {
            UiUtils.setVisibleOrInvisible(rowContent, !selected);
        }

        View rowFake = view.findViewById(ViewIds.FAKE_ROW);
        if ( null != rowFake) {
            UiUtils.setVisibleOrInvisible(rowFake, selected);
        }

        // The expander view shows only for highlighted rows, and only when
        // RowExpandController.isValid accepts the controller.
        if (RowExpandController.isValid(expander)) {
            View expanderView = view.findViewById(ViewIds.EXPANDER);
            if (expanderView != null) {
                UiUtils.setVisibleOrGone(expanderView, row.isHighlighted());
            }
        }

        bindCells(rows.get(position), cells);

        return view;
    }

    public void notifyChanged() {
        final Activity activity = getActivity();
        // runOnUiThread runs the notice at once on the UI thread and posts it from any other
        // thread, so this method may be called from background work.
        activity.runOnUiThread(notifyRunnable);
    }

    protected void notifyInvalidated() {
        UiUtils.checkUiThread();

        final Activity activity = getActivity();
        activity.runOnUiThread(invalidateRunnable);
    }

    public void updateWidths() {
        applyWidths(UiUtils.getScreenWidth(activityHolder.activity()));
    }

    public void applyWidths(int realScreenWidth) {
        // A non-positive width leaves all headers unchanged.
        if (realScreenWidth <= 0) {
            return;
        }

        int additionalColumnsCount = 0;
        ViewGroup.LayoutParams mainLayoutParams = null;

        for (TableColumn column : columns) {
            final int cellId = column.getColumnStyle();
            // Columns with a style of -1, and columns whose header view is not found, are skipped
            // and do not count toward a merged group.
            if (cellId == -1) {
                continue;
            }
            String text = column.getSelectedLabel();
            final TextView view = (TextView) activityHolder.findViewById(cellId);
            if (view != null) {
                view.setText(text);
            } else {
                AppLog.info("unable to find header for " + text);
                continue;
            }

            // A single-label column whose sort index is n takes the widths of the next n-1
            // single-label columns, and those get width 0. For example, on a 1000 px screen with
            // weights 40, 20, 10 and sort index 3, the first header gets 400+200+100 = 700 and the
            // other two get 0.
            if (!column.hasMultipleLabels()) {
                final ViewGroup.LayoutParams currentLayoutParams = view.getLayoutParams();
                int columnWidthPx = realScreenWidth * column.getWidthWeight() / 100;
                if (mainLayoutParams == null || additionalColumnsCount <= 0) {
                    currentLayoutParams.width = columnWidthPx;
                    mainLayoutParams = currentLayoutParams;
                    if (column instanceof TableColumn.SortIndexProvider) {
                        additionalColumnsCount = ((TableColumn.SortIndexProvider) column).getSortIndex() - 1 ;
                    }
                } else {
                    // set 0 width to keep the column width in single place (at parent)
                    currentLayoutParams.width = 0;
                    mainLayoutParams.width += columnWidthPx;
                    additionalColumnsCount--;
                    if (additionalColumnsCount < 1) {
                        mainLayoutParams = null;
                    }
                }
                view.setGravity(column.getGravity());
            } else if (column.isEnabled()) {
                // Multi-label columns get only a minimum width, and only when enabled; they
                // neither join nor end a merged group.
                view.setMinimumWidth(realScreenWidth * column.getWidthWeight() / 100);
            }
        }
    }

    protected RowExpandController<RowType, ?, ?> createExpander() {
        // The default is the shared NULL_CONTROLLER; a subclass overrides this to provide row
        // expansion.
        return RowExpandController.NULL_CONTROLLER;
    }

    public void regroup() {
        this.expander.collapseExpanded(rows);
    }

    public void setExpandLevel(int newLevel) {
        this.expander.expandAt(newLevel, rows);
    }

    public void applySort(Callback onComplete) {
        // Unlike updateRow, this does not notify the widget; onComplete goes to the controller
        // together with the rows and host.
        this.expander.applyExpanderData(onComplete, rows, activityHolder);
    }

    public RowType getExpandedRow() {
        return this.expander.getExpandedRow(rows);
    }

    /** Sizes the header columns to the screen once the table is set up. */
    protected void initTable() {
        updateWidths();
    }

    /** Expands the row at the position, collapsing the expanded one. */
    public void expandRow(int position) {
        // The position goes to the same expandAt that setExpandLevel uses for a level; the widget
        // is then redrawn.
        this.expander.expandAt(position, rows);
        notifyChanged();
    }

    public void highlightRow(int position) {
        // Highlighting a row works the same way as expanding it.
        expandRow(position);
    }

    /** Hands the expanded row's data to it and redraws the rows. */
    public void updateRow(Callback expanderData) {
        this.expander.applyExpanderData(expanderData, rows, activityHolder);
        notifyChanged();
    }

    /** Collapses the expanded row. */
    public void onRefresh() {
        regroup();
    }

    public void updateRows() {
        notifyChanged();
    }

    public void reloadRows() {
        notifyChanged();
    }
}
