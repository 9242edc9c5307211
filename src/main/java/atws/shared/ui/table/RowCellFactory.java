package atws.shared.ui.table;

/**
 * A line of a row that shows under the row's columns (a displayed column); the subclasses make its cell.
 */
public abstract class RowCellFactory extends TableColumn {
}
