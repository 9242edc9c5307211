/*
 * Drives a RecyclerView table whose rows split into a fixed left part and a horizontally
 * scrollable right part, with an optional header row, a separate layout for selected rows, and
 * optional summary spacer rows at the end. Cells are inflated per column from the ColumnLayout.
 * Each cell's width is its column's percentage weight of the viewport width minus an inset, and
 * scrollable cells and headers are offset by the fixed columns' width. Data changes go through
 * notifyRowsChanged, which refreshes at once or, when a pace is set, at most once per pace window
 * using Handler message 1. Every positional lookup goes through a separate sorted list, which may
 * be computed on a dispatcher thread. Sort choices can be saved per layout key in static maps, and
 * expansion is delegated to a RowExpandController.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.table.Row;
import atws.shared.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.PerfStatsLogger;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.UiUtils;
import com.connection.util.Counter;
import app.control.Control;
import app.core.AppLog;
import app.core.EventDispatcher;
import ar.valsarex.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base RowAdapter.
 * Expects TableColumns which are fixed or sortable and/or scrollable.
 */
public abstract class BaseFixedColumnTableRowAdapter<RowType extends Row> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TableListener<RowType> {
    // performance logging
    public static int inflateCounter;
    static int pendingCount;

    /**
     * Container id used by createCellsFor; the other cell builders pass R.id.cell_container or
     * getCellContainerId() themselves.
     */
    private static final int cellContainerId = R.id.cell_container;
    // shared data across adapters
    private static int viewIdBase = 1862861109;
    /**
     * Together with sortAscendingByLayout, these maps are static and shared by every adapter
     * instance. They are keyed by layoutKey, so two adapters with the same layout type and tag
     * read and overwrite the same saved sort.
     */
    private static Map<String, String> sortColumnByLayout = new HashMap<>();
    static long paceDelay = 400;
    /**
     * notifyRowChanged compares m_paceMs with this value exactly; only at this pace are single-row
     * updates folded into one paced full refresh.
     */
    static long maxPace = 5000;
    private static Map<String, Boolean> sortAscendingByLayout = new HashMap<>();
    // performance measurements
    public static Counter updateCounter = new Counter();
    public static Counter notifyCounter = new Counter();

    /**
     * Unsorted backing list that subclasses fill through getRows() before calling
     * notifyRowsChanged; onRowClicked checks click positions against its size.
     */
    private final List<RowType> rows;
    protected final LayoutInflater m_inflater;
    private final TableHost m_host;
    private final int m_cellLayoutRes;
    private final int m_footerLayoutRes;
    private final int m_headerLayoutRes;
    private ColumnLayout<RowType> m_columnLayout;
    protected final RowExpandController<RowType, ?, ?> m_expandLogic;
    protected final SortingModel<RowType> m_sortModel;
    /**
     * Stays null until a sort is computed or applied, and is reset to null by clearSort.
     * getSortedRows then falls back to the unsorted rows.
     */
    private List<RowType> m_sortedRows;
    private OnRowClickListener m_rowClickListener;
    // set when a row consumed a click; read and reset by consumeClick()
    protected boolean m_clickConsumed;
    // flag indicating if there was change which should trigger re-layout
    private boolean m_dirty;
    // synchronization
    private volatile boolean m_paceScheduled;
    // private data which should always be accessed from UI thread
    private Runnable m_updateRunnable = new Runnable() {
        @Override
        public void run() {
            // onPrepareUpdate runs first so a subclass can adjust its data before
            // notifyDataSetChanged makes RecyclerView rebind every visible item.
            onPrepareUpdate();
            notifyDataSetChanged();
            if (Control.isAuthenticating())
                logDebug("Update", false);
        }
    };
    /**
     * Pace interval (in milliseconds) with which we update the table.
     */
    private long m_paceMs = 0;
    /**
     * Starts at -1 so the first notifyRowsChanged always sees a changed row count and refreshes
     * without pacing.
     */
    private int m_lastNumRows = -1;

