package atws.shared.ui.table;

import app.table.Row;

/**
 * A column that gives the value of its cell for a row, by which the row sorts.
 */
public interface CellFactory {
    /** The value of the row's cell; none by default. */
    default Object getValue(Row row) {
        return null;
    }
}
