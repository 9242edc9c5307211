package atws.shared.ui.table;

public interface SortableColumn {
}
