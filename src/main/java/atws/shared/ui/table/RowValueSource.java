package atws.shared.ui.table;

/**
 * The values that a row gives to the cells of its columns.
 */
public interface RowValueSource {
    /** The decimals of the row's price. */
    int getPrecision();
}
