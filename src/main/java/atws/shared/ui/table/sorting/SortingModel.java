/*
 * Holds a table's sort state: the current column, direction and absolute flag, plus the previous
 * column's values used as a tie breaker. Header clicks go through toggleSort, which moves to the
 * next state and asks the host to accept it with onSortChanged. If the host refuses, all fields
 * roll back, and the host is then told the table changed. sortRows uses this state to return
 * ordered copies through the column's comparator, and sortRowsByRank orders RankedRow rows by
 * rank. In both, rows the host reports as selected are pinned last.
 */
package atws.shared.ui.table.sorting;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import app.table.Row;

import atws.shared.localization.AppResources;
import atws.shared.row.WebAppColumn;
import atws.shared.ui.table.SortableHeaderView;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableListener;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortingModel<RowType extends Row> {

    /** Sort column in the columns list by which the rows should sorted. */
    private TableColumn<RowType> sortColumn;

    /** Alternate Sort column in the columns list by which the rows should sorted if equal sortColumn values found. */
    private TableColumn<RowType> prevSortColumn;

    /** Controls ascending and descending sorting direction. */
    private Boolean forwardSorted;

    /** Controls ascending and descending sorting direction for prevSortColumn. */
    private Boolean prevForwardSorted;

    /**
     * True when the current sort is by absolute value; toggleSort sets it true only for columns
     * reporting server absolute sorting. It is passed to the host and header views but is not read
     * by sortRows.
     */
    private boolean absSorted;
    private boolean prevAbsSorted;
    /**
     * Set before the host is told of a change, so the next bind of the sorted column's header
     * animates; cleared after that bind or when the host rejects the change.
     */
    private boolean animatePending;
    private final TableListener<RowType> host;
    /**
     * The three colours are resolved from the theme once, in the constructor.
     */
    private final int negativeButtonColor;
    private final int iconTint;
    private final int outdatedColor;
    /**
     * When false, cycling a column never reaches the unsorted state: resetDirection goes back to
     * ascending instead.
     */
    private final boolean allowUnsort;

    @Override
    public String toString() {
        return "SortingModel[forwardSorted=" + forwardSorted + "; sortColumn=" + sortColumn + "]";
    }

    public boolean isSorted() {
        // Both fields are needed, because a column stays set as sortColumn with a null direction
        // after being cycled to unsorted.
        return sortColumn != null && forwardSorted != null;
    }

    public TableColumn getSortColumn() {
        return sortColumn;
    }

    public int getDirection() {
        // Returns 1 for ascending and -1 otherwise, including when unsorted; sortRows calls it
        // only after checking that a direction is set.
        return (forwardSorted != null && forwardSorted) ? 1 : -1;
    }

    public void requestSortAnimation() {
        animatePending = true;
    }

    protected boolean allowsUnsort() {
        return allowUnsort;
    }

    public String getSortState() {
        // Example: ascending on a column whose display key is K gives "+K", descending gives "-K",
        // and a missing column or direction gives "u".
        return forwardSorted != null && sortColumn != null ? (forwardSorted ? "+" : "-") + sortColumn.getDisplayKey() : "u";
    }

    public SortingModel(Context ctx, TableListener<RowType> host) {
        this(ctx, host, true);
    }

    public SortingModel(Context ctx, TableListener<RowType> host, boolean allowsUnsort) {
        this.host = host;
        allowUnsort = allowsUnsort;
        negativeButtonColor = UiUtils.resolveThemeColor(ctx, AppResources.ColorIds.combo_builder_negative_button_color);
        iconTint = UiUtils.resolveThemeColor(ctx, AppResources.ColorIds.icon_tint);
        outdatedColor = UiUtils.resolveThemeColor(ctx, AppResources.ColorIds.sort_outdated);
    }

    /**
     * Replaces the current state directly, without notifying the host and without touching the
     * previous tie-breaker column.
     */
    public void setSortState(TableColumn<RowType> tableColumn, Boolean fw, boolean abs) {
        sortColumn = tableColumn;
        forwardSorted = fw;
        absSorted = abs;
    }

    /**
     * Clears only the primary sort, keeping the previous column and direction, and writes rank -1
     * into every RankedRow in the list.
     */
    public void resetSort(List<RowType> orders) {
        sortColumn = null;
        forwardSorted = null;
        for (RowType row : orders) {
            if (row instanceof RankedRow) {
                ((RankedRow) row).setRank(-1);
            }
        }
    }

    /**
     * Only columns with an action handler become clickable and show sort state, while every header
     * gets its content description.
     */
    public void bindHeaderView(TextView tv, final TableColumn<RowType> column) {
        if (column.hasActionHandler()) {
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSort(column);
                }
            });
            if (column.equals(sortColumn)) {
                // A null direction here means the column was cycled to unsorted, so its header is
                // drawn with a transparent background.
                boolean sorted = forwardSorted != null;
                if (animatePending && sorted && (tv instanceof SortableHeaderView)) {
                    ((SortableHeaderView) tv).animateSortChange(iconTint, outdatedColor, forwardSorted, absSorted);
                } else {
                    applyHeaderSorting(tv, forwardSorted, absSorted, sorted ? outdatedColor : Color.TRANSPARENT);
                }
                // Cleared after the sort column is bound, so an animation runs once per change.
                animatePending = false;
            } else if (column instanceof WebAppColumn && ((WebAppColumn) column).isServerSorting()) {
                // Server-sorted columns other than the current one show the negative button colour
                // with no direction.
                applyHeaderSorting(tv, null, false, negativeButtonColor);
            }
        }
        UiUtils.setContentDescriptionPair((View) tv, column.getSelectedLabel(), column.getAltKey());
    }

    private void applyHeaderSorting(TextView tv, Boolean sortFwd, boolean sortAbs, int color) {
        if (tv instanceof SortableHeaderView) {
            ((SortableHeaderView) tv).setSorting(color, sortFwd, sortAbs);
        } else {
            tv.setBackgroundColor(color);
        }
    }

    public void toggleSort(TableColumn<RowType> column) {
        AppLog.info("onSort " + column);
        // Snapshot of all six sort fields, so that a change the host rejects can be undone.
        TableColumn<RowType> tmpprevSortColumn = prevSortColumn;
        TableColumn<RowType> tmpsortColumn = sortColumn;
        Boolean tmpforwardSorted = forwardSorted;
        boolean tmpabsSorted = absSorted;
        Boolean tmpprevForwardSorted = prevForwardSorted;
        boolean tmpprevAbsSorted = prevAbsSorted;
        // A new column demotes the current one, with its direction and absolute flag, to tie
        // breaker, and starts ascending and non-absolute.
        if (!column.equals(sortColumn)) {
            prevSortColumn = sortColumn;
            sortColumn = column;
            prevForwardSorted = forwardSorted;
            forwardSorted = Boolean.TRUE;
            prevAbsSorted = absSorted;
            absSorted = false;
            AppLog.info("sorting changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn
                    + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted + ", absSorted=" +
                    absSorted + ", prevAbsSorted=" + prevAbsSorted);
        } else {
            // Clicks on the same column cycle unsorted, ascending, descending, then for server
            // absolute columns absolute ascending and absolute descending, then back to unsorted,
            // or to ascending when unsort is not allowed.
            if (forwardSorted == null) {
                forwardSorted = Boolean.TRUE;
            } else if (absSorted) {
                if (forwardSorted) {
                    forwardSorted = Boolean.FALSE;
                } else {
                    absSorted = false;
                    resetDirection();
                }
            } else if (forwardSorted) {
                forwardSorted = Boolean.FALSE;
            } else {
                if ((column instanceof WebAppColumn) && ((WebAppColumn) column).isServerAbsSorting()) {
                    forwardSorted = Boolean.TRUE;
                    absSorted = true;
                } else {
                    resetDirection();
                }
            }
            AppLog.info("sorting direction changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted + ", absSorted=" + absSorted + ", prevAbsSorted=" + prevAbsSorted);
        }
        animatePending = true;
        // On false, every field including animatePending reverts to the snapshot taken above.
        boolean success = host.onSortChanged(sortColumn, forwardSorted, absSorted);
        if (!success) {
            prevSortColumn = tmpprevSortColumn;
            sortColumn = tmpsortColumn;
            prevForwardSorted = tmpprevForwardSorted;
            forwardSorted = tmpforwardSorted;
            prevAbsSorted = tmpprevAbsSorted;
            absSorted = tmpabsSorted;
            animatePending = false;
        }
        // Called whether or not the host accepted the new sort.
        host.onTableChanged();
    }

    private void resetDirection() {
        if (allowsUnsort()) {
            forwardSorted = null;
        } else {
            forwardSorted = Boolean.TRUE;
        }
    }

    /**
     * Returns the input list itself when unsorted or when the column has no comparator, and a
     * sorted copy otherwise, so callers must use the return value.
     */
    public List<RowType> sortRows(List<RowType> list) {
        if (AppLog.isEnabled()) {
            AppLog.info("  sort...  sortColumn=" + sortColumn + "; forwardSorted=" + forwardSorted);
        }
        if (sortColumn != null && forwardSorted != null) {
            if (sortColumn.getActionHandler() == null) {
                AppLog.logAlert(String.format("SortingModel.sort: column \"%s\" has no sorter object", sortColumn));
                return list;
            }
            final int direction = getDirection();
            // Sorting a copy leaves the caller's list order untouched.
            List<RowType> ret = new ArrayList<RowType>(list);
            Collections.sort(ret, new Comparator<RowType>() {
                public int compare(RowType d1, RowType d2) {
                    return compareRowsWithSort(direction, d1, d2);
                }
            });
            return ret;
        }
        return list;
    }

    /**
     * Selected rows go last whatever the direction, and so do null cells. The column comparator's
     * result is then multiplied by the direction. Ties fall to the previous column using its own
     * saved direction.
     */
    protected int compareRowsWithSort(int direction, RowType d1, RowType d2) {
        boolean pinned1 = host.isRowSelected(d1);
        boolean pinned2 = host.isRowSelected(d2);
        if (pinned1 && pinned2) {
            return 0;
        } else if (pinned1) {
            return 1;
        } else if (pinned2) {
            return -1;
        }
        if (sortColumn == null) {
            return 0;
        }
        TableColumn column = sortColumn;
        Boolean forward = prevForwardSorted;
        TableColumn prevColumn = prevSortColumn;

        Object value1 = getCellValue(d1, column);
        Object value2 = getCellValue(d2, column);
        // Example: with direction -1 a null cell still returns 1 here, so empty cells stay after
        // all non-null values in both directions.
        if (value1 == null && value2 != null) {
            return 1;
        } else if (value2 == null && value1 != null) {
            return -1;
        }

        // Example: descending (-1) with a comparator result of 1 gives -1, moving d1 before d2.
        int result = direction * column.getActionHandler().compare(value1, value2);
        // The tie breaker applies only when a previous column exists and its saved direction is
        // non-null; demoting an unsorted column saves a null direction.
        if (result == 0 && prevColumn != null && forward != null) {
            value1 = getCellValue(d1, prevColumn);
            value2 = getCellValue(d2, prevColumn);
            if (value1 == null && value2 != null) {
                return 1;
            } else if (value2 == null && value1 != null) {
                return -1;
            }
            int dir = forward ? 1 : -1;
            result = prevColumn.getActionHandler().compare(value1, value2) * dir;
        }
        return result;
    }

    /**
     * Any exception while reading a cell is treated as a null value, which places that row with
     * the empty cells.
     */
    private Object getCellValue(RowType row, TableColumn<RowType> column) {
        try {
            return column.getCellData(row);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pinned rows sort last; equal ranks, and two pinned rows, are treated as equal.
     */
    public List<RowType> sortRowsByRank(List<RowType> rows) {
        // Lower ranks come first, and rows that are not RankedRow compare equal to any row;
        // Collections.sort is stable, so equal rows keep their input order.
        List<RowType> ret = new ArrayList<RowType>(rows);
        Collections.sort(ret, new Comparator<RowType>() {
            public int compare(RowType d1, RowType d2) {
                if (host.isRowSelected(d1)) {
                    return host.isRowSelected(d2) ? 0 : 1;
                } else if (host.isRowSelected(d2)) {
                    return -1;
                } else if (d1 instanceof RankedRow && d2 instanceof RankedRow) {
                    int rank1 = ((RankedRow) d1).getRank();
                    int rank2 = ((RankedRow) d2).getRank();
                    return rank1 < rank2 ? -1 : (rank1 == rank2 ? 0 : 1);
                } else {
                    return 0;
                }
            }
        });
        return ret;
    }

    /**
     * Rows that carry a sort rank: resetSort writes -1 into them and sortRowsByRank orders them by
     * ascending rank.
     */
    public interface RankedRow {

        public int getRank();

        public void setRank(int rank);
    }
}
