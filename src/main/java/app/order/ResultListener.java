package app.order;

/**
 * Callback contract that reports either an OrdersResponse or an error message text.
 */
public interface ResultListener {
	void onResult(OrdersResponse response);
	void onError(String errorMessage);
}
