/*
 * Wraps a currency name with an optional settable increment; CashBalance takes instances from
 * CurrencyNameCache, and they are ordered by plain string comparison of the names.
 */
package app.currency.cache;

/**
 * Encapsulates currency name related methods
 */
public class CurrencyName implements Comparable {

	private String name;
	private Integer increment;

	@Override
	public int compareTo(Object o) {
		return compareByName((CurrencyName) o);
	}

	public String getName() {
		return name;
	}

	public Integer getIncrement() {
		return increment;
	}

	public void setIncrement(Integer increment) {
		this.increment = increment;
	}

	public CurrencyName(String name) {
		this.name = name;
	}

	public int compareByName(CurrencyName o) {
		return name.compareTo(o.getName());
	}
}
