package app.currency.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Currency names are an internal concept of a cache, use the cache to access creation of names.
 */
public class CurrencyNameCache {

	private static Map<String, CurrencyName> map = new ConcurrentHashMap<>();

	public static CurrencyName getOrCreate(String currencyName) {
		// Creation is done atomically by the map, so two threads at once receive the same
		// instance for the same name.
		return map.computeIfAbsent(currencyName, CurrencyName::new);
	}
}
