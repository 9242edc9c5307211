package app.order;

/**
 * Callback contract for an order flow's start, requests, order entries and errors.
 */
public interface OrderListener {
    void onStart();
    void onRequest(OrderRequest2 broker);
    void onOrderInfo(OrderInfo order);
    void onError(String errorMessage);
}
