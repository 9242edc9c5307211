package atws.shared.ui.table;

/**
 * A column that can sort by more than one field.
 */
public interface SortableColumn {
    boolean hasMultipleSortFields();

    /** Whether the column sorts by no field now. */
    boolean isSortNone();
}
