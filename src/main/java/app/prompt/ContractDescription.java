/*
 * Builds a read-only description of one contract from a grouped field map. The constructor pulls
 * each known field out of the map through MessageFields. buildExtras then copies into a separate,
 * unnamed Message2 every tag in the map for which a parser is registered. Fields already read into
 * members are copied again, so extras can repeat them.
 */
package app.prompt;

import messages.Message2;
import messages.GroupedFieldMap;
import messages.fields.FixTag;
import messages.fields.MessageFields;

import java.util.Set;

public class ContractDescription {
    private final int conid;
    private final String description;
    private final String description2;
    private final String listingExchange;
    private final String marketDataAvailability;
    private final SecType secType;
    private final String symbol;
    private final String currency;
    private final String tradingClass;
    private String companyName;
    private final String groupKey;
    private final Message2 extras;

    public int getConid() {
        return conid;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription2() {
        return description2;
    }

    public String getListingExchange() {
        return listingExchange;
    }

    public String getMarketDataAvailability() {
        return marketDataAvailability;
    }

    public SecType getSecType() {
        return secType;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public Message2 getExtras() {
        return extras;
    }

    public ContractDescription(GroupedFieldMap map) {
        this.conid = MessageFields.CONID.read(map);
        // String.valueOf turns a missing field into the text "null" before it reaches
        // SecType.forCode.
        this.secType = SecType.forCode(String.valueOf(MessageFields.SEC_TYPE.getFrom(map)));
        this.companyName = MessageFields.COMPANY_NAME.getFrom(map);
        this.description = MessageFields.DESCRIPTION.getFrom(map);
        this.description2 = MessageFields.DESCRIPTION2.getFrom(map);
        this.listingExchange = MessageFields.LISTING_EXCHANGE.getFrom(map);
        this.marketDataAvailability = MessageFields.MARKET_DATA_AVAILABILITY.getFrom(map);
        this.symbol = MessageFields.SYMBOL.getFrom(map);
        this.currency = MessageFields.CURRENCY.getFrom(map);
        this.tradingClass = MessageFields.TRADING_CLASS.getFrom(map);
        this.groupKey = MessageFields.GROUP_KEY.getFrom(map);
        this.extras = buildExtras(map);
    }

    /**
     * Walks every tag in the map. A tag is skipped when no parser is registered for it or when its
     * parser returns null, so extras holds only the values that parsed.
     */
    private static Message2 buildExtras(GroupedFieldMap map) {
        Message2 extrasMessage = new Message2("");
        Set<Integer> set = map.keySet();
        for (Integer tag : set) {
            String text = map.getString(tag);
            MessageFields.FieldValueParser parser = MessageFields.findParser(tag);
            if (parser != null) {
                FixTag field = parser.parse(text);
                if (field != null)
                    extrasMessage.addField(field);
            }
        }
        return extrasMessage;
    }

    @Override
    public String toString() {
        // Leaves out companyName, currency, tradingClass, groupKey and extras.
        return "ContractDescription[" +
                "conid=" + conid +
                ", secType=" + secType +
                ", symbol=" + symbol +
                ", description=" + description +
                ", description2=" + description2 +
                ", listingExchange=" + listingExchange +
                ", marketDataAvailability=" + marketDataAvailability +
                ']';
    }
}
