/*
 * Wraps each incoming message in an OrderUpdate, which parses all of its orders, and hands it to
 * the callback. Error text goes to the callback's onError.
 */
package app.orders;

import handlers.Checkable;
import handlers.MessageHandler;

import messages.MessageProxy;

public class OrderUpdateForwarder extends MessageHandler implements Checkable {
  private final OrderCallback callback;

  public OrderUpdateForwarder(OrderCallback listener) {
    callback = listener;
  }

  @Override
  protected void handleMessage(MessageProxy messageProxy) {
    callback.onOrderUpdate(new OrderUpdate(messageProxy));
  }

  @Override
  protected void showMessage(String msg) {
    callback.onError(msg);
  }
}
