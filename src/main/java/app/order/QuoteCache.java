package app.order;

import java.util.Hashtable;

public class QuoteCache {
	/**
	 * Shared across all callers; Hashtable synchronizes each call, and it rejects null keys and
	 * values, so putOrderRules with either throws.
	 */
	private static final Hashtable orderRules;

	static {
		orderRules = new Hashtable();
	}

	public static OrderRulesResponse getOrderRules(String key) {
		return (OrderRulesResponse)orderRules.get(key);
	}

	public static void putOrderRules(String key, OrderRulesResponse meta) {
		orderRules.put(key, meta);
	}

	public static void clearOrderRules() {
		orderRules.clear();
	}

}
