package atws.shared.activity.scanner.row;

import atws.shared.ui.table.SelectableRowContainer;

/**
 * Row of a scanner table that also carries a third label.
 */
public interface ScannerRow extends SelectableRowContainer.SelectableRow {
    String getLabel3();
}
