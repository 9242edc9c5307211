package atws.shared.ui.table;

/**
 * Marks a table column whose cells show plain text.
 */
public interface TextColumn {
}
