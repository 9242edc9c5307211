package chart;

import app.core.AppLog;

/**
 * Helpers for combining long values that may be unset.
 */
public class LongBounds {

	/**
	 * Returns the maximum of the two primitive long values, ignoring unset values, returning whichever is set, and unset only if both are.
	 * @return the maximum disregarding unset values 
	 */
	public static long maxIgnoringNull(long a, long b) {

		// Unset is checked via AppLog for each side; if only one side is set it is returned, e.g.
		// (unset, 5) gives 5; if both are unset, a is returned unchanged.
		if (AppLog.isUnsetLong(b) || AppLog.isUnsetLong(a)) {
			if (!AppLog.isUnsetLong(b)) {
				a = b;
			}
		} else {
			a = Math.max(b, a);
		}
		return (a);
	}

	/**
	 * Returns the minimum of the two primitive long values, ignoring unset values, returning whichever is set, and unset only if both are.
	 * @return the minimum disregarding unset values 
	 */
	public static long minIgnoringNull(long a, long b) {

		// Same rule as maxIgnoringNull, using the minimum when both are set.
		if (AppLog.isUnsetLong(b) || AppLog.isUnsetLong(a)) {
			if (!AppLog.isUnsetLong(b)) {
				a = b;
			}
		} else {
			a = Math.min(b, a);
		}

		return (a);
	}
}
