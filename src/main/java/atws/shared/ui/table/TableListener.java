package atws.shared.ui.table;

import app.table.Row;

/**
 * The table that a sorting model sorts: it takes the new sort column, tells which rows are pinned (they sort
 * last) and shows the sorted rows.
 */
public interface TableListener<RowType extends Row> {
    /** Sorts by the column; false when the table refuses the change. */
    boolean onSortChanged(TableColumn<RowType> column, Boolean descending, boolean multi);

    /** As onSortChanged, for the tables that take the sort under this name. */
    default boolean onColumnSorted(TableColumn<RowType> column, Boolean descending, boolean multi) {
        return onSortChanged(column, descending, multi);
    }

    /** Whether the row is pinned (selected), so that it keeps its place at the end. */
    boolean isRowSelected(RowType row);

    /** Called when a sort has been applied, whether it took or not. */
    void onTableChanged();

    /** Shows the header anew, for the tables that have one. */
    default void updateHeader() {
    }
}
