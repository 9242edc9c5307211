package atws.shared.row;

public class ColumnTableNames {
}
