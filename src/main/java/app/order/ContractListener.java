/*
 * Callback contract that reports either the resulting OrderRecord or an error message text.
 */
package app.order;

public interface ContractListener {
	void onSuccess(OrderRecord contract);
	void onError(String errorMessage);
}
