package app.currency.cache;

import app.core.AppLog;
import app.core.ObjectList;
import messages.FixToken;
import messages.fields.MessageFields;

/**
 * Models a currency pair object.
 * <p>
 * The pair consists of a baseCurrency and a quote currency, separated by a period:
 * baseCurrency.quoteCurrency
 * <p>
 * Example: EUR.USD. 1 EUR = X USD
 */
public class CurrencyPair {

	/**
	 * E.g. EUR.USD
	 * <p>
	 * 1 EUR = X USD
	 * <p>
	 * BASE.QUOTE
	 */
	private String symbol;
	private String conid;
	private String baseCurrencyName;
	private String quoteCurrencyName;

	public String getSymbol() {
		return symbol;
	}

	public String getConid() {
		return conid;
	}

	public String getBaseCurrencyName() {
		return baseCurrencyName;
	}

	public String getQuoteCurrencyName() {
		return quoteCurrencyName;
	}

	public CurrencyPair(String symbol, String conid, String base, String quote) {
		this.symbol = symbol;
		this.conid = conid;
		this.baseCurrencyName = base;
		this.quoteCurrencyName = quote;
	}

	/**
	 * Multiplies the balance by the cached rate; for example, 100 EUR at a rate of 1.1 gives 110.
	 */
	public double convert(double balance, CashBalance quoteCurrency) {
		return balance * RateCache.INSTANCE.convertRate(this, quoteCurrency);
	}

	public String getOtherCurrency(CashBalance fromCurrencyName) {
		if (fromCurrencyName == null) {
			return null;
		}

		// Any currency that does not match the base, including one not in this pair, returns the
		// base.
		return AppLog.isEqual(baseCurrencyName, fromCurrencyName.getName()) ? quoteCurrencyName : baseCurrencyName;
	}

	/**
	 * Returns TRUE if baseCurrency matches our first argument, and
	 * FALSE if baseCurrency matches the second argument. NULL when
	 * we don't match at all.
	 */
	public Boolean matchDirection(String baseCurrency, String quoteCurrency) {
		if (AppLog.isEqual(this.baseCurrencyName, baseCurrency) && AppLog.isEqual(this.quoteCurrencyName, quoteCurrency)) {
			return true;
		} else if (AppLog.isEqual(this.baseCurrencyName, quoteCurrency) && AppLog.isEqual(this.quoteCurrencyName, baseCurrency)) {
			return false;
		}

		return null;
	}

	public boolean involves(String currency) {
		return AppLog.isEqual(baseCurrencyName, currency) || AppLog.isEqual(quoteCurrencyName, currency);
	}

	public static CurrencyPair fromMessages(ObjectList tagList) {
		String symbol = null, conidEx = null, base = null, quote = null;

		for (int i = 0; i < tagList.size(); i++) {
			FixToken token = (FixToken) tagList.get(i);
			if (MessageFields.SYMBOL.tag() == token.getTag()) {
				symbol = token.getValue();
				if (symbol != null) {
					// The symbol is split on a literal period: "EUR.USD" gives base EUR and quote
					// USD. Any other number of parts leaves base and quote null.
					String[] tokens = symbol.split("\\.");
					if (tokens.length == 2) {
						base = tokens[0];
						quote = tokens[1];
					} else {
						AppLog.logAlert("Malformed currency pair symbol: " + symbol);
					}
				}
			} else if (MessageFields.CONID_EX.tag() == token.getTag()) {
				conidEx = token.getValue();
			}
		}

		// All four values are needed; an incomplete group is logged and returns null.
		if (symbol != null && conidEx != null && base != null && quote != null) {
			return new CurrencyPair(symbol, conidEx, base, quote);
		} else {
			AppLog.logAlert("Malformed currency pair. symbol=" + symbol + ", conidEx=" + conidEx);
		}
		return null;
	}

	@Override
	public String toString() {
		return "AvailableCurrencyPair" + "{" + baseCurrencyName + "->" + quoteCurrencyName + "}";
	}
}
