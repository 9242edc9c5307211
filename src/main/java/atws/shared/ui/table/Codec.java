package atws.shared.ui.table;

import app.table.Row;

/**
 * Gives the text that a cell shows for a row.
 */
public interface Codec {
    String getText(Row row);
}
