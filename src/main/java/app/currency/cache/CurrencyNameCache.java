package app.currency.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Currency names are an internal concept of a cache, use the cache to access creation of names.
 */
public class CurrencyNameCache {

	private static Map<String, CurrencyName> map = new ConcurrentHashMap<>();

	public static CurrencyName getOrCreate(String currencyName) {
		// The check and the put are separate steps, so two threads at once can each create an
		// instance for the same name.
		if (map.containsKey(currencyName)) {
			return map.get(currencyName);
		}

		CurrencyName name = new CurrencyName(currencyName);
		map.put(currencyName, name);
		return name;
	}
}
