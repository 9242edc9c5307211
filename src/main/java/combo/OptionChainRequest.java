package combo;

import app.core.AppLog;
import app.core.ObjectList;
import app.prompt.Side;
import messages.Message2;
import messages.fields.MessageFields;
import request.RequestFilter;

/**
 * Option chain request. One message type serves the chain itself, the strikes of an expiry, the
 * leg details of one side and the combo of the picked legs; each factory adds only the fields it
 * is given (null values are left out).
 */
public class OptionChainRequest extends Message2 {

    public OptionChainRequest() {
        super("OC");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * The chain of a symbol: its expiries, strikes and exchanges.
     */
    public static OptionChainRequest create(String symbol, String conid, String secType, RequestFilter filter, Boolean flag,
                                            String exchange, String timePeriod, String tradingClass) {
        OptionChainRequest request = start(null, conid, secType, filter, flag);
        request.addText(MessageFields.SYMBOL, symbol);
        request.addText(MessageFields.EXCHANGE, exchange);
        request.addText(MessageFields.EXPIRY, timePeriod);
        request.addText(MessageFields.TRADING_CLASS, tradingClass);
        return request;
    }

    /**
     * The strikes of one expiry, limited by the strikes filter and the standard deviation filter.
     */
    public static OptionChainRequest create(String comboKey, String conid, String secType, String expiry, RequestFilter filter,
                                            Boolean flag, String strikes, String standardDeviation) {
        OptionChainRequest request = start(comboKey, conid, secType, filter, flag);
        request.addText(MessageFields.EXPIRY, expiry);
        request.addText(MessageFields.STRIKE, strikes);
        request.addText(MessageFields.EXTRA_PARAM, standardDeviation);
        return request;
    }

    /**
     * The leg details of the given strikes on one side of an expiry; with no expiry, right and
     * strikes, the stock leg.
     */
    public static OptionChainRequest create(String comboKey, String conid, String secType, RequestFilter filter, Boolean flag,
                                            String expiry, Side right, ObjectList strikes) {
        OptionChainRequest request = start(comboKey, conid, secType, filter, flag);
        request.addText(MessageFields.EXPIRY, expiry);
        request.addText(MessageFields.RIGHT, right != null ? right.getName() : null);
        request.addText(MessageFields.STRIKE, strikes != null ? AppLog.join(strikes, ";") : null);
        return request;
    }

    /**
     * The combo of the picked legs, by its request key.
     */
    public static OptionChainRequest create(String requestKey, RequestFilter filter) {
        return start(requestKey, null, null, filter, null);
    }

    private static OptionChainRequest start(String key, String conid, String secType, RequestFilter filter, Boolean flag) {
        OptionChainRequest request = new OptionChainRequest();
        request.addIdentifier();
        request.addText(MessageFields.ITEM_KEY, key);
        request.addText(MessageFields.CONIDEX, conid);
        request.addText(MessageFields.SEC_TYPE, secType);
        if (filter != null) {
            request.addField(MessageFields.FILTER_TYPE.withValue(RequestFilter.toValue(filter)));
        }
        if (flag != null) {
            request.addField(MessageFields.FLAG.withValue(flag.booleanValue() ? "1" : "0"));
        }
        return request;
    }

    private void addText(MessageFields.Field<String> field, String value) {
        if (value != null) {
            addField(field.withValue(value));
        }
    }
}
