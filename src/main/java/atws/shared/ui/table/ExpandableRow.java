package atws.shared.ui.table;

/**
 * A row that can be expanded, known by its index in the table.
 */
public interface ExpandableRow {
    int getRowIndex();
}
