package atws.shared.ui.table;

public interface EditableTable {
}
