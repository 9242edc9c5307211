package atws.shared.ui.table;

/**
 * A column that makes the holders of its cells itself (createHolder), one per row view.
 */
public interface CellHolderFactory {
}
