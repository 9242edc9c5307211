package atws.shared.ui.table;

/**
 * Steps the sort field of a column and puts it back.
 */
public interface SortController {
    /** Moves to the next sort field. */
    void changeSortField();

    /** Goes back to no sort field. */
    void resetSort();
}
