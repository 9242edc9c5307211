/*
 * Adapts a list of rows to a ListView, building a cell holder list for each row view, laying out a
 * header from the same column layout, and throttling change notifications. getView reuses a
 * recycled view when the layout id and version stored in its tag still match. Otherwise it clears
 * or inflates the view and builds new holders through fillCells, then binds every holder. All
 * change paths end in notifyRowsChanged, which notifies at once or coalesces calls through
 * paceHandler and paceDirty. Sorting goes through the SortingModel, and loadRows caches the sorted
 * rows and bumps the layout version so rows and header rebuild. Sort choices live in static maps
 * keyed by layout type, so every adapter instance shares them.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.table.Row;
import atws.activity.base.ActivityHost;
import atws.shared.localization.AppResources;
import atws.shared.activity.partitions.PartitionDetailsView;
import atws.shared.ui.component.PerfStatsLogger;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.UiUtils;
import com.connection.util.Counter;
import app.control.Control;
import app.core.AppLog;
import app.core.EventDispatcher;
import ar.valsarex.Callback;

import static atws.shared.localization.AppResources.Attrs.table_header_bg;
import static atws.shared.localization.AppResources.DimenIds.component_med1_gap;
import static atws.shared.localization.AppResources.DimenIds.table_header_column_gap;
import static atws.shared.localization.AppResources.LayoutIds.table_header_anchor;
import static atws.shared.localization.AppResources.ViewIds.CONTENT;
import static atws.shared.localization.AppResources.ViewIds.EXPANDER;
import static atws.shared.localization.AppResources.ViewIds.FAKE_ROW;
import static atws.shared.localization.AppResources.ViewIds.anchor;
import static atws.shared.localization.AppResources.ViewIds.cell_container;
import static atws.shared.localization.AppResources.ViewIds.child_rows_container;
import static atws.shared.localization.AppResources.ViewIds.child_rows_container_holder;
import static atws.shared.localization.AppResources.ViewIds.header_container;

/**
 * Subclasses supply rows through fetchRows and may override the protected hooks for row layouts,
 * view types, expand logic, child rows, extra width and animation; the base class handles binding,
 * header layout and notification pacing.
 */
public abstract class BaseTableAdapter<RowType extends Row> extends BaseAdapter implements TableListener<RowType> {

    /**
     * When true, setPace returns before touching anything, so the pace stays at whatever value it
     * already had, which is zero for a new adapter.
     */
    public static boolean paceDisabled;

    /**
     * Supplies the activity, header view lookup and the runOnUiThread used by every notification
     * path.
     */
    private final TableHost host;
    /**
     * Stays null until setListView is called; while null, notifyRowChanged cannot rebind single
     * views and falls back to the view port checks.
     */
    private ListView listView;

    private final int defaultRowLayoutId;
    /**
     * When true, every freshly built holder list gets a ZebraRowCell appended after the column and
     * expander holders.
     */
    private final boolean addFooterHolder;
    private ColumnLayout<RowType> layout;
    private final LayoutInflater inflater;
    /**
     * Set once from createExpandLogic in the constructor; getView, getSelectedRow and
     * createCellHolders check RowExpandController.isValid before using it.
     */
    protected final RowExpandController<RowType, ?, ?> expandLogic;

    /**
     * Sorted copy set by loadRows or setSortColumn; while null, getRows reads fetchRows directly,
     * and clearRows returns it to that state.
     */
    private List<RowType> rows;
    protected final SortingModel<RowType> headerFactory;

    /**
     * Static maps shared by all adapters in the process and keyed by layoutKey; only
     * clearSavedSorting empties them.
     */
    private static Map<String, String> savedSortColumns = new HashMap<String, String>();
    private static Map<String, Boolean> savedSortAscending = new HashMap<String, Boolean>();

    /**
     * When false, notifyRowChanged skips in-place rebinding of a visible row and falls back to a
     * full notifyRowsChanged.
     */
    public static boolean useViewReuse = true;

    /**
     * Timing counters that are only started and stopped while PerfStatsLogger.enabled is true.
     */
    public static Counter notifyTimer = new Counter();
    public static Counter rowTimer = new Counter();
    public static int skippedNotifications = 0;

