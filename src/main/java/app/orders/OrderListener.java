/*
 * Receives single orders built from incoming messages, or their error text.
 */
package app.orders;

public interface OrderListener {
  void onOrder(Order order);
  void onError(String error);
}
