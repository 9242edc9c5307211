package atws.shared.ui.table;

/**
 * A column of the scanner table whose cell acts on its row; the screens that have such an action give the cell.
 */
public abstract class ActionHandler extends TableColumn {
}