    /**
     * Runs the onBeforeNotify hook first so subclasses can prepare state before the ListView asks
     * for views again.
     */
    protected Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            onBeforeNotify();
            notifyDataSetChanged();
            if (Control.isAuthenticating()) {
                logDebug("Update", false);
            }
        }
    };

    /**
     * Same notification as notifyRunnable but without the debug log; refreshTable posts it.
     */
    protected Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            onBeforeNotify();
            BaseTableAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Resolved once in the constructor from the theme; getHeaderContainer paints every header
     * container it finds with it.
     */
    private int headerBgColor = -1;

    /**
     * View port is the range of rows which are visible on the screen.
     * They are used when we update rows to optimize UI updates.
     */
    private int viewPortStart = -1;
    /**
     * The end is inclusive: setViewPort(10, 5) stores 10 and 15, and isInViewPort accepts both.
     */
    private int viewPortEnd = -1;

    /**
     * Delay in milliseconds for the pacer; zero makes every notifyRowsChanged with an unchanged
     * row count notify at once.
     */
    private long pace = 0;
    /**
     * Marks that a notification arrived while a paced message was pending; notifyRowsChanged
     * writes it and the pacer handler reads it, possibly from different threads, hence volatile.
     */
    private volatile boolean paceDirty;
    /**
     * Starts at -1 so the first notifyRowsChanged always sees a changed count and skips the pacer.
     */
    private int lastRowCount = -1; // row count when notifyRowsChanged() was called last time. if the number of rows was changed the notification pacer should be skipped

    /**
     * Handler built without a Looper, so it runs on the looper of the thread that creates the
     * adapter. Message 1 marks an open pace window; when it fires, it notifies only if a call came
     * in during the window and does not reschedule itself, so the next call opens a new window.
     */
    private final Handler paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Reads and clears the flag before notifying, so calls that arrive during the
            // notification are recorded afresh.
            boolean paceOff = paceDirty;
            paceDirty = false;
            if (paceOff) {
                notifyRunnable.run();
                if (Control.isAuthenticating()) {
                    logDebug("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    /**
     * Together with inflatedCellCount, these limit the inflate-count log to at most one line per
     * second while authenticating.
     */
    private long lastInflateLogTime = System.currentTimeMillis();
    private int inflatedCellCount = 0;

    /**
     * Wraps a plain Activity in a TableHost so the main constructor only deals with hosts.
     */
    public BaseTableAdapter(Activity activity, int defaultRowLayoutId, boolean addFooterHolder, ColumnLayout<RowType> layout) {
        this(new TableHost.ActivityTableHost(activity), defaultRowLayoutId, addFooterHolder, layout);
    }

    public BaseTableAdapter(ActivityHost activity, int defaultRowLayoutId, boolean addFooterHolder, ColumnLayout<RowType> layout) {
        this(new TableHost.ActivityHostTableHost(activity), defaultRowLayoutId, addFooterHolder, layout);
    }

    /**
     * Calls the overridable createExpandLogic and createHeaderFactory during construction, so
     * subclass overrides run before the subclass's own field initialisers.
     */
    public BaseTableAdapter(TableHost host, int defaultRowLayoutId, boolean addFooterHolder, ColumnLayout<RowType> layout) {
        this.host = host;
        this.defaultRowLayoutId = defaultRowLayoutId;
        this.addFooterHolder = addFooterHolder;
        this.layout = layout;
        Activity activity = host.activity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            AppLog.debug("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        // The sorting model gets this adapter as its listener, so sort events come back through
        // onColumnSorted and onSortChanged.
        headerFactory = createHeaderFactory(activity);
        headerBgColor = UiUtils.resolveThemeColor(activity, table_header_bg);
    }

    public Activity getActivity() {
        return host.activity();
    }

    public ColumnLayout<RowType> getLayout() {
        return layout;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        // Reads fetchRows on every call.
        return fetchRows().size();
    }

    @Override
    public Object getItem(int position) {
        return getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids do not follow a row when sorting moves it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to getRowType, which returns 0 for every row unless a subclass overrides it.
        return getRowType(getRows().get(position));
    }

    protected int getRowType(RowType row) {
        return 0;
    }

    /**
     * Finds a header view by id through the table host.
     * @return found view or null
     */
    protected View findHeaderView(int id) {
        return host.findViewById(id);
    }

    protected List<TableColumn<RowType>> getColumns() {
        return layout.getOrderedColumns();
    }

    public RowType getSelectedRow() {
        // Returns null when the expand logic is null or not valid, otherwise the row the
        // controller reports as expanded in getRows.
        return RowExpandController.isValid(expandLogic) ? expandLogic.getExpandedRow(getRows()) : null;
    }

    protected RowExpandController<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    /**
     * Three cases: no recycled view or a different row type inflates a new view; a layout change
     * with the same row type clears and reuses the view; a match reuses the view and the holders
     * from its tag. New holders are stored in the view tag, then the selection state, expander and
     * cells are bound.
     */
    @Override
    public View getView(int i, View rowView, ViewGroup container) {

        RowType row = getRows().get(i);
        // Both mismatch checks run only when a recycled view was passed in.
        boolean layoutNotMatched = rowView != null && isLayoutMismatched(row, rowView);
        boolean rowTypeNotMatched = rowView != null && isRowTypeMismatched(row, rowView);

        // Kept outside the try so the catch block can log what the recycled view carried.
        ArrayList<CellViewHolder> inHolders = rowView == null ? null : (ArrayList<CellViewHolder>) rowView.getTag();

        try {
            View view;
            ArrayList<CellViewHolder> holders;
            if (rowView == null || layoutNotMatched || rowTypeNotMatched) {
                // Same row type but an outdated layout: the cell container is emptied so fillCells
                // can add fresh cells to the existing view.
                if (layoutNotMatched && !rowTypeNotMatched) {
                    ViewGroup cellContainer = (ViewGroup) rowView.findViewById(cell_container);
                    if (cellContainer != null) {
                        cellContainer.removeAllViews();
                    }
                    view = rowView;
                } else {
                    // Passing the container without attaching gives the inflated root its layout
                    // params; the ListView attaches it itself.
                    view = inflater.inflate(getRowLayoutId(row), container, false);
                }

                // The new list always starts with a LayoutVersionHolder, which isLayoutMismatched
                // later reads from the tag.
                holders = createCellHolders(view, row);
                if (addFooterHolder) {
                    holders.add(new ZebraRowCell(view));
                }
                view.setTag(holders);

                if (Control.isAuthenticating()) {
                    logDebug("Table row inflated", true);
                }
            } else {
                view = rowView;
                holders = inHolders;
            }

            // A selected row hides its CONTENT view and shows the FAKE_ROW view, if the layout has
            // them; onRowInflated runs on the fake row each time it is shown.
            boolean isSelected = isRowSelected(row);

            View content = view.findViewById(CONTENT);
            if (content != null) {
                content.setVisibility(isSelected ? View.GONE : View.VISIBLE);
            }

            View fakeRow = view.findViewById(FAKE_ROW);
            if (fakeRow != null) {
                if (isSelected) {
                    fakeRow.setVisibility(View.VISIBLE);
                    onRowInflated(fakeRow);
                } else {
                    fakeRow.setVisibility(View.GONE);
                }
            }

            if (RowExpandController.isValid(expandLogic)) {
                updateExpander(row, view);
            }

            // Binding uses the list position, so each holder sees the index of the row it draws.
            bindRowCells(view, row, holders, i);
            return view;
        } catch (NullPointerException npe) {
            AppLog.warn("bz80887 error: position=" + i + "; row=" + row);
            AppLog.warn(" layoutVerNotMatched=" + layoutNotMatched + "; rowTypeNotMatched=" + rowTypeNotMatched + "; convertView=" + rowView);
            if (rowView != null && inHolders != null) {
                AppLog.warn(" inHolders=" + inHolders);
                AppLog.warn(" rowLayout=" + getRowLayout(row));
                AppLog.warn(" holders=" + (ArrayList<CellViewHolder>) rowView.getTag());
            }
            throw npe;
        }
    }

    /**
     * Shows the EXPANDER view only for highlighted rows; layouts without one are left alone.
     */
    protected void updateExpander(RowType row, View rowView) {
        View expander = rowView.findViewById(EXPANDER);
        if (expander != null) {
            expander.setVisibility(row.isHighlighted() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isRowSelected(RowType row) {
        return row.isSelected();
    }

    protected int getRowLayoutId(RowType row) {
        return defaultRowLayoutId;
    }

    protected ColumnLayout<RowType> getRowLayout(RowType row) {
        return layout;
    }

    /**
     * The source of rows; getCount calls it each time, and loadRows and setSortColumn sort its
     * result into the rows field.
     */
    protected abstract List<RowType> fetchRows();

    protected boolean isRowTypeMismatched(RowType row, View oldView) {
        return false;
    }

    /**
     * Returns true when the tag has no holders, or when the first holder's layout id or version
     * differs from getRowLayout(row). Example: after loadRows raises the version from 3 to 4, a
     * recycled view tagged with 3 is a mismatch and its cells are rebuilt.
     */
    private boolean isLayoutMismatched(RowType row, View oldView) {

        ArrayList<CellViewHolder> oldCellHolders = (ArrayList<CellViewHolder>) oldView.getTag();
        if (oldCellHolders == null) {
            return true;
        }
        // Relies on the first holder being a LayoutVersionHolder, which createCellHolders adds
        // first on every path, including the failure path.
        LayoutVersionHolder<RowType> layoutVersionHolder = (LayoutVersionHolder<RowType>) oldCellHolders.get(0);

        ColumnLayout<RowType> rowLayout = getRowLayout(row);
        String newLayoutId = rowLayout.getLayoutId();

        if (!AppLog.areEqual(newLayoutId, layoutVersionHolder.getLayoutId())) {
            logDebug("layoutVerNotMatched: layout are different: rowLayout=" + newLayoutId + "; LayoutVersionHolder=" + layoutVersionHolder, true);
            return true;
        }

        int newLayoutVersion = rowLayout.getVersion();
        if (newLayoutVersion != layoutVersionHolder.getVersion()) {
            logDebug("layoutVerNotMatched: same layout but different versions rowLayout.version=" + newLayoutVersion
                    + "; LayoutVersionHolder=" + layoutVersionHolder, true);
            return true;
        }
        return false;
    }

    /**
     * Constructs list of holders out of template row and returns it to caller.
     */
    private ArrayList<CellViewHolder> createCellHolders(View rowView, RowType row) {
        ColumnLayout<RowType> rowLayout = getRowLayout(row);
        // Capacity is the column count plus two, for the version holder and an expander holder.
        ArrayList<CellViewHolder> cellHolders = new ArrayList<CellViewHolder>(rowLayout.getOrderedColumns().size() + 2);
        cellHolders.add(new LayoutVersionHolder<RowType>(rowLayout));
        try {
            fillCells(rowView, row, rowLayout, cellHolders);

            // Expander and child-row holders are only added for rows where isActive2 is true and
            // the expand logic is valid.
            if (row.isActive2() && RowExpandController.isValid(expandLogic)) {
                CellViewHolder expanderCell = expandLogic.createCellForRow(rowView, row);
                if (expanderCell != null) {
                    cellHolders.add(expanderCell);

                    // create child cell holder only if the child rows do have something to show.
                    if (PartitionDetailsView.isPartitionDetailsEnabled()) {
                        int childRowsWidth = getChildRowsWidth();
                        // A width of zero, the default from getChildRowsWidth, means no child rows
                        // holder is created.
                        if (childRowsWidth != 0) {
                            CellViewHolder childRowsHolder = createChildRowsHolder(rowView, rowLayout, childRowsWidth);
                            if (childRowsHolder != null) {
                                cellHolders.add(childRowsHolder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            AppLog.logException(npe);
            cellHolders = new ArrayList<CellViewHolder>();
            cellHolders.add(new LayoutVersionHolder<RowType>(rowLayout));
        }
        return cellHolders;
    }

    /**
     * Subclasses return a nonzero value to get a ChildRowsHolder; ChildRowsHolder passes it to
     * inflate as the layout resource for the child container.
     */
    protected int getChildRowsWidth() {
        return 0;
    }

    /**
     * Returns null, after a warning, when the row view has no child_rows_container_holder, and
     * createCellHolders then adds nothing.
     */
    private CellViewHolder createChildRowsHolder(View rowView, ColumnLayout<RowType> rowLayout, int childRowsWidth) {
        ViewGroup childRowsContainerHolder = (ViewGroup) rowView.findViewById(child_rows_container_holder);

        if (childRowsContainerHolder == null) {
            AppLog.warn("no child_rows_container found");
            return null;
        }

        return new ChildRowsHolder(childRowsContainerHolder, rowLayout, childRowsWidth);
    }

    /**
     * Columns whose isSortable is true get a cell inflated into cell_container, sized as their
     * weight percent of the padded table width plus the extra width from computeCellWidth. Other
     * columns create their holder against the whole row view and stretch to the screen width.
     * Example: table width 1080, padding 40, weight 25, extra 30 gives 260 + 30 = 290.
     */
    void fillCells(View rowView, RowType row, ColumnLayout<RowType> rowLayout, List<CellViewHolder> cellHolders) {

        List<TableColumn<RowType>> columns = rowLayout.getOrderedColumns();
        ViewGroup container = null;
        // Defaults to the shorter screen side, so the layout does not change with orientation
        // unless a subclass overrides it.
        int tableWidth = getTableWidth(host.activity());

        int cellWidth = 0;

        for (TableColumn<RowType> column : columns) {

            boolean cellIsInFixedGroup = column.isSortable();
            CellViewHolder holder = null;

            if (cellIsInFixedGroup) {
                // The container is looked up, cleared and measured only once, for the first
                // qualifying column.
                if (container == null) {
                    container = (ViewGroup) rowView.findViewById(cell_container);
                    if (container == null) {
                        // Skips only this column; the container stays null, so the next qualifying
                        // column tries the lookup again.
                        continue; // We are not able to do anything here.
                    }
                    container.removeAllViews();
                    cellWidth = computeCellWidth(columns, container);
                    tableWidth -= getHorizontalPadding(container);
                }
                // The layout resource for the cell is the value returned by getSortPriority.
                int resid = column.getSortPriority();
                View cellView = inflater.inflate(resid, container, false);
                if (Control.isAuthenticating()) {
                    inflatedCellCount += 1;
                    long now = System.currentTimeMillis();
                    long diff = now - lastInflateLogTime;
                    if (diff > 1000) {
                        logDebug("inflated " + inflatedCellCount + " cells in " + diff + "ms", true);
                        inflatedCellCount = 0;
                        lastInflateLogTime = now;
                    }
                }
                container.addView(cellView);
                holder = createCell(column, cellView);

                // Width-limited cells are capped at the padded table width.
                if (holder instanceof WidthLimitedCell) {
                    ((WidthLimitedCell) holder).setMaxWidth(tableWidth);
                }

                // Every cell view gets the same fixed id constant.
                cellView.setId(1862861109);

                // Sets the column's alt key plus ".cell" as the content description for the cell
                // view.
                UiUtils.setContentDescriptionPair(cellView, null, column.getAltKey() + ".cell");

                int colWidth = column.getWidthWeight() * tableWidth / 100;
                cellView.getLayoutParams().width = colWidth + cellWidth;
            } else {
                // Columns outside the cell container let their holder create its own view in the
                // row; a null view just keeps its existing width.
                holder = createCell(column, rowView);
                View cellView = holder.createCellForRow(rowView, row);
                if (cellView != null) {
                    cellView.getLayoutParams().width = UiUtils.getScreenWidth(host.activity());
                }
            }

            UiUtils.fixExpanderWidth(rowView);

            // cellWidth stays zero until a cell container has been found, so only rows with one
            // pass extra width to resizable cells.
            if (cellWidth > 0 && holder instanceof ResizableCell) {
                ((ResizableCell) holder).setExtraWidth(cellWidth);
            }
            cellHolders.add(holder);
        }
    }

    protected CellViewHolder createCell(TableColumn<RowType> column, View rowView) {
        return column.createHolder(rowView);
    }

    /**
     * Returns the extra width each isSortable column gets when the screen is wider than the table.
     * Example: table 1080 and padding 40 give 1040; min widths of all columns total 240, leaving
     * 800; weights 30 and 20 use 240 + 160 = 400; screen 1920 minus padding gives 1880, so each
     * column gets (1880 - 400) / 2 = 740. Returns zero when no column qualifies or the screen is
     * not wider.
     */
    protected int computeCellWidth(List<TableColumn<RowType>> columns, ViewGroup container) {
        int hPadding = getHorizontalPadding(container);
        int freeWidth = getTableWidth(host.activity()) - hPadding;
        int columnsMinWidth = freeWidth;
        int screenColumnsWidth = UiUtils.getScreenWidth(host.activity()) - hPadding;
        for (TableColumn<RowType> column : columns) {
            columnsMinWidth -= column.getMinWidth();
        }
        int fixedColumnsCount = 0;
        int fixedColumnsWidth = 0;
        for (TableColumn<RowType> column : columns) {
            if (column.isSortable()) {
                int colWidth = column.getWidthWeight() * columnsMinWidth / 100;
                fixedColumnsWidth += colWidth;
                fixedColumnsCount += 1;
            }
        }
        if (fixedColumnsCount > 0 && screenColumnsWidth > fixedColumnsWidth) {
            return (screenColumnsWidth - fixedColumnsWidth) / fixedColumnsCount;
        }
        return 0;
    }

    protected static int getHorizontalPadding(ViewGroup parent) {
        return parent.getPaddingRight() + parent.getPaddingLeft();
    }

    /**
     * Binds every holder, including the version holder whose bind does nothing; a holder that
     * supplies an overlay view gets the header laid out on that overlay for this row.
     */
    protected void bindRowCells(View rowView, RowType row, ArrayList<CellViewHolder> cellHolders, int position) {
        for (CellViewHolder holder : cellHolders) {
            holder.bind(position, row);
            View overlay = holder.createOverlay(rowView, row);
            if (overlay != null) {
                bindHeader(overlay, row);
            }
        }
    }

    protected void onRowInflated(View rowView) {
    }

    /**
     * The flag decides whether AppLog also surfaces the message on screen.
     */
    private static void logDebug(String text, boolean showOnUI) {
        AppLog.logWithFlag("BaseTableAdapter:" + text, showOnUI);
    }

    /**
     * Sets the delay in milliseconds between paced notifications.
     * Zero pace means immediate notification without pacing.
     * Has no effect while paceDisabled is set.
     * @param pace delay in milliseconds
     */
    public void setPace(long pace) {
        if (paceDisabled) return;
        if (pace != this.pace) {
            if (paceHandler.hasMessages(1)) {
                paceHandler.removeMessages(1);
                paceHandler.sendEmptyMessageDelayed(1, pace);
            }
        }
        this.pace = pace;
        if (Control.isAuthenticating()) {
            logDebug("Pace set to:" + pace, false);
        }
    }

    /**
     * When the row count changed or the pace is zero, notifies at once. Otherwise the first call
     * notifies and opens a pace window; later calls in the window only set paceDirty, and the
     * handler sends one update when the window ends. Example: pace 500, calls at 0, 100 and 300 ms
     * give one update at once and one at 500 ms.
     */
    public void notifyRowsChanged() {

        int rowCount = fetchRows().size();
        if (fetchRows().size() != lastRowCount) {
            if (Control.isAuthenticating()) {
                logDebug("rows num changed - notify without pace (" + lastRowCount + "->" + rowCount + ")", true);
            }

            runOnUiThread(notifyRunnable);
        } else {
            if (pace == 0) {
                runOnUiThread(notifyRunnable);
            } else {

                if (!paceHandler.hasMessages(1)) {
                    // no paced update pending - notify now and start the pacer
                    runOnUiThread(notifyRunnable);
                    paceDirty = false;
                    paceHandler.sendEmptyMessageDelayed(1, pace);
                    if (Control.isAuthenticating()) {
                        logDebug("Table executed pacer started", true);
                    }
                } else {
                    paceDirty = true;
                }
            }
        }
        // Updated after each call, so only the first call after a count change bypasses the pacer.
        lastRowCount = rowCount;
    }

    public void runOnUiThread(Runnable r) {
        host.runOnUiThread(r);
    }

    /**
     * Callers pass the first visible row and the number of visible rows; the index checks below
     * then skip full notifications for rows outside this range.
     */
    public void setViewPort(int firstRow, int visibleRows) {
        viewPortStart = firstRow;
        viewPortEnd = firstRow + visibleRows;
        if (Control.isAuthenticating()) {
            logDebug("View port set:" + viewPortStart + "-" + viewPortEnd, false);
        }
    }

    protected boolean hasViewPort() {
        return viewPortStart != -1;
    }

    private boolean isInViewPort(int idx) {
        return idx <= viewPortEnd && idx >= viewPortStart;
    }

    /**
     * When a ListView is set, posts a task that finds the row in getRows and, if it is on screen,
     * rebinds its existing child view in place by calling getView with that view, avoiding a full
     * notify. Off-screen rows are ignored and only counted; a row not found in the list goes to
     * notifyRowIfVisible.
     */
    public void notifyRowChanged(final RowType row) {
        if (PerfStatsLogger.enabled) notifyTimer.start();

        if (listView != null) {

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (PerfStatsLogger.enabled) rowTimer.start();
                    int rowIdx = getRows().indexOf(row);
                    if (rowIdx >= 0) {
                        int first = listView.getFirstVisiblePosition();
                        int last = listView.getLastVisiblePosition();
                        if (rowIdx >= first && rowIdx <= last) {
                            if (useViewReuse) {
                                // Child views are indexed from the first visible position, so the
                                // row at position 12 with 10 first visible is child 2.
                                View v = listView.getChildAt(rowIdx - first);
                                if (v != null) {
                                    // A child tagged as a footer view means the list children and
                                    // the adapter positions disagree, so a full notification is
                                    // used instead.
                                    if (v.getTag(atws.shared.ResourceIds.is_footer_view_key) == null) {
                                        getView(rowIdx, v, listView);
                                    } else {
                                        AppLog.debug("list-adapter not in sync, notifySingleRow ignored");
                                        notifyRowsChanged();
                                    }
                                }
                            } else {
                                notifyRowsChanged();
                            }
                        } else if (PerfStatsLogger.enabled) skippedNotifications++;
                    } else {
                        notifyRowIfVisible(row);
                    }

                    if (PerfStatsLogger.enabled) rowTimer.stop();
                }
            };

            runOnUiThread(r);

        } else {
            notifyRowIfVisible(row);
        }
        if (PerfStatsLogger.enabled) notifyTimer.stop();
    }

    /**
     * Without a view port, notifies all rows. With one, the row's index is looked up on the UI
     * thread; a missing row gives -1, which a set view port never contains, so nothing is
     * notified.
     */
    public void notifyRowIfVisible(final RowType row) {
        if (!hasViewPort()) {
            notifyRowsChanged();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int idx = getRows().indexOf(row);
                    if (isInViewPort(idx)) {
                        notifyRowsChanged();
                    }
                }
            });
        }
    }

    /**
     * An empty array or an unset view port notifies at once; otherwise a single full notification
     * is sent if any index falls in the view port.
     */
    public void notifyRowIndexesChanged(final int[] indexes) {
        if (viewPortStart == -1 || indexes.length == 0) {
            notifyRowsChanged();
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (int index : indexes) {
                        if (isInViewPort(index)) {
                            notifyRowsChanged();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same as notifyRowIndexesChanged for a single index.
     */
    public void notifyRowIndexChanged(final int index) {
        if (viewPortStart == -1) {
            notifyRowsChanged();
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isInViewPort(index)) {
                        notifyRowsChanged();
                    }
                }
            });
        }
    }

    /**
     * Requires the UI thread and posts refreshRunnable through the host.
     */
    public void refreshTable() {
        UiUtils.checkUiThread();
        runOnUiThread(refreshRunnable);
    }

    @Override
    public void updateHeader() {
        // A null header makes getHeaderContainer look the container up through the host.
        updateHeaderView((View) null);
    }

    public void updateHeaderView(final View header) {
        bindHeader(header, null);
    }

    /**
     * Skips the layout when the header container's tag already holds the adapter layout's current
     * version; only the version is compared, not the layout id. With no row, the host header's
     * column widths are also set from the screen width; with a row, that row's layout is used for
     * the header cells.
     */
    public void bindHeader(final View header, RowType row) {
        ColumnLayout<RowType> forBinding = null;
        View headerContainer = getHeaderContainer(header);
        if (headerContainer != null) {
            LayoutVersionHolder<RowType> tag = (LayoutVersionHolder<RowType>) headerContainer.getTag();
            if (tag == null || tag.getVersion() != layout.getVersion()) {
                headerContainer.setTag(new LayoutVersionHolder<RowType>(layout));
            } else {
                return;
            }
        }

        if (row == null) {
            setColumnWidths(UiUtils.getScreenWidth(host.activity()));
        } else {
            forBinding = getRowLayout(row);
        }
        layoutHeader(header, forBinding);
    }

    /**
     * Shared by fillCells, computeCellWidth and layoutHeader, so overriding it changes row cells
     * and header cells together.
     */
    protected int getTableWidth(Context context) {
        return UiUtils.getShorterScreenSide(context);
    }

    /**
     * Holder that shows an expanded row's children as small rows inside the parent row view; it
     * has no cell view of its own.
     */
    private class ChildRowsHolder extends CellViewHolder {

        private final ViewGroup childRowsContainer;
        private final ColumnLayout layout;
        private final List<ChildRowHolder> childHolders = new ArrayList<ChildRowHolder>();
        private final View container;

        public ChildRowsHolder(ViewGroup childRowsContainerHolder, ColumnLayout rowLayout, int containerWidth) {
            super(null); // we do not have any cells here.
            layout = rowLayout;
            childRowsContainerHolder.removeAllViews();
            // With attachToRoot true, inflate returns the holder view itself, so container is the
            // view whose visibility rebuildChildRows toggles.
            container = inflater.inflate(containerWidth, childRowsContainerHolder, true);
            childRowsContainer = (ViewGroup) container.findViewById(child_rows_container);
        }

        /**
         * Drops every child holder and view and inflates one view per child with getRowLayoutId;
         * an empty list hides the container instead.
         */
        private void rebuildChildRows(List<RowType> children) {
            childHolders.clear();
            childRowsContainer.removeAllViews();

            if (children.isEmpty()) {
                container.setVisibility(View.GONE);
            } else {
                for (final RowType row : children) {
                    int childRowId = getRowLayoutId(row);
                    View childView = inflater.inflate(childRowId, childRowsContainer, false);
                    childRowsContainer.addView(childView);
                    ChildRowHolder holder = new ChildRowHolder(childView, row);
                    childHolders.add(holder);
                }
                container.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void bind(Row row) {
            // Rows that are not highlighted leave the previous child views untouched.
            if (row.isHighlighted()) {
                List<RowType> newChildRows = (List<RowType>)row.getChildren();

                int newSize = newChildRows.size();
                int oldSize = childHolders.size();
                int rowsSize = childRowsContainer.getChildCount();

                // rebuild the child holders unless the current ones can be reused
                if (newSize != oldSize || oldSize != rowsSize) {
                    rebuildChildRows(newChildRows);
                }

                // bind each child row
                int index = 0;
                for (RowType r : newChildRows) {
                    ChildRowHolder holder = childHolders.get(index);
                    holder.bind(index, r);
                    index++;
                }
            }
        }

        /**
         * One child row: its cells come from the enclosing adapter's fillCells using the parent's
         * layout, and a click paints the header background colour and passes the child row to
         * onRowClicked.
         */
        private class ChildRowHolder extends CellViewHolder {

            private final int rowBgColor;
            private final RowType row;
            private final List<CellViewHolder> cellHolders = new ArrayList<CellViewHolder>();

            public ChildRowHolder(View childView, RowType childRow) {
                super(childView);
                row = childRow;
                rowBgColor = UiUtils.getThemeColorForView(childView, table_header_bg);
                fillCells(childView, row, layout, cellHolders);
                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundColor(rowBgColor);
                        onRowClicked(row);
                    }
                });
            }

            @Override
            public void bind(int index, Row row) {
                for (CellViewHolder cell: cellHolders) {
                    cell.bind(index, row);
                }
            }

            @Override
            public void bind(Row cell) {
            }
        }
    }

    /**
     * Hook for clicks on child rows; does nothing by default.
     */
    protected void onRowClicked(RowType row) {

    }

    /**
     * Added to the header filler width, but only when the header does not already exceed the
     * content width.
     */
    protected int getExtraWidth() {
        return 0;
    }

    /**
     * A null header means the host's own header; a found container is repainted with the theme
     * header colour on every lookup.
     */
    private ViewGroup getHeaderContainer(View header) {
        ViewGroup headerContainer = (ViewGroup) (header == null ? findHeaderView(header_container) : header.findViewById(header_container));
        if (headerContainer != null) {
            headerContainer.setBackgroundColor(headerBgColor);
        }
        return headerContainer;
    }

    /**
     * Lays out the adapter's own layout without the version check that bindHeader applies.
     */
    private void resetHeader(View header) {
        layoutHeader(header, (ColumnLayout<RowType>)null);
    }

    /**
     * Builds a header cell for each isSortable column in the same order as the row cells. Each
     * width is its weight percent of the padded table width plus the shared extra width and the
     * column's minimum. Example: table 1080, padding 40, weight 25, extra 30, minimum 60 gives 260
     * + 30 + 60 = 350. The widths are summed for the filler, and nothing happens when the table
     * width is zero or no container exists.
     */
    private void layoutHeader(View header, ColumnLayout<RowType> forBinding) {
        int tableWidth = getTableWidth(host.activity());

        if (tableWidth <= 0) {
            return;
        }
        ColumnLayout<RowType> currLayout = forBinding == null ? layout : forBinding;
        List<TableColumn<RowType>> columns = currLayout.getOrderedColumns();
        int columnGap = AppResources.getDimensionPixels(table_header_column_gap);

        int cellIndex = 0;
        ViewGroup container = null;
        View anchor = null;
        int cellWidth = 0;
        int width = 0;

        // Map of sortable column to its header title.
        Map<TableColumn, TextView> titles = new HashMap<TableColumn, TextView>();

        for (TableColumn<RowType> column : columns) {
            if (!column.isSortable()) {
                continue;
            }
            if (container == null) {
                container = getHeaderContainer(header);
                if (container == null) {
                    return;
                }
                // Clears only the vertical padding; the start and end padding stay and are
                // subtracted from the table width below.
                container.setPadding(container.getPaddingStart(), 0, container.getPaddingEnd(), 0);
                anchor = container.findViewById(AppResources.ViewIds.anchor);
                // An existing anchor is detached with everything else and added back, so it stays
                // the first child.
                container.removeAllViews();
                cellWidth = computeCellWidth(columns, container);
                tableWidth -= getHorizontalPadding(container);
                if (anchor != null) {
                    container.addView(anchor);
                    anchor.setPadding(anchor.getPaddingStart(), columnGap, anchor.getPaddingEnd(), columnGap);
                }
            }
            // When the container had no anchor, one is created before the first header cell so the
            // label baseline rules have a target.
            if (anchor == null && cellIndex == 0) {
                addHeaderAnchor(container);
                anchor = container.findViewById(AppResources.ViewIds.anchor);
                anchor.setPadding(anchor.getPaddingStart(), columnGap, anchor.getPaddingEnd(), columnGap);
            }
            View headerCell = createHeaderCell(column);
            TextView columnLabel = (TextView) headerCell.findViewById(column.getDefaultType());

            if (columnLabel != null) {
                titles.put(column, columnLabel);
            }

            // Ids rise by one per cell, which lets layoutHeaderCell place each cell right of the
            // id one lower.
            headerCell.setId(1862861109 + cellIndex);
            container.addView(headerCell);
            int cellSizeInDp = column.getWidthWeight() * tableWidth / 100 + cellWidth + column.getMinWidth();
            width += cellSizeInDp;
            layoutHeaderCell(container, headerCell, cellSizeInDp);
            column.applyTo(columnLabel);
            cellIndex++;
        }
        // After the loop the container may still be null when no column was isSortable;
        // addHeaderFiller returns in that case.
        addHeaderFiller(container, width);
        if (getLayout().isTradingLayout()) {
            BaseFixedColumnTableRowAdapter.adjustHeaderTextSize(titles, host);
        }
    }

    /**
     * Sets the width and RelativeLayout rules: a cell that is the container's only child aligns to
     * the parent's left, any other goes right of the view whose id is one lower. TextView cells
     * are also baseline-aligned to the anchor id and padded.
     */
    private static void layoutHeaderCell(ViewGroup container, View headerCell, int cellWidth) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerCell.getLayoutParams();
        params.width = cellWidth;
        if (headerCell instanceof TextView) {
            params.addRule(RelativeLayout.ALIGN_BASELINE, anchor);
            headerCell.setPadding(headerCell.getPaddingStart(), AppResources.getDimensionPixels(component_med1_gap), headerCell.getPaddingEnd(), AppResources.getDimensionPixels(table_header_column_gap));
        }
        if (container.getChildCount() == 1) {
            // -1 is RelativeLayout.TRUE, the value these verb rules expect.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, headerCell.getId() - 1);
        }
    }

    /**
     * Inflated without a parent and then added, so it gets the container's default RelativeLayout
     * params, which are then centred vertically and aligned to the right.
     */
    private void addHeaderAnchor(ViewGroup container) {
        View anchor = inflater.inflate(table_header_anchor, null, false);
        container.addView(anchor);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    }

    /**
     * Inflates the layout given by getHeaderStyle and finds the label by getDefaultType; the label
     * is bound to the sorting model, and a missing label only logs a warning, so the cell is still
     * returned.
     */
    protected View createHeaderCell(TableColumn<RowType> column) {
        int headerStyle = column.getHeaderStyle();
        View header = inflater.inflate(headerStyle, null, false);
        TextView columnLabel = (TextView) header.findViewById(column.getDefaultType());
        if (columnLabel == null) {
            AppLog.warn("no headerCell for column " + column.getAltKey() + " found");
        } else {
            headerFactory.bindHeaderView(columnLabel, column);
        }
        return header;
    }

    /**
     * Adds a 10-pixel-high blank view to fill the space the header cells leave. Example: screen
     * 1080 minus 40 padding is 1040; header cells totalling 900 leave 140, plus getExtraWidth. A
     * header wider than the content gets no filler.
     */
    protected void addHeaderFiller(ViewGroup container, int headerWidth) {
        if (container == null) {
            return;
        }
        int cellCount = container.getChildCount();
        int contentWidth = UiUtils.getScreenWidth(host.activity()) - getHorizontalPadding(container);
        int diff = contentWidth - headerWidth;
        if (diff >= 0) {
            diff += getExtraWidth();
            if (diff > 0) {
                View filler = new View(container.getContext());
                container.addView(filler);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) filler.getLayoutParams();
                lp.width = diff;
                lp.height = 10;
                // The target id is derived from the child count taken before the filler is added.
                lp.addRule(RelativeLayout.RIGHT_OF, 1862861109 + cellCount - 1 - 1);
            }
        }
    }

    /**
     * Sizes the host's header labels for columns that are not isSortable and have a non-negative
     * style id. A SortIndexProvider column with sort index n takes its own width and absorbs the
     * widths of the next n - 1 labels, which get width zero. Example: total 1000, weights 20, 10
     * and 15, index 3 gives 200 + 100 + 150 = 450.
     */
    public void setColumnWidths(int totalWidth) {
        if (totalWidth <= 0) {
            return;
        }
        int holder = 0;
        ViewGroup.LayoutParams holderParams = null;
        for (TableColumn<RowType> column : layout.getOrderedColumns()) {
            if (column.isSortable()) {
                continue;
            }
            int columnStyleId = column.getColumnStyle();
            if (columnStyleId < 0) {
                continue;
            }
            String header = column.getSelectedLabel();
            TextView columnLabel = (TextView) findHeaderView(columnStyleId);

            if (columnLabel == null) {
                logDebug("unable to find header for " + header, false);
                continue;
            }
            columnLabel.setText(header.toUpperCase());
            // Columns with several labels, or labels that are FixedColumnTextView, only get a
            // minimum width, and only when enabled.
            if (!column.hasMultipleLabels() && !(columnLabel instanceof FixedColumnTextView)) {
                ViewGroup.LayoutParams params = columnLabel.getLayoutParams();
                int width = column.getWidthWeight() * totalWidth / 100;
                if (holderParams != null && holder > 0) {
                    params.width = 0;
                    holderParams.width += width;
                    if (--holder < 1) {
                        holderParams = null;
                    }
                } else {
                    params.width = width;
                    if (column instanceof TableColumn.SortIndexProvider) {
                        holder = (((TableColumn.SortIndexProvider) column).getSortIndex() - 1);
                        holderParams = params;
                    }
                }
            } else if (column.isEnabled()) {
                int width = column.getWidthWeight() * totalWidth / 100;
                columnLabel.setMinimumWidth(width);
            }
            columnLabel.setGravity(column.getGravity());
        }
    }

    /**
     * Advances the label of the first column that has several labels and refreshes the header;
     * later such columns are left unchanged.
     */
    public void resetSort() {
        for (TableColumn<RowType> column : layout.getOrderedColumns()) {
            if (column.hasMultipleLabels()) {
                column.nextLabel();
                updateHeader();
                return;
            }
        }
    }

    /**
     * Linear scan of getRows; returns the first matching position or -1.
     */
    public int indexOfRow(RowMatcher<RowType> rowMathcer) {
        List<RowType> rws = getRows();
        for (int i = 0; i < rws.size(); i++) {
            if (rowMathcer.matches(rws.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores its arguments and always returns true; rows are reloaded through applyRowsChange.
     */
    @Override
    public boolean onColumnSorted(final TableColumn<RowType> col, Boolean asc, boolean force) {
        applyRowsChange();
        return true;
    }

    @Override
    public boolean onSortChanged(TableColumn<RowType> col, Boolean asc, boolean force) {
        return onColumnSorted(col, asc, force);
    }

    @Override
    public void onTableChanged() {
        notifyDataSetChanged();
    }

    /**
     * Animated adapters with a dispatcher reload rows through a task posted on it and notify on
     * the UI thread; otherwise rows are reloaded and notified in this call.
     */
    protected void applyRowsChange() {
        EventDispatcher dispatcher = Control.getInstance().getLoginParams();
        if (isAnimated() && dispatcher != null) {
            runAnimatedRefresh(dispatcher);
        } else {
            reloadRows();
        }
    }

    private void reloadRows() {
        loadRows();
        notifyRowsChanged();
    }

    private void runAnimatedRefresh(EventDispatcher dispatcher) {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                loadRows();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked first so no notification or header layout
                        // happens once the host no longer has an activity.
                        if (getActivity() != null) {
                            notifyRowsChanged();
                            resetHeader(null);
                        }
                    }
                });
            }
        });
    }

    protected boolean isAnimated() {
        return false;
    }

    /**
     * Sorting into the cached list and raising the layout version makes every recycled row view a
     * mismatch, so all cells are rebuilt on the next getView.
     */
    protected void loadRows() {
        final List<RowType> fetched = fetchRows();
        rows = headerFactory.sortRows(fetched);
        getLayout().incrementVersion();
    }

    public List<RowType> getRows() {
        return rows == null ? fetchRows() : rows;
    }

    protected void clearRows() {
        rows = null;
    }

    /**
     * The sort state is always set, even for an unknown column; the rows are only re-sorted by
     * rank when a column name is given.
     */
    protected void setSortColumn(String colName, Boolean ascending) {
        TableColumn<RowType> column = layout.findColumnById(colName);
        headerFactory.setSortState(column, ascending, false);

        if (colName != null) {
            List<RowType> fetchedRows = fetchRows();
            rows = headerFactory.sortRowsByRank(fetchedRows);
        }
    }

    /**
     * A layout with no saved entry passes null column and null direction to setSortColumn.
     */
    protected void restoreSorting(String sortingLayout) {
        String layout = layoutKey(sortingLayout);
        if (AppLog.isEmptyText(layout)) {
            return;
        }
        setSortColumn(savedSortColumns.get(layout), savedSortAscending.get(layout));
    }

    protected void saveSorting(String sortingLayout, String colName, Boolean ascending) {
        String layout = layoutKey(sortingLayout);
        if (AppLog.isEmptyText(layout)) {
            AppLog.warn("Failed to save sorting since layout is unknown.");
            return;
        }
        savedSortColumns.put(layout, colName);
        savedSortAscending.put(layout, ascending);
    }

    /**
     * Joins the layout type id and the given name with an underscore, for example "A" and "x" give
     * "A_x"; an empty name gives just "A", and a null layout gives null.
     */
    private String layoutKey(String sortingLayout) {
        ColumnLayout<RowType> cl = getLayout();
        if (cl == null) {
            return null;
        }
        String layoutId = cl.getLayoutType().getTypeId();
        return AppLog.hasText(sortingLayout) ? layoutId + "_" + sortingLayout : layoutId;
    }

    public static void clearSavedSorting() {
        savedSortColumns.clear();
        savedSortAscending.clear();
    }

    /**
     * The given list is only passed to collapseExpanded; the cached rows field is not replaced.
     */
    public void setRows(List<RowType> rows) {
        if (RowExpandController.isValid(expandLogic)) {
            expandLogic.collapseExpanded(rows);
            notifyDataSetChanged();
        }
    }

    protected RowExpandController<RowType, ?, ?> createExpandLogic() {
        // The default controller is the shared NULL_CONTROLLER.
        return RowExpandController.NULL_CONTROLLER;
    }

    public RowType selectRow(List<RowType> rows) {
        return expandLogic.getExpandedRow(rows);
    }

    public boolean canExpand(int pos) {
        // Result comes from the controller's expandAt for the position in getRows.
        return expandLogic.expandAt(pos, getRows());
    }

    public boolean canCollapse(int pos) {
        return expandLogic.expandAt(pos, getRows());
    }

    /**
     * Passes the task, the current rows and the host to the controller's applyExpanderData.
     */
    public void applyRowSorting(Callback task) {
        expandLogic.applyExpanderData(task, getRows(), host);
    }

    /**
     * Posted to the UI thread so the controller changes expansion on the same thread that draws
     * the rows.
     */
    public void updateRowExpansion(final String detailRef, final int rowId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expandLogic.expandRow(getRows(), detailRef, rowId);
            }
        });
    }

    protected SortingModel<RowType> createHeaderFactory(Context activity) {
        return new SortingModel<RowType>(activity, this);
    }

    /**
     * Hook run just before each adapter notification; does nothing by default.
     */
    protected void onBeforeNotify() {
    }

    public void onDataReset() {
        // Do nothing in here. However can be implemented in derivatives.
    }

    /**
     * Snapshot of a layout's id and version taken when a holder list is built; it is always the
     * first holder, binds nothing, and lets isLayoutMismatched and bindHeader detect outdated
     * views.
     */
    private static class LayoutVersionHolder<RowType extends Row> extends CellViewHolder {
        private final String layoutId;
        private final int layoutVersion;

        private int getVersion() {
            return layoutVersion;
        }

        private String getLayoutId() {
            return layoutId;
        }

        public LayoutVersionHolder(ColumnLayout<RowType> layout) {
            super(null);
            this.layoutId = layout.getLayoutId();
            this.layoutVersion = layout.getVersion();
        }

        @Override
        public void bind(Row obj) {
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + layoutId + '\'' +
                    ", version=" + layoutVersion +
                    '}'
                    ;
        }
    }
}
