/*
 * Represents order request messages in two ways. createRequest builds an outgoing "m" message with
 * a timestamp, an identifier, an action and an order id. The MessageProxy constructor copies the
 * action, note and order id of a received message into a "?" message, which OrderColumns then
 * fills further.
 */
package app.order;

import app.core.AppLog;
import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderRequest extends Message2 {
    @Override
    public String signBody(String t) {
        // The signed body is simply the debug string built from the given text.
        return buildDebugString(t);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public OrderRequest() {
        super("m");
    }

    public OrderRequest(MessageProxy mp) {
        super("?");
        GroupedFieldMap map = mp.getFieldMap();
        addField(MessageFields.ACTION.create(MessageFields.ACTION.get(map)));
        addField(MessageFields.NOTE.create(MessageFields.NOTE.get(map)));
        addField(MessageFields.ORDER_ID.of(MessageFields.ORDER_ID.get(map)));
    }

    public boolean isCanceled() {
        return AppLog.areEqual(MessageFields.ACTION.get(this), "C");
    }

    public boolean hasNote() {
        return AppLog.isNotEmpty(MessageFields.NOTE.get(this));
    }

    public static OrderRequest createRequest(Long orderId, boolean sell, long lastTimestamp) {
        OrderRequest req = new OrderRequest();
        req.setTimestamp(lastTimestamp);
        req.addIdentifier();
        // A sell uses action "S" and anything else uses "Q". isCanceled tests for "C", which only
        // a received message carries.
        req.addField(MessageFields.ACTION.create(sell ? "S" : "Q"));
        req.addField(MessageFields.ORDER_ID.of(orderId));
        return req;
    }
}