    /**
     * Built with the Looper of the thread that constructs the adapter. A pending message 1 marks
     * an open pace window, and handling it closes that window.
     */
    private final Handler m_paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The flag is cleared before the update runs, so a change flagged while the update is
            // running is kept for the next window instead of being erased.
            boolean scheduled = m_paceScheduled;
            m_paceScheduled = false;
            if (scheduled) {
                // No new message is sent here, so the window ends; the next change either opens a
                // fresh window or refreshes at once.
                m_updateRunnable.run();
                if (Control.isAuthenticating())
                    logDebug("Table paced update executed", true);
            }
            return true;
        }
    });
    // logging variables for inflate
    private long m_lastLogTimeMs = System.currentTimeMillis();
    /**
     * inflatedCellCount and m_lastLogTimeMs are only advanced by buildCells while debug logging
     * applies, giving one inflation-rate line per second.
     */
    private int inflatedCellCount = 0;
    // total inset subtracted from the viewport width when computing column widths
    private int m_columnInset = computeColumnInset();

    public BaseFixedColumnTableRowAdapter(TableHost host, int cellLayoutRes, int footerLayoutRes, int headerLayoutRes, ColumnLayout<RowType> columnLayout) {
        // Ids come from getItemId, which returns the adapter position, so an item's id is its
        // position rather than its row identity.
        setHasStableIds(true);

        m_dirty = true; //schedule first update
        rows = new ArrayList<RowType>(12);

        m_host = host;
        m_cellLayoutRes = cellLayoutRes;
        m_footerLayoutRes = footerLayoutRes;
        m_headerLayoutRes = headerLayoutRes;
        m_columnLayout = columnLayout;

        // The host's activity must be available at construction, because the inflater and the sort
        // model are both obtained from it here.
        Activity act = m_host.activity();
        m_inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createExpandLogic and createSortModel are overridable and run inside this constructor,
        // before any subclass constructor body, so overrides cannot rely on subclass fields having
        // been set.
        m_expandLogic = createExpandLogic();
        if (m_expandLogic == null) {
            AppLog.debug("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        this.m_sortModel = createSortModel(act);
    }

    public List<RowType> getRows() {
        return rows;
    }

    // some getters

    public Activity getActivity() {
        return m_host.activity();
    }

    public ColumnLayout<RowType> getColumnLayout() {
        return m_columnLayout;
    }

    /**
     * Indexes the unsorted list; adapter positions map to getSortedRow and getSortedRows instead.
     */
    public RowType getRow(int position) {
        return getRows().get(position);
    }

    // computing position based on sorted rows

    public RowType getSortedRow(int position) {
        List<RowType> rows = getSortedRows();

        int size = rows.size();
        // An out-of-range position is logged with both lists and the sort model, and null is
        // returned instead of throwing.
        if (position < size) {
            return rows.get(position);
        } else {
            AppLog.logAlert("sorted rows index mismatch: position=" + position + " size=" + size);
            AppLog.logAlert("sorted rows =" + m_sortedRows);
            AppLog.logAlert("rows =" + this.rows);
            AppLog.logAlert("sortModel =" + this.m_sortModel);
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 data rows with a header and summaries enabled, with both top and bottom
        // summary, give 10 + 1 + 1 + 1 + 1 = 14 items. With no data rows the same table gives 1,
        // the header only.
        int rowCount = getRows().size();
        int itemCount = rowCount;

        if (hasHeaderRow()) {
            itemCount++;
        }

        if (hasSummaryRows()) {
            // summary rows are only added when there are data rows
            if (rowCount > 0) {
                itemCount += hasTopSummary() ? 1 : 0;
                itemCount += 1;
                itemCount += hasBottomSummary() ? 1 : 0;
            }
        }

        return itemCount;
    }

    protected List<TableColumn<RowType>> getColumns() {
        return m_columnLayout.getOrderedColumns();
    }

    @SuppressWarnings("UnusedDeclaration")
    public RowType getExpandedRow() {
        // Returns null when the expand logic is missing or is the null controller; the lookup runs
        // over the sorted rows.
        return RowExpandController.isValid(m_expandLogic) ? m_expandLogic.getExpandedRow(getSortedRows()) : null;
    }

    protected RowExpandController<RowType, ?, ?> getExpandLogic() {
        return m_expandLogic;
    }

    /**
     * The viewType is ignored, so view types 3 and 4 both inflate the same cell layout.
     */
    private int getRowLayoutRes(int viewType) {
        return m_cellLayoutRes;
    }

    protected int getCellContainerId() {
        return R.id.cell_container;
    }

    private int getFooterLayoutRes() {
        return m_footerLayoutRes;
    }

    private int getHeaderLayoutRes() {
        return m_headerLayoutRes;
    }

    // **************************************************************
    // ************************CUSTOMIZATION*************************
    // **************************************************************

    protected boolean hasBottomSummary() {
        // A bottom summary appears only in privacy mode when position values are not shown in base
        // currency; it also needs hasSummaryRows and at least one data row.
        return (Control.getInstance().stopAuth().isPrivacyMode() && !ApplicationSettings.instance.isShowPositionValueInBaseCurrency());
    }

    /**
     * Subclass should override if they use different column layout for this view type.
     */
    protected ColumnLayout<RowType> getColumnLayoutFor(int viewType) {
        return m_columnLayout;
    }

    /**
     * The width (pixels) of the fixed columns of the layout, its head columns: the sum of their width weights (percent)
     * of the viewport.
     */
    public int getColumnLayoutFor(ColumnLayout<RowType> layout) {
        // Columns with weight Integer.MAX_VALUE add nothing. Example: viewport 1080 and head
        // weights 30 and 20 give 1080 * 50 / 100 = 540 pixels.
        int percent = 0;
        List<TableColumn<RowType>> headColumns = layout != null ? layout.getHeadColumns() : null;
        if (headColumns != null) {
            for (TableColumn<RowType> column : headColumns) {
                if (column != null && column.getWidthWeight() != Integer.MAX_VALUE) {
                    percent += column.getWidthWeight();
                }
            }
        }
        return getViewportWidth() * percent / 100;
    }

    /** The positions of the highlighted rows, which stay on screen as the table scrolls. */
    public List<Integer> getHighlightedIndices() {
        // Indices are positions in sorted order, not in the backing list, and the header row is
        // not counted.
        List<RowType> rows = getSortedRows();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isHighlighted()) {
                indices.add(i);
            }
        }
        return indices;
    }

    protected SortingModel<RowType> createSortModel(Context context) {
        return new SortingModel<RowType>(context, this);
    }

    protected RowExpandController<RowType, ?, ?> createExpandLogic() {
        return RowExpandController.NULL_CONTROLLER;
    }

    @Override
    public boolean isRowSelected(RowType row) {
        return row.isSelected();
    }

    /**
     * Viewport width in pixels.
     * For example used while calculating fixed column width
     */
    protected int getViewportWidth() {
        // The shorter screen side keeps column widths the same in portrait and landscape.
        return UiUtils.getShorterScreenSide(m_host.activity());
    }

    protected int getViewportHeight() {
        return UiUtils.getScreenWidth(m_host.activity());
    }

    /**
     * Inset reserved for scroll bar(s), when applicable.
     * returns in pixels computed from dimens
     */
    protected int getScrollInset() {
        return AppResources.getDimensionPixels(R.dimen.standart_scroll_inset);
    }

    /**
     * Return total inset used within cell to be subtracted from
     * width when computing column with values.
     * In pixels.
     */
    protected int computeColumnInset() {
        // Called from a field initializer during construction, so an override of getExtraInset or
        // getScrollInset runs before subclass fields are initialized, and the result is never
        // recomputed.
        return getExtraInset() + getScrollInset();
    }

    void setRowClickListener(OnRowClickListener rowClickListener) {
        this.m_rowClickListener = rowClickListener;
    }

    public List<Integer> getVisibleRowIndices() {
        // Gathers the ids reported by every SecondFactorType column in display order, skipping
        // Integer.MAX_VALUE entries.
        List<Integer> out = new ArrayList<Integer>();
        for (TableColumn<RowType> col : getColumns()) {
            if (col instanceof SecondFactorType) {
                List<Integer> fields = ((SecondFactorType) col).getColumnIds();
                for (Integer i : fields) {
                    if (i != Integer.MAX_VALUE)
                        out.add(i);
                }
            }
        }
        return out;
    }

    // **************************************************************
    // ************************VIEW HOLDERS**************************
    // **************************************************************

    private RowHolder createRowHolder(View row, ColumnLayout<RowType> columnLayout, int viewType) {
        // The fixed cells receive the whole row as parent, so child-row views for expanded rows
        // can be added to the row itself, while their own cells go into the R.id.row_fixed part.
        View leftRow = row.findViewById(R.id.row_fixed);
        FixedRowHolder fixedRows = createFixedRowHolder(leftRow, createFixedCells(row, leftRow, columnLayout, viewType));

        View rightRow = row.findViewById(R.id.row_scrollable);
        List<CellViewHolder> scrollable = createScrollableCells(rightRow, columnLayout, viewType);
        ScrollableRowHolder scrollableRows = new ScrollableRowHolder(rightRow, scrollable);

        return this.new RowHolder(row, fixedRows, scrollableRows);
    }

    protected FixedRowHolder createFixedRowHolder(View row, List<CellViewHolder> cells) {
        return new FixedRowHolder(row, cells);
    }

    public void runOnUiThread(Runnable runnable) {
        m_host.runOnUiThread(runnable);
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 1 header, 2 selected row, 3 and 4 body rows from getRowViewType, 5 summary,
        // 7 top summary, 8 bottom summary.
        int typeHeader = 1;
        int typeBodySelected = 2;
        int typeSummary = 5;
        int typeTopSummary = 7;
        int typeBottomSummary = 8;
        if (position == 0 && hasHeaderRow()) {
            return typeHeader;
        }

        // Summary types are counted back from the end. Example with 14 items: position 13 is type
        // 5, 12 is type 7 when a top summary exists, and 11 is type 8 when a bottom summary
        // exists.
        if (hasSummaryRows()) {
            int itemCount = getItemCount();
            if (position == itemCount - 1) {
                return typeSummary;
            }
            if (position == itemCount - 2 && hasTopSummary()) {
                return typeTopSummary;
            }
            if (position == itemCount - 3 && hasBottomSummary()) {
                return typeBottomSummary;
            }
        }

        // shift by one since header
        position -= hasHeaderRow() ? 1 : 0;

        // The header offset has been removed, so this is a position in the sorted list. Its
        // selected state chooses between type 2 and the subclass type.
        RowType row = getSortedRows().get(position);

        if (isRowSelected(row)) {
            return typeBodySelected;
        } else {
            return getRowViewType(row);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3 and 4 get a split row holder, 1 the header, 2 the footer layout for selected
        // rows, and 5, 7 and 8 spacers. getRowViewType overrides must stay within these values.
        if (viewType == 3 || viewType == 4) {
            int layout = getRowLayoutRes(viewType);
            View row = inflateLayout(layout, parent);
            return createRowHolder(row, getColumnLayoutFor(viewType), viewType);
        } else if (viewType == 1) {
            View header = inflateLayout(getHeaderLayoutRes(), parent);
            // The screen width is passed on as the holders' viewType; the header holders build
            // their cells only when this value is positive.
            return new HeaderViewHolder(header, m_columnLayout, UiUtils.getScreenWidth((Context) m_host.activity()));
        } else if (viewType == 2) {
            View footer = inflateLayout(getFooterLayoutRes(), parent);

            return new ClickableRowHolder(footer);
        } else if (viewType == 5 || viewType == 8 || viewType == 7) {
            return createSpacerHolder(parent, viewType);
        } else {
            // Any view type not listed above fails fast at creation time.
            throw new RuntimeException("unsupported viewType=" + viewType);
        }
    }

    protected RecyclerView.ViewHolder createSpacerHolder(ViewGroup parent, int viewType) {
        // Spacers are plain empty views; subclasses give them content through onBindSpacer or by
        // overriding this method.
        return new RecyclerView.ViewHolder(new View(parent.getContext())){};
    }

    private View inflateLayout(int res, ViewGroup parent) {
        long startTime = System.currentTimeMillis();
        return m_inflater.inflate(res, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Body positions are shifted back by the header row before lookup. Summary rows never
        // reach that lookup because their view types are handled first.
        if (holder.getItemViewType() == 1) {
            ((HeaderViewHolder) holder).bind();
        } else if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8 || holder.getItemViewType() == 7) {
            onBindSpacer(holder);
        } else {
            // The cast below assumes the row's selected state still matches the type its holder
            // was created for, so a selection change must be followed by a notify before the next
            // bind.
            position -= hasHeaderRow() ? 1 : 0;
            RowType row = getSortedRows().get(position);
            if (isRowSelected(row)) {
                ((ClickableRowHolder) holder).bind(position);
            } else {
                ((RowHolder) holder).bind(row, position);
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // Returns the adapter position itself, as required by the stable-id setting made in the
        // constructor.
        return i;
    }

    // *******************************************************************************
    // ***********************HANDLING INVALIDATION AND DATA CHANGES******************
    // *******************************************************************************

    public void notifyRowsChanged() {
        // Paced by default; the overload with true always refreshes at once.
        notifyRowsChanged(false);
    }

    public void notifyRowsChanged(boolean noPace) {
        m_dirty = true;
        int rowCount = getRows().size();
        // Example: going from 10 to 11 rows refreshes immediately even inside a pace window,
        // because item counts must match the data before RecyclerView lays out again.
        if (rowCount != m_lastNumRows) {  // do immediate update on row count change
            if (Control.isAuthenticating()) {
                logDebug("rows num changed - notify without pace (" + m_lastNumRows + "->" + rowCount + ")", true);
            }
            runOnUiThread(m_updateRunnable);
        } else if (m_paceMs != 0 && !noPace) {
            // Example with a 400 ms pace: a change at t=0 refreshes at once and opens a window
            // until t=400. Changes at t=100 and t=200 only set the flag, and one refresh runs when
            // the window closes.
            if (!m_paceHandler.hasMessages(1)) {
                runOnUiThread(m_updateRunnable);
                m_paceScheduled = false;
                m_paceHandler.sendEmptyMessageDelayed(1, m_paceMs);
                if (Control.isAuthenticating())
                    logDebug("Table executed pacer started", true);
            } else {
                m_paceScheduled = true;
            }
        } else {
            // Reached when pacing is off (pace 0) or the caller passed noPace.
            runOnUiThread(m_updateRunnable);
        }
        // Stored after the decision, so the next call compares against the count at this call.
        m_lastNumRows = rowCount;
    }

    public void notifyRowChanged(RowType row) {
        if (PerfStatsLogger.enabled) {
            updateCounter.start();
        }
        // At the maximum pace, single-row updates are not forwarded. One full refresh is scheduled
        // per window instead. If a window is already open, the row change marks a refresh as
        // pending for when that window closes.
        if (m_paceMs == maxPace) {
            // At maximum pace the window is only opened, not preceded by an immediate refresh.
            // Setting the flag guarantees a full refresh when the window closes.
            if (!m_paceHandler.hasMessages(1)) {
                m_paceHandler.sendEmptyMessageDelayed(1, m_paceMs);
            }
            m_paceScheduled = true;
        } else {
            // Linear search in sorted order. A row not in the list is ignored, and the header row
            // shifts the item position by one.
            int position = getSortedRows().indexOf(row);
            if (position >= 0) {
                position += hasHeaderRow() ? 1 : 0;
                notifyItemChanged(position);
            }
        }
        if (PerfStatsLogger.enabled)
            updateCounter.stop();
    }

    public void refreshExpansion() {
        if (RowExpandController.isValid(m_expandLogic)) {
            // Collapses whatever is expanded in the sorted rows and rebinds everything; it does
            // nothing when there is no valid expand logic.
            m_expandLogic.collapseExpanded(getSortedRows());
            notifyDataSetChanged();
        }
    }

    private void updateExpander(RowType row, View rowView) {
        View expander = rowView.findViewById(R.id.EXPANDER);
        if (expander != null) {
            // The expander view, when the layout has one, is shown only for highlighted rows.
            expander.setVisibility(row.isHighlighted() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Based on logic provided by child class, creates columns which are fixed.
     */
    protected List<CellViewHolder> createFixedCells(View parent, View container, ColumnLayout<RowType> columnLayout, int viewType) {
        List<CellViewHolder> fixedCells = new ArrayList<CellViewHolder>();
        try {
            List<TableColumn<RowType>> columns =
                    new ArrayList<TableColumn<RowType>>();

            // Fixed cells are ordered pinned-or-head columns first, then foot columns; either list
            // may be null.
            if (columnLayout.getPinnedOrHeadColumns() != null)
                columns.addAll(columnLayout.getPinnedOrHeadColumns());
            if (columnLayout.getFootColumns() != null)
                columns.addAll(columnLayout.getFootColumns());

            // Extra width is spread over fixed cells only when there are no scrollable columns to
            // take the remaining space.
            boolean fillExtra = columnLayout.getVisibleColumns().isEmpty();
            buildCells(container, columns, viewType, fixedCells, 0, R.id.cell_container, fillExtra);

            // Only view type 4 rows get the expand cell. A child-rows cell is added after it only
            // when both child layout resources are non-zero.
            if (viewType == 4 && RowExpandController.isValid(m_expandLogic)) {
                CellViewHolder cell = m_expandLogic.createCell(container, viewType);
                if (cell != null) {
                    fixedCells.add(cell);
                    if (getChildRowLayoutRes() != 0 && getChildHeaderLayoutRes() != 0) {
                        fixedCells.add(createChildRowsCell(parent, columnLayout));
                    }
                }
            }
        } catch (NullPointerException ex) {
            AppLog.logException(ex);
            fixedCells = new ArrayList<CellViewHolder>();
        }
        return fixedCells;
    }

    /**
     * Based on logic provided by child class, create columns which must be in scrollable area.
     */
    private List<CellViewHolder> createScrollableCells(View parent, ColumnLayout<RowType> columnLayout, int viewType) {
        List<CellViewHolder> scrollableCells = new ArrayList<CellViewHolder>();
        try {
            // Scrollable cells are offset by the summed width of the fixed columns, which
            // computeCellExtra uses to size the free space.
            int offset = computeScrollableWidth(columnLayout);
            buildCells(parent, columnLayout.getVisibleColumns(), viewType, scrollableCells, offset, getCellContainerId());
        } catch (NullPointerException ex) {
            AppLog.logException(ex);
            scrollableCells = new ArrayList<CellViewHolder>();
        }
        return scrollableCells;
    }

    int computeScrollableWidth(ColumnLayout<RowType> columnLayout) {
        // Each column is truncated separately. Example: viewport 1080 and inset 40 give 1040;
        // weights 30 and 25 give 312 + 260 = 572.
        int scrollableWidth = getViewportWidth() - m_columnInset;
        int offset = 0;
        for (TableColumn<RowType> c : columnLayout.getPinnedOrHeadColumns()) {
            offset += (c.getWidthWeight() * scrollableWidth) / 100; // based on column set overall width
        }
        return offset;
    }

    /**
     * Builds either the fixed or the scrollable cells of a row; fixed cells always get extra width
     * here, unlike createFixedCells.
     */
    protected List<CellViewHolder> createCellsFor(boolean fixed, View row, ColumnLayout<RowType> columnLayout, int viewType) {
        List<CellViewHolder> cellList = new ArrayList<CellViewHolder>();
        try {
            if (fixed) {
                List<TableColumn<RowType>> columns =
                        new ArrayList<TableColumn<RowType>>();

                if (columnLayout.getPinnedOrHeadColumns() != null)
                    columns.addAll(columnLayout.getPinnedOrHeadColumns());
                if (columnLayout.getFootColumns() != null)
                    columns.addAll(columnLayout.getFootColumns());

                buildCells(row, columns, viewType, cellList, 0, cellContainerId);

                if (viewType == 4) {
                    if (RowExpandController.isValid(m_expandLogic)) {
                        CellViewHolder cell = m_expandLogic.createCell(row, viewType);
                        if (cell != null) {
                            cellList.add(cell);
                            if (getChildRowLayoutRes() != 0 && getChildHeaderLayoutRes() != 0) {
                                cellList.add(createChildRowsCell(row, columnLayout));
                            }
                        }
                    }
                } else if (viewType == 14 && Control.getInstance().stopAuth().isUseNsSecureConnect() && RowExpandController.isValid(m_expandLogic)) {
                    // View type 14 gets the expand cell only while the secure-connect setting is
                    // on.
                    CellViewHolder cell = m_expandLogic.createCell(row, viewType);
                    if (cell != null) {
                        cellList.add(cell);
                        if (getChildRowLayoutRes() != 0 && getChildHeaderLayoutRes() != 0) {
                            cellList.add(createChildRowsCell(row, columnLayout));
                        }
                    }
                }

            } else {
                int offset = computeScrollableWidth(columnLayout);
                buildCells(row, columnLayout.getVisibleColumns(), viewType, cellList, offset, cellContainerId);
            }
        } catch (NullPointerException ex) {
            AppLog.logException(ex);
            cellList = new ArrayList<CellViewHolder>();
        }
        return cellList;
    }

    private CellViewHolder createChildRowsCell(View parent, ColumnLayout<RowType> columnLayout) {
        // The parent is cast to ViewGroup, because child views are added to it directly.
        return new ChildRowsCell((ViewGroup) parent, columnLayout);
    }

    private void buildCells(View parent, List<TableColumn<RowType>> columns, int viewType,
                            List<CellViewHolder> cells, int xOffset, int containerId) {
        // Defaults to spreading extra width over the cells.
        buildCells(parent, columns, viewType, cells, xOffset, containerId, true);
    }

    private void buildCells(View parent, List<TableColumn<RowType>> columns, int viewType,
                            List<CellViewHolder> cells, int xOffset, int containerId, boolean fillExtra) {

        // Percent weights are applied to the viewport width minus the inset reserved by
        // computeColumnInset.
        int maxCellWidth = getViewportWidth() - m_columnInset;
        int holoPadding = 0;
        ViewGroup container = null;

        for (TableColumn col : columns) {
            CellViewHolder cell;
            // Sortable columns get a freshly inflated cell in the shared container. Other columns
            // create their holder directly on the parent view.
            if (col.isSortable()) {
                if (container == null) {
                    // The container is looked up on the first sortable column. If the row has
                    // none, that column is skipped, and the lookup is retried for the next
                    // sortable column.
                    container = (ViewGroup) parent.findViewById(containerId);
                    if (container == null)
                        continue; // container not found in this row
                    // Clearing the container means building cells for a reused row view replaces
                    // its old cells instead of appending to them.
                    container.removeAllViews();

                    // Extra width is computed once per call from all given columns, not per
                    // column.
                    holoPadding = fillExtra ? computeCellExtra(columns, xOffset) : 0;
                }

                // the idea is to embed all cells inside outer container
                // in case of next row we simply clear out all cells
                // && also need to create new cell every time

                int cellResId = col.getSortPriority();
                // The value from getSortPriority is used as the cell's layout resource id.
                View cellLayout = m_inflater.inflate(cellResId, container, false);

                if (Control.isAuthenticating()) {
                    inflatedCellCount++;
                    long cur = (System.currentTimeMillis());
                    long interval = cur - m_lastLogTimeMs;
                    // Logs the count at most once per second and then starts a new interval.
                    if (interval > 1000) { // once a second
                        logDebug("inflated " + inflatedCellCount + " cells in " + interval + "ms", true);
                        inflatedCellCount = 0;
                        m_lastLogTimeMs = cur;
                    }
                }

                container.addView(cellLayout);
                cell = col.createHolder(cellLayout);

                if (cell instanceof WidthLimitedCell) {
                    ((WidthLimitedCell) cell).setMaxWidth(maxCellWidth);
                }
                // Every cell built here gets this same id, unlike header cells, which are numbered
                // viewIdBase + i.
                cellLayout.setId(viewIdBase + 0); //just a dummy id
                UiUtils.setContentDescriptionPair(cellLayout, null, col.getAltKey() + ".cell");

                // Example: max width 1040, weight 25 and extra 10 give 1040 * 25 / 100 + 10 = 270
                // pixels.
                int mLayoutParamsWidth = (col.getWidthWeight() * maxCellWidth) / 100 + holoPadding;
                cellLayout.getLayoutParams().width = mLayoutParamsWidth;

            } else {
                cell = col.createHolder(parent);
                bindCell(parent, viewType, cell);
            }

            // Applied to the parent after each column, sortable or not.
            UiUtils.fixExpanderWidth(parent);

            // Resizable cells are told the extra width separately, in addition to the width
            // already set on sortable layouts.
            if (holoPadding > 0 && cell instanceof ResizableCell) {
                ((ResizableCell) cell).setWidth(holoPadding);
            }

            cells.add(cell);
        }
    }

    protected void bindCell(View parent, int viewType, CellViewHolder cell) {
        // The cell may return no view; when it does return one, the view is stretched to the full
        // screen width.
        View view = cell.createCell(parent, viewType);
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = UiUtils.getScreenWidth((Context) m_host.activity());
        }
    }

    /**
     * Calculates additional space wich is add to each table cell
     * in order to fill free space up to the table end.
     */
    private int computeCellExtra(List<TableColumn<RowType>> columns, int scrollableWidth) {

        // Example: viewport 1080, inset 40, min widths totalling 40 leave 1000; sortable weights
        // 20 and 30 give 500. With getViewportHeight() 1920 and offset 572, free space is 1308, so
        // each cell gets (1308 - 500) / 2 = 404.
        int inset = m_columnInset;
        int maxCellWidth = getViewportWidth() - inset;

        // first subtract minimal values, then distribute remaining width
        for (TableColumn<RowType> col : columns) {
            // Minimum widths of all columns, sortable or not, come off the base before weights are
            // applied.
            maxCellWidth -= col.getMinWidth();
        }

        int visible = 0;
        int sumWidth = 0;
        for (TableColumn<RowType> col : columns) {
            if (col.isSortable()) {
                sumWidth += (col.getWidthWeight() * maxCellWidth) / 100;
                visible++;
            }
        }
        // The free span is measured from getViewportHeight(), minus the inset and the fixed
        // offset.
        int freeSpace = getViewportHeight() - inset - scrollableWidth;
        int extra = 0;
        // Returns 0 when no column is sortable or the weighted widths already fill the free span.
        if (visible > 0 && freeSpace > sumWidth) {
            extra = (freeSpace - sumWidth) / visible;
        }

        return extra;
    }

    // ***************************************************************************
    // ******************************PACING***************************************
    // ***************************************************************************

    void setPace(long delay) {
        // A pending window is restarted with the new delay counted from now; without a pending
        // window nothing is scheduled.
        if (delay != m_paceMs) {
            if (m_paceHandler.hasMessages(1)) {
                m_paceHandler.removeMessages(1);
                m_paceHandler.sendEmptyMessageDelayed(1, delay);
            }
        }
        // A pace of 0 turns pacing off in notifyRowsChanged.
        m_paceMs = delay;
        if (Control.isAuthenticating())
            logDebug("Pace set to:" + delay, false);
    }

    // *******************************************************************************
    // ********************************HEADERS****************************************
    // *******************************************************************************

    private static void applyHeaderLayout(ViewGroup container, View headerCell, int cellWidth) {
        // assume that layout src uses relative layout
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerCell.getLayoutParams();
        // The cast requires header cells laid out inside a RelativeLayout container.
        lp.width = cellWidth;

        if (headerCell instanceof TextView) {
            lp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.anchor); // align text baseline with the anchor cell
            int paddingTop = AppResources.getDimensionPixels(R.dimen.table_header_cell_top_padding);
            int paddingBottom = AppResources.getDimensionPixels(R.dimen.table_header_cell_bottom_padding);
            // Only text header cells get the dimension-based vertical padding; their horizontal
            // padding is kept.
            headerCell.setPadding(headerCell.getPaddingStart(), paddingTop, headerCell.getPaddingEnd(), paddingBottom);
        }

        // A cell is placed at the left edge when it is the container's only child.
        if (container.getChildCount() == 1) { // first cell
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        } else {
            // Otherwise it is placed right of the view with the previous id; buildHeaderCells
            // numbers header cells viewIdBase + i for this purpose.
            lp.addRule(RelativeLayout.RIGHT_OF, headerCell.getId() - 1);
        }
    }

    private void addHeaderAnchor(ViewGroup container) {
        // The inflated anchor keeps the id from its layout, which is R.id.anchor that header text
        // baselines align to.
        View anchor = m_inflater.inflate(R.layout.table_header_anchor, container, false);
        // Do not set identifier here, style does include id
        container.addView(anchor);

        RelativeLayout.LayoutParams anchorLayout = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        // The anchor sits vertically centred at the right edge of the header container.
        anchorLayout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        anchorLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    }

    private View inflateHeaderCell(TableColumn<RowType> column, ViewGroup container) {
        // The value from getHeaderStyle is used as the header cell's layout resource.
        int headerCellResId = column.getHeaderStyle();
        View headerCell = m_inflater.inflate(headerCellResId, container, false);

        // The value from getDefaultType is used as the view id of the text inside the header cell.
        // A missing text is logged and left unbound from sorting.
        TextView text = (TextView) headerCell.findViewById(column.getDefaultType());
        if (text == null) {
            AppLog.logAlert("no headerCell for column " + column.getAltKey() + " found");
        } else {
            // make sure that sort order does update
            m_sortModel.bindHeaderView(text, column);
        }
        return headerCell;
    }

    public int indexOf2(RowMatcher<RowType> sellRowMatcher) {
        // Returns the sorted position of the first matching row, or -1; the header row is not
        // counted.
        List<RowType> rows = getSortedRows();
        for (int i = 0; i < rows.size(); i++) {
            RowType row = rows.get(i);
            if (sellRowMatcher.matches(row)) {
                return i;
            }
        }
        return -1;
    }

    private Map<TableColumn, TextView> buildHeaderCells(List<TableColumn<RowType>> columns,
                                                        View container, int containerId,
                                                        int offset, boolean fillExtra) {

        Map<TableColumn, TextView> headerCellMap = new HashMap<TableColumn, TextView>();
        int maxCellWidth = getViewportWidth() - m_columnInset;

        // A non-positive width budget yields no header cells at all.
        if (maxCellWidth <= 0) {
            return headerCellMap;
        }

        ViewGroup headerContainer = (ViewGroup) container.findViewById(containerId);
        int paddingStart = headerContainer.getPaddingStart();
        int paddingEnd = headerContainer.getPaddingEnd();
        // Vertical padding is zeroed while horizontal padding is kept.
        headerContainer.setPadding(paddingStart, 0, paddingEnd, 0);

        View headerCellAnchor = headerContainer.findViewById(R.id.anchor); // the first cell is anchor
        // Any existing anchor is detached with the other children and re-added first, so it
        // survives rebuilds.
        headerContainer.removeAllViews();

        int padding = AppResources.getDimensionPixels(R.dimen.table_header_column_gap);
        // Extra width is computed the same way as for body cells, so headers line up with the
        // cells below.
        int holoPadding = fillExtra ? computeCellExtra(columns, offset) : 0;

        if (headerCellAnchor != null) {
            headerContainer.addView(headerCellAnchor);
            headerCellAnchor.setPadding(headerCellAnchor.getPaddingStart(), padding, headerCellAnchor.getPaddingEnd(), padding);
        }

        int i = 0;
        int headerContainerWidth = 0;
        for (TableColumn<RowType> col : columns) {
            // When the container had no anchor, one is inflated before the first column only.
            if (headerCellAnchor == null && i == 0) {
                addHeaderAnchor(headerContainer);
                headerCellAnchor = headerContainer.findViewById(R.id.anchor);
                headerCellAnchor.setPadding(headerCellAnchor.getPaddingStart(), padding, headerCellAnchor.getPaddingEnd(), padding);
            }

            View headerCell = inflateHeaderCell(col, headerContainer);
            TextView header = (TextView) headerCell.findViewById(col.getDefaultType());
            // Ids follow the column index, which applyHeaderLayout relies on to chain each cell to
            // the previous one.
            headerCell.setId(viewIdBase + i);

            headerContainer.addView(headerCell);
            if (header != null) {
                headerCellMap.put(col, header);
            }

            // Header cells also add the column's minimum width. Example: max 1040, weight 25,
            // extra 10 and min 20 give 300.
            int cellWidth = (col.getWidthWeight() * maxCellWidth) / 100 + holoPadding + col.getMinWidth(); // based on column set overall width
            headerContainerWidth += cellWidth;

            applyHeaderLayout(headerContainer, headerCell, cellWidth);
            col.applyTo(header);

            i++;
        }

        // Any width left after all header cells is added to the last child of the container.
        if (fillExtra && i > 0) {
            int fillerWidth = getViewportHeight() - offset - m_columnInset - headerContainerWidth;
            if (fillerWidth > 0) {
                int cIndex = headerContainer.getChildCount() - 1;
                ViewGroup.LayoutParams lp = headerContainer.getChildAt(cIndex).getLayoutParams();
                lp.width += fillerWidth;
            }
        }
        return headerCellMap;
    }

    /**
     * Style all given header cell texts with a common text size,
     * derived from the average of the sizes fitting each cell.
     */
    public static void adjustHeaderTextSize(Map<TableColumn, TextView> headerCellMap, TableHost host) {
        Activity act = host.activity();
        // Nothing is adjusted for an empty or single-entry map or when the host has no activity.
        if (AppLog.isNullOrEmpty(headerCellMap) || headerCellMap.size() == 1 || act == null)
            return;

        TypedValue unscaledOutValue = new TypedValue();

        // Resolving with true gives the dimension's raw float value, which fitTextSizeWithScale
        // uses as its minimum.
        act.getResources().getValue(R.dimen.web_app_column_header_min_size, unscaledOutValue, true);

        Map<Float, Integer> fontMap = new HashMap<Float, Integer>();
        float maxAdjustedSize = 0;

        for (TextView hv : headerCellMap.values()) {
            ViewGroup.LayoutParams lp = hv.getLayoutParams();
            int spec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
            // The MeasureSpec round trip yields the layout width, from which horizontal padding is
            // subtracted.
            int width = View.MeasureSpec.getSize(spec) - hv.getPaddingLeft() - hv.getPaddingRight();
            float adjustedSize = UiUtils.fitTextSizeWithScale(hv, hv.getText(), width, unscaledOutValue.getFloat(), 1);
            // Tracks the largest fitted size; fontMap counts how many headers fit each size.
            if (maxAdjustedSize == 0 || adjustedSize > maxAdjustedSize) {
                maxAdjustedSize = adjustedSize;
            }
            Integer count = fontMap.get(adjustedSize);
            if (count == null) {
                fontMap.put(adjustedSize, 1);
            } else {
                fontMap.put(adjustedSize, ++count);
            }
        }

        // If every header fits the same size, the headers are left as they are.
        if (fontMap.size() == 1)
            return;

        double sumOfStyles = 0.0;

        for (Float f : fontMap.keySet()) {
            sumOfStyles += f * fontMap.get(f);
        }

        double multiplyer = 1.15;
        // Example: fitted sizes 30, 30 and 24 average 28; 28 * 1.15 = 32.2 is capped at the
        // largest, 30. With scale factor 2, the minimum is 14 and the applied size 15.
        double avgSize = sumOfStyles / headerCellMap.size();
        float adjustedMaxSize = (float) (avgSize * multiplyer);
        adjustedMaxSize = Math.min(adjustedMaxSize, maxAdjustedSize);
        // Both sizes are divided by the scale factor before being applied to the views.
        float retinaMinSize = (float) (avgSize / UiUtils.getScaleFactor());
        float retinaMaxSize = adjustedMaxSize / UiUtils.getScaleFactor();

        for (TextView hv : headerCellMap.values()) {
            if (hv instanceof AdjustableTextView) {
                ((AdjustableTextView) hv).minTextSizeDip(retinaMinSize);
            }
            hv.setTextSize(retinaMaxSize);
        }

        if (AppLog.isEnabled()) {
            AppLog.info("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontMap);
            AppLog.info(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", retinaMinSize, maxAdjustedSize / UiUtils.getScaleFactor(), retinaMaxSize));
        }

        // Each column's own styling is applied again after the size change.
        for (TableColumn col : headerCellMap.keySet()) {
            col.applyTo(headerCellMap.get(col));
        }
    }

    // *******************************************************************************
    // ********************************SORTING****************************************
    // *******************************************************************************

    @Override
    public boolean onSortChanged(TableColumn<RowType> key, Boolean descending, boolean multi) {
        // resort regardless
        requestSortedRows();

        // Reports the change as handled for any column, direction or multi-sort flag.
        return true;
    }

    protected void requestSortedRows() {
        EventDispatcher dispatcher = Control.getInstance().getLoginParams();
        // The background sort is used only when the subclass enables it and a dispatcher exists;
        // otherwise sorting runs on the calling thread.
        if (isAsyncSortEnabled() && dispatcher != null) {
            postSort(dispatcher);
        } else {
            resortAndNotify();
        }
    }

    private void resortAndNotify() {
        // Sorting comes before the notify so the refresh reads the new order.
        computeSortedRows();
        notifyRowsChanged();
    }

    private void postSort(EventDispatcher dispatcher) {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The sort runs on the dispatcher thread and only the notify goes back to the UI
                // thread, so readers keep the previous list until the new one is assigned.
                computeSortedRows();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyRowsChanged();
                    }
                });
            }
        });
    }

    protected void computeSortedRows() {
        List<RowType> rt = getRows();
        // The sorted list is replaced by a new reference rather than edited in place.
        m_sortedRows = m_sortModel.sortRows(rt);
    }

    public List<RowType> getSortedRows() {
        // Reads the field once, so a concurrent reassignment cannot slip between the null check
        // and the return.
        List<RowType> sortedRows = m_sortedRows;
        return sortedRows == null ? getRows() : sortedRows;
    }

    protected void clearSort() {
        // The sort model is reset against the unsorted rows before the sorted list is dropped.
        m_sortModel.resetSort(getRows());
        m_sortedRows = null;
        notifyRowsChanged();
    }

    private void applySort(String sortColumn, Boolean sortDesc) {
        // A null column name still resets the sort state; the rows are ranked only when a name is
        // given.
        TableColumn<RowType> col = m_columnLayout.findColumnById(sortColumn);
        m_sortModel.setSortState(col, sortDesc, false);
        if (sortColumn != null) {
            List<RowType> rt = getRows();
            m_sortedRows = m_sortModel.sortRowsByRank(rt);
        }
    }

    public String getSortKey() {
        SortingModel<RowType> sortModel = this.m_sortModel;
        return sortModel != null ? sortModel.getSortState() : null;
    }

    /**
     * Restore sort from previously cached value.
     */
    protected void restoreSort(String xorTag) {
        // Keys come from layoutKey; with no column layout the restore is skipped.
        String key = layoutKey(xorTag);
        if (AppLog.isNullOrEmpty(key))
            return;

        String sortColumnName = sortColumnByLayout.get(key);
        Boolean ascending = sortAscendingByLayout.get(key);
        applySort(sortColumnName, ascending);
    }

    /**
     * Save sort order.
     */
    protected void saveSort(String xorTag, String columnName, Boolean ascending) {
        String layoutKey = layoutKey(xorTag);
        // With no layout there is no key, so the sort is logged and not saved.
        if (AppLog.isNullOrEmpty(layoutKey)) {
            AppLog.logAlert("Failed to save sorting since layout is unknown.");
            return;
        }

        sortColumnByLayout.put(layoutKey, columnName);
        sortAscendingByLayout.put(layoutKey, ascending);
    }

    /**
     * Clear cached sort order.
     */
    protected void clearSavedSort(String xorTag) {
        String key = layoutKey(xorTag);
        if (AppLog.isNullOrEmpty(key))
            return;
        // Both maps are cleared for the key, so a later restoreSort applies a null sort.
        sortColumnByLayout.remove(key);
        sortAscendingByLayout.remove(key);
    }

    private String layoutKey(String xorTag) {
        ColumnLayout<RowType> columnLayout = getColumnLayout();
        if (columnLayout == null)
            return null;

        // Example: layout type id P with tag Q gives key P_Q; an empty or null tag gives P.
        String key = columnLayout.getLayoutType().getTypeId();
        return AppLog.isNotNullOrEmpty(xorTag) ? key + "_" + xorTag : key;
    }

    // ****************************************************************************
    // **************************EXPANSION SUPPORT*********************************
    // ****************************************************************************

    public void applyExpansionRows(List<RowType> rows) {
        // Works on the list given, not on the adapter's own rows, then rebinds everything.
        if (RowExpandController.isValid(m_expandLogic)) {
            m_expandLogic.collapseExpanded(rows);
            notifyDataSetChanged();
        }
    }

    private static void logDebug(String message, boolean flag) {
        // The flag is passed through to AppLog.log unchanged.
        AppLog.log("BaseFixedColumnTableRowAdapter:" + message, flag);
    }

    public static void resetPerfCounters() {
        // Clears both shared counters and the static inflate count for every adapter.
        updateCounter.reset();
        notifyCounter.reset();
        inflateCounter = 0;
    }

    @Override
    public void onTableChanged() {
        notifyDataSetChanged();
    }

    public boolean isExpandable(int position) {
        // Unlike the expansion methods that check RowExpandController.isValid, this and isExpanded
        // call the expand logic directly, so they need a non-null controller.
        return m_expandLogic.canExpand(position, getSortedRows());
    }

    public boolean isExpanded(int position) {
        return m_expandLogic.isExpanded(position, getSortedRows());
    }

    /** Expands the row at the position when it can, collapsing the expanded one; true if it expanded. */
    public boolean canExpandRow(int position) {
        // A successful expansion is followed by a notify, paced like any other change.
        if (RowExpandController.isValid(m_expandLogic) && m_expandLogic.expandAt(position, getSortedRows())) {
            notifyRowsChanged();
            return true;
        }
        return false;
    }

    public void expandRow(int position) {
        canExpandRow(position);
    }

    public void expandRows(Callback callback) {
        // Hands the sorted rows and the host to the expand logic together with the callback.
        m_expandLogic.applyExpanderData(callback, getSortedRows(), m_host);
    }

    public void expandRow(final String key, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread: expand in sorted order, refresh the keyed row in the
                // backing list, then notify.
                m_expandLogic.expandRow(getSortedRows(), key, index);
                restoreExpansion(key);
                notifyRowsChanged();
            }
        });
    }

    public void restoreExpansion(String key) {
        if (RowExpandController.isValid(m_expandLogic)) {
            // Uses the unsorted backing list, unlike the other expansion calls.
            m_expandLogic.refreshRow(key, getRows());
        }
    }

    /**
     * Returns whether a row consumed the last click and resets the flag.
     */
    boolean consumeClick() {
        // Read-and-reset, so one consumed click is reported only once.
        boolean clickConsumed = this.m_clickConsumed;
        this.m_clickConsumed = false;
        return clickConsumed;
    }

    // ****************************************************************************
    // ****************************************************************************

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * The header has two halves, built independently from the same column layout.
         */
        final FixedHeaderHolder fixedHeader;
        final ScrollableHeaderHolder scrollableHeader;

        public HeaderViewHolder(View row, ColumnLayout<RowType> columnLayout, int viewType) {
            super(row);

            View leftRow = row.findViewById(R.id.fixed_header_container);
            fixedHeader = new FixedHeaderHolder(leftRow, columnLayout, viewType);

            View rightRow = row.findViewById(R.id.scrollable_header_container);
            FixedColumnRowLayout.markAsFixed(rightRow);
            scrollableHeader = new ScrollableHeaderHolder(rightRow, columnLayout, viewType);

            // Trading layouts get one common text size across both halves, computed from the
            // combined map.
            if (getColumnLayout().isTradingLayout()) {
                Map<TableColumn, TextView> combinedCells = new HashMap<TableColumn, TextView>(fixedHeader.getHeaderCells());
                combinedCells.putAll(scrollableHeader.getHeaderCells());
                adjustHeaderTextSize(combinedCells, m_host);
            }

            // Setting a listener makes the header row clickable, so taps on it do nothing.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
        }

        public void bind() {
            // Each half rebuilds only when its layout version or sort key changed.
            fixedHeader.refreshIfChanged();
            scrollableHeader.refreshIfChanged();
        }
    }

    /**
     * Shared header logic: holds the built header texts by column and rebuilds them when the
     * layout version or the sort key changes.
     */
    private abstract class HeaderHolder extends RecyclerView.ViewHolder {
        final ColumnLayout<RowType> columnLayout;
        private final View container;
        private final Map<TableColumn, TextView> headerCells = new HashMap<TableColumn, TextView>();
        private final int viewType;
        private int lastLayoutVersion;
        private String lastSortKey;

        HeaderHolder(View row, ColumnLayout<RowType> columnLayout, int viewType) {
            super(row);
            // The abstract container id is read during construction, so subclasses return
            // constants.
            int containerResId = getContainerId();
            container = row.findViewById(containerResId);
            this.viewType = viewType;
            // Set before rebuildHeaders because subclass overrides read columnLayout.
            this.columnLayout = columnLayout;
            this.lastLayoutVersion = columnLayout.getVersion();
            this.lastSortKey = getSortKey();
            rebuildHeaders();
        }

        protected Map<TableColumn, TextView> getHeaderCells() {
            return headerCells;
        }

        void refreshIfChanged() {
            int version = columnLayout.getVersion();
            String sortKey = getSortKey();
            // Sort keys are compared with equalsIgnoreEmpty, so an empty key and a null key count
            // as the same.
            if (lastLayoutVersion != version || !AppLog.equalsIgnoreEmpty(sortKey, lastSortKey)) {
                rebuildHeaders();
                lastLayoutVersion = version;
                lastSortKey = sortKey;
            }
        }

        void rebuildHeaders() {
            // Only a positive viewType builds cells, so a header created with zero or less stays
            // empty.
            if (viewType <= 0) {
                return;
            }

            headerCells.clear();
            // getColumns here is the holder's own override, not the adapter's ordered columns.
            List<TableColumn<RowType>> columns = getColumns();
            Map<TableColumn, TextView> added = buildHeaderCells(columns, container, getHeaderContainerId(), getOffset(), usesAnchorCell());
            headerCells.putAll(added);
        }

        protected abstract int getContainerId();

        protected abstract int getHeaderContainerId();

        protected abstract int getOffset();

        protected abstract boolean usesAnchorCell();

        protected abstract List<TableColumn<RowType>> getColumns();
    }

    private class FixedHeaderHolder extends HeaderHolder {
        FixedHeaderHolder(View row, ColumnLayout<RowType> columnLayout, int viewType) {
            super(row, columnLayout, viewType);
        }

        @Override
        protected int getContainerId() {
            return R.id.fixed_header_container;
        }

        @Override
        protected int getHeaderContainerId() {
            return R.id.header_container;
        }

        @Override
        protected int getOffset() {
            // Fixed headers start at the left edge.
            return 0;
        }

        @Override
        protected boolean usesAnchorCell() {
            // The fixed half spreads extra width only when no scrollable columns exist, matching
            // createFixedCells.
            return columnLayout.getVisibleColumns().isEmpty();
        }

        @Override
        protected List<TableColumn<RowType>> getColumns() {
            return columnLayout.getPinnedOrHeadColumns();
        }

    }

    private class ScrollableHeaderHolder extends HeaderHolder {
        ScrollableHeaderHolder(View row, ColumnLayout<RowType> columnLayout, int viewType) {
            super(row, columnLayout, viewType);
        }

        @Override
        protected int getContainerId() {
            return R.id.scrollable_header_container;
        }

        @Override
        protected boolean usesAnchorCell() {
            // The scrollable half always spreads extra width.
            return true;
        }

        @Override
        protected int getOffset() {
            // Offset by the fixed columns' width, matching the scrollable body cells.
            return BaseFixedColumnTableRowAdapter.this.computeScrollableWidth(columnLayout);
        }

        @Override
        protected int getHeaderContainerId() {
            // The outer and inner container ids are the same for the scrollable half.
            return R.id.scrollable_header_container;
        }

        @Override
        protected List<TableColumn<RowType>> getColumns() {
            return columnLayout.getVisibleColumns();
        }

    }

    public class RowHolder extends RecyclerView.ViewHolder {
        private final FixedRowHolder fixedRow;
        private final ScrollableRowHolder scrollableRow;

        /**
         * Either half may be null; bind skips a missing half.
         */
        public RowHolder(View row, FixedRowHolder fixedRow, ScrollableRowHolder scrollableRow) {
            super(row);

            this.fixedRow = fixedRow;
            this.scrollableRow = scrollableRow;
        }

        public void bind(RowType row, int position) {
            if (fixedRow != null) {
                fixedRow.bind(row, position);
            }
            if (scrollableRow != null) {
                scrollableRow.bind(row, position);
            }
        }
    }

    public class FixedRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final List<CellViewHolder> cells;
        private final View rowView;
        private RowType row;
        private int position;

        FixedRowHolder(View row, List<CellViewHolder> cells) {
            super(row);

            rowView = row;
            this.cells = cells;
            // Both halves forward clicks with the position recorded by their last bind.
            rowView.setOnClickListener(this);
        }

        void bind(RowType row, int position) {
            this.row = row;

            // The expander is updated only when expansion is active.
            if (RowExpandController.isValid(m_expandLogic)) {
                updateExpander(row, rowView);
            }

            for (CellViewHolder cell : cells) {
                cell.bind(position, this.row);
            }
            // Stored for onClick, which reports this sorted position.
            this.position = position;
            // Requests layout after binding, since expansion can change the row's height.
            rowView.requestLayout();
        }

        @Override
        public void onClick(View v) {
            onRowClicked(position);
        }
    }

    private class ScrollableRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final List<CellViewHolder> cells;
        private final View rowView;
        private RowType row;
        private int position;
        private final View contentView;

        private ScrollableRowHolder(View rootView, List<CellViewHolder> cells) {
            super(rootView);
            rowView = rootView;
            this.cells = cells;
            contentView = rootView.findViewById(R.id.CONTENT);

            // The scrollable part is marked the same way as the scrollable header container.
            FixedColumnRowLayout.markAsFixed(rootView);

            this.rowView.setOnClickListener(this);
        }

        void bind(RowType row, int position) {
            this.row = row;
            for (CellViewHolder cell : cells) {
                cell.bind(position, this.row);
            }
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onRowClicked(position);
        }

    }

    /**
     * Holds no view of its own; it adds a header view and a data view to the parent row for each
     * child of an expanded row.
     */
    private class ChildRowsCell extends CellViewHolder {
        private final List<ChildRowCell> childRows = new ArrayList<ChildRowCell>();
        private final ViewGroup container;
        private final ColumnLayout columnLayout;

        ChildRowsCell(ViewGroup container, ColumnLayout columnLayout) {
            super(null); // we are passing empty view
            this.container = container;
            this.columnLayout = columnLayout;
        }

        private void clearChildRows() {
            for (ChildRowCell childRow : childRows) {
                // Removes each child's two views from the row before forgetting them.
                childRow.removeViews(container);
            }
            childRows.clear();
        }

        private void addChildRows(List<RowType> rows) {
            for (RowType row : rows) {
                // Each child adds two views to the container: one from getChildRowLayoutRes and
                // one from getChildHeaderLayoutRes.
                View headerView = m_inflater.inflate(getChildRowLayoutRes(), container, false);
                container.addView(headerView);
                FixedColumnRowLayout.markAsFixed(headerView);

                View headerContainer = m_inflater.inflate(getChildHeaderLayoutRes(), container, false);
                container.addView(headerContainer);

                ChildRowCell cell = new ChildRowCell(headerView, headerContainer, row);
                childRows.add(cell);
            }
        }

        @Override
        public void bind(Row row) {
            // Child rows are shown only for highlighted rows; otherwise every child view is
            // removed.
            if (row.isHighlighted()) {
                List rows = row.getChildren();
                int count = rows.size();
                // Views are rebuilt only when the number of children changes; with the same count
                // the existing views are rebound in order.
                if (count != childRows.size()) {
                    clearChildRows();
                    addChildRows(rows);
                }
                for (int i = 0; i < count; i++) {
                    Row child = (Row) rows.get(i);
                    ChildRowCell childRow = childRows.get(i);
                    childRow.bind(i, child);
                }
            } else {
                clearChildRows();
            }
        }

        private class ChildRowCell extends CellViewHolder implements View.OnClickListener {
            private final List<CellViewHolder> cells = new ArrayList<CellViewHolder>();
            private final View headerView;
            private final View dataView;
            private final RowType row;
            private final int background;

            ChildRowCell(View headerView, View dataView, RowType row) {
                super(null); // it's okay, since we pre-build cells in constructor
                this.headerView = headerView;
                this.dataView = dataView;
                this.row = row;
                // Resolves the theme's table header color once, for use when the child is clicked.
                this.background = UiUtils.getThemeColorForView(headerView, R.attr.table_header_bg);

                // Scrollable columns are built into the first view with the fixed offset and extra
                // width, using view type 6.
                int offset = computeScrollableWidth(columnLayout);
                buildCells(headerView, columnLayout.getVisibleColumns(), 6, cells, offset, R.id.cell_container, true);
                // Fixed columns go into the second view without extra width; both calls fill the
                // same cell list.
                buildCells(dataView, columnLayout.getPinnedOrHeadColumns(), 6, cells, 0, R.id.cell_container, false);

                // Both views handle clicks the same way.
                headerView.setOnClickListener(this);
                dataView.setOnClickListener(this);
            }

            @Override
            public void bind(Row row) {

            }

            @Override
            public void bind(int position, Row row) {
                // Binds every cell, scrollable and fixed, with the child's index among its
                // siblings.
                for (CellViewHolder cell : cells) {
                    cell.bind(position, row);
                }
            }

            public void removeViews(ViewGroup container) {
                container.removeView(headerView);
                container.removeView(dataView);
            }

            @Override
            public void onClick(View view) {
                // Paints both views with the header color, then reports the child row captured at
                // construction.
                headerView.setBackgroundColor(background);
                dataView.setBackgroundColor(background);
                onRowBound(row);
            }
        }
    }

    private class ClickableRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View rowView;
        private int position;

        ClickableRowHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            // Clicks report the position recorded by the last bind.
            this.rowView.setOnClickListener(this);
        }

        void bind(int position) {
            View view = rowView;
            if (view != null) {
                // Lets subclasses style the selected row's view on each bind.
                onCellBound(view);
            }
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onRowClicked(position);
        }
    }

    /**
     * Forwards a row click to the row click listener.
     *
     * @param position
     */
    private void onRowClicked(int position) {
        // Positions at or past the row count are logged and dropped; the listener must have been
        // set through setRowClickListener.
        int size = getRows().size();
        if (position < size) {
            m_rowClickListener.onRowClick(position, this);
        } else {
            AppLog.debug("ignored click on row with index=" + position +
                    "; we have only " + size + " rows");
        }
    }

    // *******************************************************************************
    // ***************************NON FINAL CUSTOMIZATION*****************************
    // *******************************************************************************

    /**
     * Apply additional logic prior to notification to apply updates.
     */
    protected void onPrepareUpdate() {
    }

    protected boolean isAsyncSortEnabled() {
        // Off by default, so sorting runs synchronously in requestSortedRows.
        return false;
    }

    /**
     * Override this method to view type according to row object.
     */
    protected int getRowViewType(RowType row) {
        // The default body type is 3; overrides must return a type that onCreateViewHolder
        // accepts.
        return 3;
    }

    /**
     * Allows to initialize spacer (holders).
     */
    protected void onBindSpacer(RecyclerView.ViewHolder spacerHolder) {
    }

    /**
     * Called when a selected row is bound.
     */
    public void onCellBound(View row) {
    }

    /**
     * Called when a child row is clicked.
     */
    protected void onRowBound(RowType row) {
    }

    /**
     * Return size of padding which should be subtracted from screen width.
     */
    protected int getExtraInset() {
        return 0;
    }

    public boolean hasHeaderRow() {
        // With a header row, body rows start at adapter position 1.
        return true;
    }

    protected boolean hasSummaryRows() {
        // Summary spacers are off by default, so getItemCount and getItemViewType skip them.
        return false;
    }

    protected boolean hasTopSummary() {
        // When summaries are enabled, a top summary is included unless overridden.
        return true;
    }

    public List<Integer> getExtraFieldIds() {
        // No extra field ids by default.
        return null;
    }

    protected int getChildRowLayoutRes() {
        // A zero resource here or in getChildHeaderLayoutRes keeps child-row cells from being
        // created.
        return 0;
    }

    protected int getChildHeaderLayoutRes() {
        return 0;
    }

    /**
     * Receives the sorted position and this adapter.
     */
    public interface OnRowClickListener {
        void onRowClick(int position, RecyclerView.Adapter adapter);
    }
}
