/*
 * Exposes an Order and a symbol string to whatever code holds the provider.
 */
package app.orders;

public interface OrderProvider {
  Order getOrder();
  String getSymbol();
}
