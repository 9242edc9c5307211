package atws.shared.activity.booktrader;

import app.order.OrderType2;

/**
 * An entry of the BookTrader stop type spinner: the stop order type it stands for, shown by its
 * display name.
 */
public class StopTypeItem {
	private final OrderType2 item;

	public StopTypeItem(OrderType2 item) {
		this.item = item;
	}

	public OrderType2 getItem() {
		return item;
	}

	@Override
	public String toString() {
		return item.getDisplayName();
	}
}
