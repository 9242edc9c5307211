package atws.shared.ui.table;

/**
 * A table whose rows the user edits.
 */
public interface EditableTable {
    /** A row of an editable table. */
    interface EditableRow {
        boolean isEditable();

        /** Whether the row may be edited at all. */
        boolean canEdit();

        boolean isRemovable();

        void setEditable(boolean editable);
    }
}
