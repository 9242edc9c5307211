package atws.shared.activity.booktrader;

/**
 * The BookTrader screen as its subscription sees it.
 */
public interface BookTraderView extends BookTraderHost {
	void recenterTable(int index);

	void openLiveOrders();
}
