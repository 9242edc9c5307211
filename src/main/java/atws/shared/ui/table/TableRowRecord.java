package atws.shared.ui.table;

/**
 * A table row that stands for a record of its own (see ColumnTextHolder.toTableRowRecord).
 */
public interface TableRowRecord {
}
