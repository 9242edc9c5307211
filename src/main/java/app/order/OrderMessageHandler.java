/*
 * Routes each incoming message to an OrderListener. A message with a non-empty info field becomes
 * an OrderInfo for onOrderInfo, and any other becomes an OrderRequest2 for onRequest. Errors go to
 * onError, and a reset calls onStart.
 */
package app.order;

import app.core.AppLog;
import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderMessageHandler extends MessageHandler {
  private final OrderListener listener;

  public OrderMessageHandler(OrderListener listener) {
    this.listener = listener;
  }

  @Override
  protected void handleMessage(MessageProxy message) {
    String topic = MessageFields.INFO_FIELD.read(message.getFieldMap());
    if (AppLog.isNotEmpty(topic)) {
      OrderInfo orderInfo = new OrderInfo(message);
      listener.onOrderInfo(orderInfo);
    } else {
      OrderRequest2 order = new OrderRequest2(message);
      listener.onRequest(order);
    }
  }

  @Override
  protected void showMessage(String message) {
    listener.onError(message);
  }

  @Override
  public void reset() {
    listener.onStart();
  }

}
