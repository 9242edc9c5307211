/*
 * Holds one currency's cash balance with its position and base flags, built from a group of
 * message tokens. The name is a CurrencyName taken from CurrencyNameCache, so balances for the
 * same currency share one name object. Ordering compares the names; equality and hash use the name
 * only and ignore balance and flags.
 */
package app.currency.cache;

import app.core.AppLog;
import app.core.ObjectList;
import messages.FixToken;
import messages.fields.MessageFields;

import java.util.Collection;
import java.util.Objects;

/**
 * Currency data class
 */
public class CashBalance implements Comparable {

	private CurrencyName currencyName;
	private double balance;
	private String positionFlag;
	private boolean baseFlag;

	@Override
	public int compareTo(Object o) {
		return compareByCurrency((CashBalance) o);
	}

	public CurrencyName getCurrencyName() {
		return currencyName;
	}

	public String getName() {
		return currencyName.getName();
	}

	public double getBalance() {
		return balance;
	}

	/**
	 * True only when positionFlag is exactly "1"; null or any other value gives false.
	 */
	public boolean isFlagged() {
		return AppLog.isEqual("1", positionFlag);
	}

	public boolean isBaseFlag() {
		return baseFlag;
	}

	private CashBalance(CurrencyName currencyName) {
		this.currencyName = currencyName;
	}

	public void update(Double balance, String positionFlag, boolean baseFlag) {
		// A null balance is stored as 0, which hasBalance then reports as no balance.
		this.balance = balance == null ? 0 : balance;
		this.positionFlag = positionFlag;
		this.baseFlag = baseFlag;
	}

	public boolean hasBalance() {
		return balance != 0;
	}

	public boolean isPositive() {
		return balance > 0;
	}

	/**
	 * Copies only the balance; the name and flags keep their current values.
	 */
	public void copyBalanceFrom(CashBalance incoming) {
		if (incoming != null) {
			balance = incoming.getBalance();
		}
	}

	public int compareByCurrency(CashBalance other) {
		return currencyName.compareByName(other.getCurrencyName());
	}

	@Override
	public String toString() {
		return "Currency{" + "m_currencyName='" + currencyName.getName() + '\'' + ", m_balance=" + balance + ", m_cashPositionFlag='" + positionFlag + '\'' + '}';
	}

	@Override
	public boolean equals(Object that) {

		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		String name1 = getName();
		String name2 = ((CashBalance) that).getName();
		// Equal when both names are equal strings or both are null.
		if (name1 != null && name2 != null) {
			return name1.equals(name2);
		}

		return name1 == null && name2 == null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(currencyName.getName());
	}

	/**
	 * There is a 1:n relationship between CurrencyNames and CashBalances
	 */
	public static CashBalance findByName(String currencyName, Collection<CashBalance> source) {
		// Returns the first balance in iteration order whose name matches, or null when none does.
		for (CashBalance currency : source) {
			if (AppLog.isEqual(currencyName, currency.getName())) {
				return currency;
			}
		}
		return null;
	}

	public static CashBalance fromMessages(ObjectList tagList) {
		CashBalance balance;

		String name = null, amount = null, posFlag = null, base = null;

		// Scans every token; a repeated tag keeps the last value, and other tags are ignored.
		for (int i = 0; i < tagList.size(); i++) {
			FixToken token = (FixToken) tagList.get(i);
			if (MessageFields.SYMBOL.tag() == token.getTag()) {
				name = token.getValue();
			} else if (MessageFields.BALANCE.tag() == token.getTag()) {
				amount = token.getValue();
			} else if (MessageFields.POSITION_FLAG.tag() == token.getTag()) {
				posFlag = token.getValue();
			} else if (MessageFields.BASE_FLAG.tag() == token.getTag()) {
				base = token.getValue();
			}
		}

		// SYMBOL and BALANCE are required, the flags may be missing. Example: BALANCE "12.5" with
		// BASE_FLAG "B" gives balance 12.5 and baseFlag true; BALANCE "abc" logs an alert and
		// returns null.
		if (name != null && amount != null) {
			try {
				Double value = Double.parseDouble(amount);
				boolean baseFlag = "B".equals(base);
				balance = create(name);
				balance.update(value, posFlag, baseFlag);
				return balance;
			} catch (NumberFormatException nfe) {
				AppLog.logAlert("Malformed balance. Must be double: " + amount);
			}
		} else {
			AppLog.logAlert("Received incomplete cash balance: " + tagList);
		}
		return null;
	}

	public static CashBalance create(String currencyName) {
		// Takes the shared name object from the cache rather than creating a new one per balance.
		CurrencyName name = CurrencyNameCache.getOrCreate(currencyName);
		return new CashBalance(name);
	}

}
