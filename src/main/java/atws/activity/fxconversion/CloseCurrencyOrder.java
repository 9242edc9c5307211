/*
 * Builds the "CL" message that submits closing of all listed currencies, with action "C" and
 * percentage 100. Instances come only from create, and isReady always reports true.
 */
package atws.activity.fxconversion;

import java.util.List;

import messages.Message2;
import messages.fields.MessageFields;

public class CloseCurrencyOrder extends Message2 {

    private CloseCurrencyOrder(List<String> currenciesToClose, String orderOrigin, long manualOrderTime, long manualOrderCancelTime) {
        super("CL");
        addIdentifier();
        addField(MessageFields.ACTION.withString("C"));
        // [USD, EUR] is sent as "USD,EUR" with no spaces.
        addField(MessageFields.SYMBOLS.withString(joinSymbols(currenciesToClose)));
        addField(MessageFields.PERCENTAGE.withInt(100));
        addField(MessageFields.ORDER_ORIGIN.withString(orderOrigin));
        // Zero or negative times, such as the 0 left by missing arguments, are not sent.
        if (manualOrderTime > 0) {
            addField(MessageFields.MANUAL_ORDER_TIME.withLong(manualOrderTime));
        }
        if (manualOrderCancelTime > 0) {
            addField(MessageFields.MANUAL_ORDER_CANCEL_TIME.withLong(manualOrderCancelTime));
        }
    }

    /**
     * An empty list gives an empty string.
     */
    private String joinSymbols(List<String> symbols) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            result.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    public static CloseCurrencyOrder create(List<String> currenciesToClose, String orderOrigin, long manualOrderTime, long manualOrderCancelTime) {
        return new CloseCurrencyOrder(currenciesToClose, orderOrigin, manualOrderTime, manualOrderCancelTime);
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
