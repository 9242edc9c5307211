/*
 * Turns each incoming message into a new Order holding every registered order field and passes it
 * to the listener. Error text goes to the listener's onError.
 */
package app.orders;

import handlers.MessageHandler;

import messages.MessageProxy;

public class OrderEventAdapter extends MessageHandler {
  private final OrderListener listener;

  public OrderEventAdapter(OrderListener listener) {
    this.listener = listener;
  }

  @Override
  protected void handleMessage(MessageProxy message) {
    Order order = new Order();
    // Calling OrderFields runs its static initialization, so every field is registered before the
    // copy.
    OrderFields.populateFields(message, order);
    listener.onOrder(order);
  }

  @Override
  protected void showMessage(String msg) {
    listener.onError(msg);
  }
}
