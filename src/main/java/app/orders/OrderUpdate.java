/*
 * Snapshot of one order update message: whether it carried a rejection, and the orders parsed from
 * it.
 */
package app.orders;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderUpdate {
  private final List<Order> orders = new ArrayList<Order>();
  private final boolean hasRejection;

  OrderUpdate(MessageProxy message) {
    // Any non-null REJECTION string, even an empty one, marks the update as rejected.
    hasRejection = MessageFields.REJECTION.getString(message.getFieldMap()) != null;
    orders.addAll(OrderFields.parseOrders(message));
  }

  public boolean isRejected() {
    return hasRejection;
  }

  public List<Order> getOrders() {
    // The internal list is returned directly, so changes made by the caller show up in this
    // update.
    return orders;
  }
}
