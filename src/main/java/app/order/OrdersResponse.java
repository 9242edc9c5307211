package app.order;

import java.util.ArrayList;
import java.util.List;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Encapsulation of a response to a requested order list.
 */
public class OrdersResponse {
    private final List<Message2> orders;
    private final boolean multiAccount;

    public boolean isMultiAccount() {
        return multiAccount;
    }

    public List<Message2> getOrders() {
        return orders;
    }

    public OrdersResponse(MessageProxy response) {
        this.orders = new ArrayList<>();
        // A response counts as multi-account exactly when it carries the field-encoder field.
        this.multiAccount = (null != MessageFields.FieldEncoder.find(response.getFieldMap()));
        addOrdersFrom(response);
    }

    /**
     * Adds all order records of the given response to the list.
     *
     * @param response containing active order list.
     */
    protected void addOrdersFrom(MessageProxy response) {
        orders.addAll(OrderMessageParser.buildMessageList(response));
    }
}
