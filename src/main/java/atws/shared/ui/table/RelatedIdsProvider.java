package atws.shared.ui.table;

/**
 * A column that shows market data fields: the ids of the fields it needs.
 */
public interface RelatedIdsProvider {
    Integer[] getFieldIds();
}
