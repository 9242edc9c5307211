/*
 * Callback contract that reports either an OrderRulesResponse or an error message text.
 */
package app.order;

public interface DataListener {
	void onSuccess(OrderRulesResponse response);
	void onError(String errorMessage);
}
