package atws.shared.ui.table;

/**
 * A row that gives the value by which it sorts.
 */
public interface SortableRow {
    int getSortValue();
}
