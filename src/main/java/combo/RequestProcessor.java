package combo;

import app.core.ObjectList;
import app.prompt.SecType;
import handlers.MessageHandler;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Handles the replies to an option chain request and hands each on in the form of its kind: a
 * combo (it names a multiplier), leg details (it lists legs), strikes (it names the at-the-money
 * strike) or the chain itself. A processor overrides the kinds that its request brings; an error
 * goes to fail with its code.
 */
public abstract class RequestProcessor extends MessageHandler {
    private static final String LIST_SEPARATOR = "\u001e";

    public abstract void fail(String text, int code);

    public void onInitialResponse(String comboKey, String expiries, String callStrikes, String putStrikes, String regularExpiry,
                                  String exchanges, String underlyings, String allExpiries) {
        // not a reply of this request
    }

    public void onStrikesResponse(String comboKey, String expiries, String rights, String callStrikes, String putStrikes,
                                  String atmStrike, String desc1, String desc2) {
        // not a reply of this request
    }

    public void onLegDetailsResponse(String comboKey, String expiries, String callStrikes, String right, LegDetailsResult result) {
        // not a reply of this request
    }

    public void onValidCombo(String contractName, String requestKey, String desc3, String desc4, String comboInfo, String comboMultiplier) {
        // not a reply of this request
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        GroupedFieldMap map = message.getFieldMap();
        String key = MessageFields.ITEM_KEY.get(map);
        if (MessageFields.MULTIPLIER.get(map) != null) {
            onValidCombo(MessageFields.SYMBOL.get(map), key, MessageFields.DESCRIPTION.get(map), MessageFields.DESCRIPTION4.get(map),
                    MessageFields.LEG_DETAIL.get(map), MessageFields.MULTIPLIER.get(map));
        } else if (MessageFields.LEG_NAME.get(map) != null) {
            onLegDetailsResponse(key, MessageFields.EXPIRY.get(map), MessageFields.STRIKE.get(map), MessageFields.RIGHT.get(map),
                    new LegDetailsResult(parseLegs(MessageFields.LEG_NAME.get(map), MessageFields.LEG_SEC_TYPE.get(map))));
        } else if (MessageFields.STRIKE_NUMBER.get(map) != null) {
            onStrikesResponse(key, MessageFields.EXPIRY.get(map), MessageFields.RIGHT.get(map), MessageFields.STRIKE.get(map),
                    MessageFields.STRIKE_PRICE.get(map), MessageFields.STRIKE_NUMBER.getText(map), MessageFields.DESCRIPTION1.get(map),
                    MessageFields.DESCRIPTION2.get(map));
        } else {
            onInitialResponse(key, MessageFields.EXPIRY_LIST.get(map), MessageFields.STRIKE.get(map), MessageFields.STRIKE_PRICE.get(map),
                    MessageFields.EXPIRY.get(map), MessageFields.EXCHANGES.get(map), MessageFields.UNDERLYING.get(map),
                    MessageFields.EXTRA_PARAM.get(map));
        }
    }

    /**
     * The legs come as two lists split on the record separator: their symbols and their sec
     * types; a stock sec type makes a stock leg.
     */
    private static ObjectList parseLegs(String names, String secTypes) {
        ObjectList legs = new ObjectList();
        String[] symbols = names.split(LIST_SEPARATOR);
        String[] types = secTypes != null ? secTypes.split(LIST_SEPARATOR) : new String[0];
        for (int i = 0; i < symbols.length; i++) {
            boolean stock = i < types.length && SecType.forCode(types[i]) == SecType.STOCK;
            legs.add(stock ? new StockLeg(symbols[i]) : new LegContract(symbols[i], false));
        }
        return legs;
    }

    @Override
    protected void dispatchText(String text, MessageProxy message) {
        fail(text, parseCode(MessageFields.ERROR.get(message.getFieldMap())));
    }

    @Override
    protected void showMessage(String text) {
        fail(text, 0);
    }

    private static int parseCode(String code) {
        try {
            return code != null ? Integer.parseInt(code.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
