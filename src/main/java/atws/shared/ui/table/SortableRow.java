package atws.shared.ui.table;

public interface SortableRow {
}
