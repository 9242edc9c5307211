package atws.shared.activity.booktrader;

import android.app.Dialog;

import app.order.MarketDataListener;
import app.order.OrderRulesResponse;

/**
 * The logic behind the BookTrader modify-order screen.
 */
public interface BookTraderModifyController {
	void onPriceChanged(Long orderId, double selectedValue);

	OrderRulesResponse getOrder();

	void setOffset(double offset);

	double getOffset();

	OrderRulesResponse getRules();

	double getNewPrice();

	void setNewPrice(double price);

	boolean isValidPrice(double price);

	void showProgress();

	MarketDataListener getOrderListener();

	void modifyOrder(Long orderId, double price);

	Dialog messageDialog();

	Dialog warningDialog();
}
