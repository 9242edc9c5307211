package atws.shared.activity.booktrader;

import android.app.Dialog;

import app.order.MarketDataListener;
import app.order.OrderListener;
import app.order.OrderRulesResponse;

/**
 * The logic behind the BookTrader modify-order screen.
 */
public interface BookTraderModifyController {
	/**
	 * Takes both the status stream of the order being modified and the replies to the modify
	 * order that is placed from it.
	 */
	interface OrderReplyListener extends MarketDataListener, OrderListener {
	}

	OrderRulesResponse getRules();

	double getNewPrice();

	void setNewPrice(double price);

	boolean isValidPrice(double price);

	void refreshDialogs();

	OrderReplyListener getOrderListener();

	void modifyOrder(Long orderId, double price);

	Dialog messageDialog();

	Dialog warningDialog();
}
