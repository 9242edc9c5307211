/*
 * Gives a base page-edit screen one table row per title. fillAdapter builds the rows from the
 * titles and deletion flags, adapter() hands that table to the base class, and notifyActivity
 * counts the selected rows to drive the toolbar. A row's selection is also its check mark, so
 * checking a row marks it for deletion.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.os.Bundle;

import app.table.Row;
import app.table.RowBase;

import atws.app.R;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.ui.table.CheckBoxColumn;
import atws.shared.ui.table.Codec;
import atws.shared.ui.table.LabelColumn;
import atws.shared.ui.table.RowListTableAdapter;

import java.util.ArrayList;

/**
 * Edits the rows of one quotes page: the user reorders them and selects rows to delete. The page's
 * row titles come in the intent; the kept titles, in their new order, go back in the result.
 */
public class QuotesPageEditActivity extends BasePageEditActivity<QuotesPageEditActivity.QuoteTitleRow> {

    /**
     * Null until fillAdapter runs; adapter() and notifyActivity need it set first.
     */
    private RowListTableAdapter<QuoteTitleRow> m_adapter;

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected void fillAdapter(Bundle savedInstanceState, String pageIdOrName, String[] titles, boolean[] deletedItems) {
        ArrayList<QuoteTitleRow> rows = new ArrayList<>();
        // Null titles give an empty table.
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                QuoteTitleRow row = new QuoteTitleRow(titles[i]);
                // A missing or shorter deletedItems array leaves the remaining rows unselected;
                // for example, 3 titles with flags {true} select only the first.
                row.setSelected(deletedItems != null && i < deletedItems.length && deletedItems[i]);
                rows.add(row);
            }
        }
        m_adapter = new QuoteTitleAdapter(this, rows);
    }

    @Override
    protected RowListTableAdapter<QuoteTitleRow> adapter() {
        return m_adapter;
    }

    @Override
    protected void notifyActivity() {
        // Tells the base class's toolbar handling whether any row is selected.
        int selected = 0;
        for (QuoteTitleRow row : m_adapter.getRows3()) {
            if (row.isSelected()) {
                selected++;
            }
        }
        handleToolBarUIForSelection(selected > 0);
    }

    /**
     * A row of the page, known by its title.
     */
    static class QuoteTitleRow extends RowBase implements ScannerRow {
        private final String m_title;

        QuoteTitleRow(String title) {
            m_title = title;
        }

        @Override
        public String getLabel3() {
            return m_title;
        }

        @Override
        public boolean isChecked() {
            return isSelected();
        }

        /**
         * Checked and selected are one flag, so the checkbox and the count in notifyActivity
         * always agree.
         */
        @Override
        public void setChecked(boolean checked) {
            setSelected(checked);
        }

        @Override
        public boolean isCheckable() {
            return true;
        }
    }

    private static class QuoteTitleAdapter extends RowListTableAdapter<QuoteTitleRow> {
        QuoteTitleAdapter(Activity activity, ArrayList<QuoteTitleRow> rows) {
            // Two columns: a label showing the row title, and a checkbox that reads and sets the
            // row's checked state through ScannerRow.
            super(activity, R.layout.quote_tab_edit_row_layout, new LabelColumn("", new Codec() {
                @Override
                public String getText(Row row) {
                    return ((QuoteTitleRow) row).getLabel3();
                }
            }), new CheckBoxColumn());
            // The rows are copied into the adapter's own list, so later changes act on that list
            // and not on the one passed in.
            getRows3().addAll(rows);
        }
    }
}
