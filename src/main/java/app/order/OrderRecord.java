/*
 * Wraps an order record as a Message2 of type "s", either copied from a received message or built
 * by create as a request; the symbol and exchange accessors read the same fields in both cases.
 */
package app.order;

import app.prompt.ContractSpec;
import messages.Message2;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Order record message.
 */
public class OrderRecord extends Message2 {
    public String getSymbol() {
        return MessageFields.SYMBOL.getFrom(this);
    }

    public String getExchange() {
        return MessageFields.LISTING_EXCHANGE.getFrom(this);
    }

    @Override
    public String signBody(String body) {
        // The signed body is just the debug string of the body.
        return buildDebugString(body);
    }

    public OrderRecord() {
        super("s");
    }

    /**
     * Copies only four fields from the received message: the encoder field, conid, symbol and
     * listing exchange.
     */
    public OrderRecord(MessageProxy message) {
        this();
        GroupedFieldMap fieldMap = message.getFieldMap();
        addField(MessageFields.FieldEncoder.create(MessageFields.FieldEncoder.get(fieldMap)));
        addField(MessageFields.CONID.createLong(MessageFields.CONID.get(fieldMap)));
        addField(MessageFields.SYMBOL.create(MessageFields.SYMBOL.get(fieldMap)));
        addField(MessageFields.LISTING_EXCHANGE.create(MessageFields.LISTING_EXCHANGE.get(fieldMap)));
    }
    /**
     * Conid, spec and order id are added only when non-null, while the account is always added,
     * even when null.
     */
    public static OrderRecord create(String account, Long conid, ContractSpec spec, Long orderId) {
        OrderRecord result = new OrderRecord();
        result.addIdentifier();
        if (null != conid) {
            result.addField(MessageFields.CONID.createLong(conid));
        }
        if (null != spec) {
            result.addField(MessageFields.CONTRACT_SPEC.create(spec.getSpecString()));
        }
        if (null!=orderId) {
            result.addField(MessageFields.ORDER_ID.createLong(orderId));
        }
        result.addField(MessageFields.ACCOUNT.create(account));
        return result;
    }

    @Override
    public boolean isReady() {
        // Always ready, whatever fields were set.
        return true;

    }
}
