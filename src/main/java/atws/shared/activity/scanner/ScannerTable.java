/*
 * List adapter base for scanner tables. It assembles its column array from whichever optional
 * columns are supplied and uses a ScannerTableRow2 as its model. Two of those columns are labelled
 * from the model's selection labels, first at construction when an existing model is reused and
 * then on each updateHeaders call.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import app.core.AppLog;

import atws.shared.ui.table.ActionHandler;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.LastColumnWidth;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowHighlighter;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableColumns;
import atws.shared.ui.table.TableSorter;

import data.feed.ScannerSelection;

public abstract class ScannerTable extends BindableTableAdapter {
    /**
     * Kept so that updateHeaders can relabel these columns. Both must be non-null whenever
     * updateHeaders runs.
     */
    private final LastColumnWidth headerColumns;
    private final TableSorter footerColumns;

    public ScannerTableRow2 getModel() {
        // The cast holds for helpers built by createHelper below.
        return (ScannerTableRow2) getHelper();
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter mainAdapter) {
        return new ScannerTableRow2((ScannerTable) mainAdapter);
    }

    protected ScannerTable(Activity context, ScannerTableRow2 oldModel, int layoutId, TableColumns mainColumn,
                           final LastColumnWidth headerColumns, final TableSorter footerColumns,
                           final BidColumn bidColumn, final ActionHandler actionHandler,
                           final RowHighlighter rowHighlighter) {
        super(context, oldModel, layoutId, buildColumns(mainColumn, headerColumns,
                footerColumns, bidColumn, actionHandler, rowHighlighter));
        this.headerColumns = headerColumns;
        this.footerColumns = footerColumns;
        // Only a reused model already carries selection labels, so headers are relabelled here
        // just in that case.
        if (oldModel != null) {
            updateHeaders();
        }
    }

    /**
     * Collects the non-null columns in parameter order.
     */
    private static TableColumn[] buildColumns(TableColumns mainColumn,
                                              LastColumnWidth headerColumns, TableSorter footerColumns,
                                              BidColumn bidColumn,
                                              ActionHandler actionHandler,
                                              RowHighlighter rowHighlighter) {
        // The first pass counts the non-null columns and the second fills them, so the array has
        // no empty slots. For example, with bidColumn and actionHandler null the result is [main,
        // header, footer, highlighter] with length 4.
        int length = 0;
        if (mainColumn != null) {
            length++;
        }
        if (headerColumns != null) {
            length++;
        }
        if (footerColumns != null) {
            length++;
        }
        if (bidColumn != null) {
            length++;
        }
        if (actionHandler != null) {
            length++;
        }
        if (rowHighlighter != null) {
            length++;
        }
        TableColumn[] columns = new TableColumn[length];
        int i = 0;
        if (mainColumn != null) {
            columns[i] = mainColumn;
            i++;
        }
        if (headerColumns != null) {
            columns[i] = headerColumns;
            i++;
        }
        if (footerColumns != null) {
            columns[i] = footerColumns;
            i++;
        }
        if (bidColumn != null) {
            columns[i] = bidColumn;
            i++;
        }
        if (actionHandler != null) {
            columns[i] = actionHandler;
            i++;
        }
        if (rowHighlighter != null) {
            columns[i] = rowHighlighter;
        }
        return columns;
    }

    public void updateHeaders() {
        final ScannerSelection model = getModel().getHelper();
        // The footer column gets the first label and the header column the second, each formatted
        // through AppLog.formatLabel, before updateHeader refreshes the display.
        footerColumns.setLabels(new String[] {AppLog.formatLabel(model.getFirstLabel())});
        headerColumns.setLabels(new String[] {AppLog.formatLabel(model.getSecondLabel())});
        updateHeader();
    }
}
