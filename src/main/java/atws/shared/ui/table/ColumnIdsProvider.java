package atws.shared.ui.table;

/**
 * A column with a short name for its header and the ids of the market data fields it shows.
 */
public interface ColumnIdsProvider {
    String getShortName();

    Integer[] getIds();
}
