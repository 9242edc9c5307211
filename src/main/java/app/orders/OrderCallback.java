/*
 * Receives order updates built from incoming messages, or their error text.
 */
package app.orders;

public interface OrderCallback {
  void onOrderUpdate(OrderUpdate update);
  void onError(String error);
}
