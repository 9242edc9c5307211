/*
 * Screen callbacks the order logic needs: show a message, post a task, and resolve a summary and
 * an old row into the row to store.
 */
package app.orders2;

import app.core.RowFilter;
import app.table.Row;

public interface UiHost {
    void showMessage(String message);

    void post2(Runnable task);

    Row resolve(RowFilter filter, Row row);
}
