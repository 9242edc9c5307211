package atws.shared.ui.table;

import android.app.Activity;

import app.table.Row;

/**
 * The view of a table model: the model binds it, tells it of changed, added and inserted rows, and has it
 * scroll, refresh its columns and sort. The calls may come from any thread; the holder moves its work to the
 * UI thread.
 */
public interface TableHolder<RowType extends Row> {
    void bind();

    void unbind();

    Activity getActivity();

    void scrollTo(int pos);

    void onRowsChanged(int[] changed);

    void addRowAt(int index);

    void notifyRowsChanged();

    void onRowsInserted();

    /** Runs the refresh task with the table's updates held, then rebuilds (if asked) and scrolls to the position. */
    void runPaused(boolean rebuild, int scrollPos, Runnable refreshTask);

    /** As runPaused, for the holders that run it once the table is laid out. */
    default void runWhenLaidOut(boolean firstLayout, int pos, Runnable runnable) {
        runPaused(firstLayout, pos, runnable);
    }

    /** The model's data changed as a whole. */
    void onModelChanged();

    default void onDataChanged() {
        onModelChanged();
    }

    /** Applies the expander data of the columns to the rows. */
    void applyColumns(ChartCellData cellData);

    default void onSortChanged(ChartCellData cellData) {
        applyColumns(cellData);
    }

    /** The row changed on its own. */
    void onRowChanged(Row row);

    void sortRows();

    /** Keeps expanded only the rows whose expansion key matches the token. */
    void applyExpansionFilter(String token);
}
