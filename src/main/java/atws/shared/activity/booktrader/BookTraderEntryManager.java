package atws.shared.activity.booktrader;

import java.math.BigDecimal;
import java.util.ArrayList;

import account.Account;
import app.control.Control;
import app.order.ContractDetails;
import app.order.OrderRulesResponse;
import app.order.OrderType2;
import app.order.QuoteCache;
import app.prompt.SecType;
import atws.shared.activity.orderparam.AbstractDialogActivity;

/**
 * The order entry state of BookTrader shared by its screens: the saved entry values of each
 * security type, the account, the order rules of the contract and the limit price.
 */
public class BookTraderEntryManager {
	private final SecType secType;
	private final String conidExchange;
	private final AbstractDialogActivity<?> subscription;
	private final char side;
	private final ArrayList<BookTraderEntry> entries = BookTraderEntry.loadAll();
	private int selectedIndex = -1;
	private Account account;
	private double limitPrice = -1;

	public BookTraderEntryManager(AbstractDialogActivity<?> subscription, BookTraderEntryView view, SecType secType, String conidExchange,
								  String toolId, char side) {
		this.secType = secType;
		this.conidExchange = conidExchange;
		this.subscription = subscription;
		this.side = side;
	}

	public ArrayList<BookTraderEntry> getEntries() {
		return entries;
	}

	public void applyAccount(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account != null ? account : Control.getInstance().getSelectedAccount();
	}

	public OrderRulesResponse getOrderRules() {
		return QuoteCache.getOrderRules(conidExchange);
	}

	/**
	 * Places the order of the button pressed (100: a limit order, 101: a stop order of the entry's stop type) at the
	 * picked price for the entry's size; 102 to 104 place the limit order with attached orders of the other side, written
	 * after it: 102 a target (a limit order the target offset better), 104 a stop (of the entry's stop type, the stop
	 * offset worse; a stop limit's limit the stop-limit offset beyond it), 103 both. The replies go to the screen's order dialogs.
	 */
	public void updateSpinnerValue(int column, boolean force) {
		if (column < 100 || column > 104) {
			return;
		}
		BookTraderEntry entry = getEntry();
		if (entry == null) {
			return;
		}
		OrderType2 stopType = OrderType2.fromApiName(entry.getExchange());
		OrderType2 type = column == 101 ? stopType : OrderType2.LIMIT;
		ContractDetails order = order(side, type, type != OrderType2.STOP ? limitPrice : null, type != OrderType2.LIMIT ? limitPrice : null);
		char other = side == 'B' ? 'S' : 'B';
		double sign = side == 'B' ? 1 : -1;
		if (column == 102 || column == 103) {
			order.addChild(order(other, OrderType2.LIMIT, offset(limitPrice, sign * entry.getStep()), null));
		}
		if (column == 103 || column == 104) {
			double stop = offset(limitPrice, -sign * entry.getScale());
			order.addChild(order(other, stopType, stopType != OrderType2.STOP ? offset(stop, -sign * entry.getOffset()) : null, stop));
		}
		Control.getInstance().placeOrder(order, subscription.getDialogHost());
	}

	private ContractDetails order(char side, OrderType2 type, Double limit, Double stop) {
		ContractDetails order = new ContractDetails(getAccount() != null ? getAccount().getCode() : null, conidExchange, Character.valueOf(side),
				Double.valueOf(getEntry().getBasePrice()), null, type.getApiName(), limit, stop, null, null, null, null, null, null, null, null,
				null, null, null, Boolean.FALSE, null, null, null, null, false);
		order.setValid(Boolean.TRUE);
		order.setSector("mBook");
		return order;
	}

	/** The price moved by the offset, in decimal steps (so 190.19 and 1 give 191.19). */
	private static double offset(double price, double offset) {
		return BigDecimal.valueOf(price).add(BigDecimal.valueOf(offset)).doubleValue();
	}

	/**
	 * The edited entry: the one picked, else the saved one of the security type, else a new one
	 * from the order rules; null while neither is there.
	 */
	public BookTraderEntry getEntry() {
		if (selectedIndex < 0) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getKey().equals(secType.getCode())) {
					selectedIndex = i;
				}
			}
		}
		if (selectedIndex < 0) {
			OrderRulesResponse rules = getOrderRules();
			if (rules == null) {
				return null;
			}
			entries.add(new BookTraderEntry(secType, rules));
			selectedIndex = entries.size() - 1;
		}
		return entries.get(selectedIndex);
	}

	public double currentLimitPrice() {
		return limitPrice;
	}

	public void updateLimitPrice(double price) {
		limitPrice = price;
	}
}
