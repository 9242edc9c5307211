package atws.shared.ui.table;

import atws.shared.row.ToggleState;

/**
 * The texts that a row gives to the cells of its columns.
 */
public interface RowTextProvider {
    String getExchangeCode();

    String getTitleText();

    String getCountry();

    /** The text of the row for the column, as the toggle state shows it. */
    String getTag(int column, ToggleState state);
}
