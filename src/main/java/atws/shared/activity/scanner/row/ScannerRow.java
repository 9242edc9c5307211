package atws.shared.activity.scanner.row;

import atws.shared.ui.table.CheckBoxColumn;

/**
 * Row of a scanner table that also carries a third label.
 */
public interface ScannerRow extends CheckBoxColumn.CheckableRow {
    String getLabel3();

    void setChecked(boolean checked);

    boolean isCheckable();

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * In the page editors a row is selected for deletion; it is left out when the edit is saved.
     */
    default boolean isMarkedForDeletion() {
        return isSelected();
    }
}
