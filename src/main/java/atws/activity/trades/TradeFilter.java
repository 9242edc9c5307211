package atws.activity.trades;

import app.orders2.Symbol;

public interface TradeFilter<T extends Symbol> {
	/**
	 * @return false if refusing or failing to change the filter.
	 */
	boolean setFilter(T filter, Object origin, boolean force);
}
