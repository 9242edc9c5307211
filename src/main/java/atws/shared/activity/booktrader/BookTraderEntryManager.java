package atws.shared.activity.booktrader;

import java.util.ArrayList;

import account.Account;
import app.control.Control;
import app.order.OrderRulesResponse;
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
	private final ArrayList<BookTraderEntry> entries = BookTraderEntry.loadAll();
	private int selectedIndex = -1;
	private Account account;
	private double limitPrice;

	public BookTraderEntryManager(AbstractDialogActivity<?> subscription, BookTraderEntryView view, SecType secType, String conidExchange,
								  String toolId, char side) {
		this.secType = secType;
		this.conidExchange = conidExchange;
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
		return QuoteCache.getConfig(conidExchange);
	}

	/**
	 * Makes the entry of the given position the one the screen edits; the same position is taken
	 * again only when forced.
	 */
	public void updateSpinnerValue(int column, boolean force) {
		if ((force || column != selectedIndex) && column >= 0 && column < entries.size()) {
			selectedIndex = column;
		}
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
