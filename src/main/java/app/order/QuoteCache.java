package app.order;

import java.util.Hashtable;

public class QuoteCache {
	/**
	 * Shared across all callers; Hashtable synchronizes each call, and it rejects null keys and
	 * values, so putConfig with either throws.
	 */
	private static final Hashtable configs;

	static {
		configs = new Hashtable();
	}

	public static OrderRulesResponse getConfig(String key) {
		return (OrderRulesResponse)configs.get(key);
	}

	public static void putConfig(String key, OrderRulesResponse meta) {
		configs.put(key, meta);
	}

	public static void clearConfigs() {
		configs.clear();
	}

}
