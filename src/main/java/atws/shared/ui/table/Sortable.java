package atws.shared.ui.table;

/**
 * A column that sorts by one of several fields in turn.
 */
public interface Sortable {
    /** Whether the column has sort fields to step through. */
    boolean isSortable2();

    /** Moves to the next sort field. */
    void cycleSortField();

    /** Whether a sort field is active (the column may not be unsorted then). */
    boolean saveIndex();

    /** Goes back to no sort field. */
    void resetSort();
}
