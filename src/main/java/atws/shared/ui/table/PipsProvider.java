package atws.shared.ui.table;

/**
 * Gives the number of decimals of a price, past which the digits of a price text are shown as pips.
 */
public interface PipsProvider {
    int getPriceDecimals();
}
