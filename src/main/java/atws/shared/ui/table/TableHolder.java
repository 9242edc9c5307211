package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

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

    default Context getContext() {
        return getActivity();
    }

    /** Binding on selection of the table's page. */
    default void onSelected() {
        bind();
    }

    default void onBind() {
        bind();
    }

    default void onUnbind() {
        unbind();
    }

    void notifyDataSetChanged();

    default void notifyRowChanged(RowType row) {
        onRowChanged(row);
    }

    /** Redraws all rows. */
    default void refresh() {
        notifyRowsChanged();
    }

    /** The model's data was reset (e.g. it is loading again). */
    default void onDataReset() {
    }

    /** True once the row at the index is filled, so a scroll can reach it. */
    boolean isRowVisible(int row);

    default void scrollToRow(int row) {
        scrollTo(row);
    }

    /** Shows the message (e.g. the symbol searched for) and scrolls to the row it is about. */
    default void showMessage(String message, int row) {
        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
        scrollTo(row);
    }

    /** Expands the row at the position when it can, collapsing the expanded one; true if it expanded. */
    boolean canExpandRow(int position);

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

    default void applyExpandedRowData(ChartCellData cellData) {
        applyColumns(cellData);
    }

    /** The row changed on its own. */
    void onRowChanged(Row row);

    void sortRows();

    /** Keeps expanded only the rows whose expansion key matches the token. */
    void applyExpansionFilter(String token);
}
