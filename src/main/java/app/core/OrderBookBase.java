/*
 * Keeps a table of order rows keyed by the id decoded from each order message, and reports changes
 * to a StatusListener. processUpdate either rebuilds the whole table from a snapshot or applies
 * one incremental message. An incremental message deletes its order when it carries a single
 * field; otherwise it merges over the stored row. Subclasses supply row construction through
 * onDetails, a notify hook, optional required fields, and whether a snapshot must come before
 * updates. The listener receives the affected keys and whether the batch was a snapshot.
 */
package app.core;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import app.order.OrdersResponse;
import app.order.StatusListener;

public abstract class OrderBookBase {

    private StatusListener listener;

    /**
     * Null until the first snapshot or accepted update. Values are the RowFilter objects returned
     * by onDetails.
     */
    protected Hashtable orderMap;

    protected StatusListener getListener() {
        return this.listener;
    }

    public Hashtable getOrderMap() {
        return this.orderMap;
    }

    public Object decodeMessage(Message2 orderMessage) {
        return MessageFields.orderDecoder.decode(orderMessage);
    }

    protected void setListener(StatusListener newListener) {
        this.listener = newListener;
    }

    protected void processUpdate(OrdersResponse response) {
        // The listener is read once into a local. With no listener the whole response is dropped
        // and the table is left unchanged.
        StatusListener local = listener;
        if (local == null) {
            return;
        }
        List orders = response.getOrders();
        int count = orders.size();
        // A rebuild happens for every multi-account response, or when the subclass requires a
        // snapshot and no table exists yet.
        boolean snapshotNeeded = response.isMultiAccount()
                || (requiresSnapshot() && orderMap == null);
        ObjectList statusList = new ObjectList();
        if (snapshotNeeded) {
            // Replaces the table, discarding every previously stored order.
            orderMap = new Hashtable();
            processSnapshot(orders, count, statusList);
        } else {
            processSingleUpdate(orders, statusList);
        }
        // The callback is skipped while no table exists, so nothing is reported before the first
        // snapshot or update creates one.
        if (orderMap != null) {
            local.onStatus(statusList, snapshotNeeded);
        }
    }

    protected void processSingleUpdate(List orders, List statusList) {
        // Non-snapshot batches must hold exactly one message. Larger or empty batches are logged
        // and ignored, but the listener is still called with an empty list if a table exists.
        if (orders.size() == 1) {
            if (orderMap == null && requiresSnapshot()) {
                AppLog.logWithFlag("Orders update skipped, snapshot is not recieved yet", true);
            } else {
                addOrder(statusList, (Message2) orders.get(0));
            }
        } else {
            AppLog.logAlert(" For NOT snapshot received more than one update [" + orders + "]");
        }
    }

    /**
     * Passes true, which turns on the required-field check for orders not yet in the table.
     */
    protected void addOrder(List statusList, Message2 orderMessage) {
        addOrderUpdate(statusList, orderMessage, true);
    }

    protected void addOrderUpdate(List statusList, Message2 orderMessage, boolean suppressNotify) {
        Object key;
        // a message carrying only one field removes the order
        if (hasSingleField(orderMessage)) {
            key = decodeMessage(orderMessage);
            // A removal still adds its key to the status list, but notifyOrder is not called.
            removeOrder(key);
            statusList.add(key);
        } else {
            key = updateOrder(orderMessage, suppressNotify);
            statusList.add(key);
            notifyOrder(key);
        }
    }

    /**
     * True when the list has size one or exactly one non-null entry. For example, [tag, null,
     * null] gives true and an empty list gives false. The loop stops once a second non-null field
     * is seen.
     */
    private boolean hasSingleField(Message2 orderMessage) {
        List fields = orderMessage.getFieldList();
        if (fields.size() == 1) {
            return true;
        }
        int seen = 0;
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            FixTag field = (FixTag) it.next();
            if (field != null) {
                seen++;
            }
            if (seen > 1) {
                break;
            }
        }
        return seen == 1;
    }

    protected void processSnapshot(List orders, int count, List statusList) {
        for (int i = 0; i < count; i++) {
            Message2 orderMessage = (Message2) orders.get(i);
            RowFilter adapter = onDetails(orderMessage);
            // The key comes from the row built by onDetails, not from decodeMessage. A repeated
            // key overwrites the earlier row, while both copies stay in the status list.
            Object key = adapter.getKey();
            orderMap.put(key, adapter);
            statusList.add(key);
        }
        // notifyOrder is called once for the whole snapshot, with null instead of a key.
        notifyOrder(null);
    }

    protected abstract RowFilter onDetails(Message2 paramMessage2);

    protected abstract void notifyOrder(Object paramObject);

    protected void removeOrder(Object orderId) {
        if (orderMap != null) {
            orderMap.remove(orderId);
        }
    }

    private Object updateOrder(Message2 orderMessage, boolean suppressNotify) {
        // Creates the table when an update arrives before any snapshot.
        if (orderMap == null) {
            orderMap = new Hashtable();
        }
        Object orderId = decodeMessage(orderMessage);
        RowFilter adapter = (RowFilter) orderMap.get(orderId);
        // The incoming row is built before the loop below copies the stored row's fields into the
        // message for values that isEmptyValue treats as empty. The stored row is then merged into
        // the incoming one through mergeFrom.
        RowFilter incoming = onDetails(orderMessage);
        if (adapter != null) {
            for (FixTag field : adapter.getFields()) {
                Object current = orderMessage.getField(field.getDefinition());
                if (isEmptyValue(current)) {
                    orderMessage.addField(field);
                }
            }
            incoming.mergeFrom(adapter);
        } else if (suppressNotify) {
            List requiredFields = getRequiredFields();
            if (requiredFields != null) {
                Iterator it = requiredFields.iterator();
                while (it.hasNext()) {
                    MessageFields.FieldValueParser required = (MessageFields.FieldValueParser) it.next();
                    if (orderMessage.getField(required) == null) {
                        AppLog.logAlert("Got update with incomplete order data (orderId=" + orderId + "): missed required tag " + required + ", order message: " + orderMessage);
                        break;
                    }
                }
            }
        }
        orderMap.put(orderId, incoming);
        return orderId;
    }

    /**
     * Uses AppLog's unset checks for Double, Integer, Long and String. A character counts as empty
     * when it is code 0; any other type counts as empty only when it is null.
     */
    private static boolean isEmptyValue(Object value) {
        if (value instanceof Double) {
            return AppLog.isUnsetDouble(((Double) value).doubleValue());
        }
        if (value instanceof Integer) {
            return AppLog.isZero(((Integer) value).intValue());
        }
        if (value instanceof Long) {
            return AppLog.isUnsetLong(((Long) value).longValue());
        }
        if (value instanceof Character) {
            return ((Character) value).charValue() == 0;
        }
        if (value instanceof String) {
            return AppLog.isNullOrEmpty((String) value);
        }
        return value == null;
    }

    /**
     * Returns null both before any table exists and for an unknown id.
     */
    public RowFilter getOrderById(Object orderId) {
        if (orderMap == null) {
            return null;
        }
        return (RowFilter) orderMap.get(orderId);
    }

    protected List<? extends MessageFields.FieldValueParser> getRequiredFields() {
        return null;
    }

    protected boolean requiresSnapshot() {
        return false;
    }
}
