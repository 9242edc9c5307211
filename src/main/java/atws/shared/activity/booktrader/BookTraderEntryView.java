package atws.shared.activity.booktrader;

import android.app.Dialog;

import account.Account;
import app.order.OrderRulesResponse;

/**
 * The order entry values of BookTrader as the screen reads and sets them.
 */
public interface BookTraderEntryView {
	void applyAccount(Account account);

	Account getAccount();

	OrderRulesResponse getOrderRules();

	void setSpinnerValue(int column, boolean force);

	BookTraderEntry getValues();

	double getLimitPrice();

	void setLimitPrice(double price);

	Dialog messageDialog();

	Dialog warningDialog();
}
