package atws.shared.activity.scanner.row;

import atws.shared.ui.table.CheckBoxColumn;

/**
 * Row of a scanner table that also carries a third label.
 */
public interface ScannerRow extends CheckBoxColumn.CheckableRow {
    String getLabel3();

    void setChecked(boolean checked);

    boolean isCheckable();

    /**
     * A checked row is deleted when the edit is saved.
     */
    default boolean isMarkedForDeletion() {
        return isChecked();
    }
}
