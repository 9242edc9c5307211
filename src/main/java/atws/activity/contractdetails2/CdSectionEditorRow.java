/*
 * Editable table row for one contract details section in a section editor, wrapping the section's
 * persistent id. The check box mirrors the row's selected state. The label comes from the
 * persistent caption, and the id is exposed as label3. Removability comes from the persistent
 * item. The editable flag can be changed only for removable items; other items keep the value
 * given to the constructor.
 */
package atws.activity.contractdetails2;

import app.table.RowBase;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.EditableTable;

public class CdSectionEditorRow extends RowBase implements ScannerRow, EditableTable.EditableRow {

    public CdSectionWrapperId getPersistentItem() {
        return persistentItem;
    }

    public CdSectionEditorRow(CdSectionWrapperId id, boolean editable) {
        persistentItem = id;
        this.editable = editable;
    }

    @Override
    public boolean isEditable() {
        // isEditable and canEdit both report the same flag.
        return editable;
    }

    @Override
    public boolean canEdit() {
        return editable;
    }

    @Override
    public boolean isRemovable() {
        return persistentItem.isRemovable();
    }

    // The check box shows whether the section is selected to be shown
    @Override
    public boolean isCheckable() {
        return true;
    }

    @Override
    public boolean isChecked() {
        // Checked and selected are the same state, so setChecked and setSelected are
        // interchangeable.
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public void setEditable(boolean value) {
        // For a non-removable item the call is ignored and the flag keeps its constructor value.
        if (isRemovable()) {
            editable = value;
        }
    }

    @Override
    public String getLabel3() {
        // Returns an asterisk when there is no persistent item, otherwise its id.
        return persistentItem == null ? "*" : persistentItem.getId();
    }

    public String getPersistentLabel() {
        // Gives an empty caption when there is no item; the cell text and toString both use this.
        return persistentItem == null ? "" : persistentItem.getCaption();
    }

    @Override
    public String toString() {
        return "CdSectionEditorTableRow[" + getPersistentLabel() + "]";
    }

    protected CdSectionWrapperId persistentItem;
    private boolean editable;
}
