/*
 * Builds an order-list request whose fields are written only when the body is appended, using
 * values captured at create time, in a fixed order, with null or negative values left out.
 */
package app.order;

import app.core.AppLog;
import app.prompt.ContractSpec;
import request.RequestFilter;
import messages.Message2;
import messages.fields.MessageFields;

public class OrderRequestMessage extends Message2 {
    private OrderRequestMessage(boolean prolonged) {
        // The type is "ll" when an allocation is given and "l" otherwise.
        super(prolonged ? "ll" : "l");
    }

    /**
     * symbol is always written, as the ACCOUNT field, even when null; every other field is
     * optional.
     */
    public static Message2 create (String symbol, ContractSpec contractSpec, Long conid, boolean doListening, String
            exchange, long secondsOfDay, RequestFilter filter, String requestToken, String allocation) {
        Message2 result;
        boolean prolonged = AppLog.isNotEmpty(allocation);
        result = new OrderRequestMessage(prolonged) {
            @Override
            public void appendBody(StringBuffer buffer) {
                MessageFields.ACCOUNT.append(buffer, symbol);
                if (null != contractSpec) {
                    MessageFields.CONTRACT_SPEC.append(buffer, contractSpec.getSpecString());
                }
                if (null != conid) {
                    MessageFields.CONID.append(buffer, conid);
                }
                if (doListening) {
                    MessageFields.LISTEN_SCOPE.append(buffer, "ALL");
                }
                if (null != exchange)
                {
                    MessageFields.EXCHANGE.append(buffer, exchange);
                }
                // Negative values mean no time; unsubscribe passes -1, so the TIME field is left
                // out.
                if (secondsOfDay >= 0) {
                    MessageFields.TIME.append(buffer, new Long(secondsOfDay));
                }
                if (RequestFilter.isSet(filter)) {
                    MessageFields.FILTER.append(buffer, RequestFilter.format(filter));
                }
                if (null != requestToken) {
                    MessageFields.REQUEST_ID.append(buffer, requestToken);
                }
                // A non-null but empty allocation is still written here, while the message type
                // stays "l".
                if (null != allocation) {
                    MessageFields.ALLOCATION.append(buffer, allocation);
                }
            }
        };
        ((OrderRequestMessage) result).addIdentifier();
        return result;
    }
}
