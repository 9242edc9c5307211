package app.order;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.MessageFields.FieldValueFormatter;
import messages.fields.MessageFields.FieldValueParser;
import app.core.AppLog;
import app.core.ObjectList;

public class OrderMessageParser {

    private static final Map<Integer, FieldDef> fieldsByTag = new HashMap<>();

    public static final FieldDef orderId = new FieldDef("order id", MessageFields.ORDER_ID);
    public static final FieldDef parentId = new FieldDef("parent id", MessageFields.PARENT_ID);
    public static final FieldDef side = new FieldDef("side", MessageFields.SIDE);
    public static final FieldDef size = new FieldDef("size", MessageFields.SIZE);
    public static final FieldDef symbol = new FieldDef("symbol", MessageFields.SYMBOL);
    public static final FieldDef conIdEx = new FieldDef("conidex", MessageFields.CONIDEX);
    public static final FieldDef description1 = new FieldDef("description1", MessageFields.DESCRIPTION1);
    public static final FieldDef description2 = new FieldDef("description2", MessageFields.DESCRIPTION2);
    public static final FieldDef contractSortKey = new FieldDef("contract_sort_key", MessageFields.CONTRACT_SORT_KEY);
    public static final FieldDef orderDetailsShort = new FieldDef("order_details_short", MessageFields.ORDER_DETAILS_SHORT);
    public static final FieldDef listingExchange = new FieldDef("listingExchange", MessageFields.LISTING_EXCHANGE);
    public static final FieldDef company = new FieldDef("company", MessageFields.COMPANY);
    public static final FieldDef securityType = new FieldDef("security type", MessageFields.SECURITY_TYPE);
    public static final FieldDef description = new FieldDef("description", MessageFields.DESCRIPTION);
    public static final FieldDef orderTime = new FieldDef("order time", MessageFields.ORDER_TIME);
    public static final FieldDef orderType = new FieldDef("order type", MessageFields.ORDER_TYPE);
    public static final FieldDef orderSubtype = new FieldDef("order subtype", MessageFields.ORDER_SUBTYPE);
    public static final FieldDef cumFill = new FieldDef("cum fill", MessageFields.CUM_FILL);
    public static final FieldDef fgColor = new FieldDef("fg color", MessageFields.FG_COLOR);
    public static final FieldDef bgColor = new FieldDef("bg color", MessageFields.BG_COLOR);
    public static final FieldDef availChartPeriods = new FieldDef("avail chart periods", MessageFields.AVAIL_CHART_PERIODS);
    public static final FieldDef avgPrice = new FieldDef("avg price", MessageFields.AVG_PRICE);
    public static final FieldDef lastPrice = new FieldDef("last price", MessageFields.LAST_PRICE);
    public static final FieldDef lastPriceAlt = new FieldDef("last price", MessageFields.LAST_PRICE_ALT);
    public static final FieldDef orderStatus = new FieldDef("order status", MessageFields.ORDER_STATUS);
    public static final FieldDef haltedContract = new FieldDef("halted contract", MessageFields.HALTED_CONTRACT);
    public static final FieldDef description4 = new FieldDef("description4", MessageFields.DESCRIPTION4);
    public static final FieldDef bidPrice = new FieldDef("bid_price", MessageFields.BID_PRICE);
    public static final FieldDef askPrice = new FieldDef("ask_price", MessageFields.ASK_PRICE);
    public static final FieldDef marketDataAvailability = new FieldDef("market_data_availability", MessageFields.MARKET_DATA_AVAILABILITY);
    public static final FieldDef priceRenderingHint = new FieldDef("price_rendering_hint", MessageFields.PRICE_RENDERING_HINT);
    public static final FieldDef oiOrderAction = new FieldDef("oi_order_action", MessageFields.OI_ORDER_ACTION);

    public static ObjectList buildMessageList(MessageProxy messageObject) {

        // Nothing is parsed unless the decoded message carries an order id tag; without one an
        // empty list is returned, never null.
        CharSequence qf = MessageParser.parseTag(MessageFields.ORDER_ID.getTag(), messageObject.getDecoded());
        if (!AppLog.isEmpty(qf)) {
            Message2 message;
            ObjectList column, objg = new ObjectList();
            // Each group maps a tag to a column of string values, one per order; value j of every
            // column belongs to the j-th message.
            Hashtable h1 = MessageParser.parseGroups(messageObject.getDecoded());
            for (int key : (Set<Integer>) h1.keySet()) {
                column = (ObjectList) h1.get(key);
                if (column != null) {
                    int count = column.size();
                    for (int j = 0; j < count; ++j) {
                        // Messages are created lazily, so the list grows to the longest column
                        // seen; a shorter column leaves later messages without that field.
                        if (objg.size() < j + 1) {
                            message = new Message2("");
                            objg.add(message);
                        } else
                            message = (Message2) objg.get(j);
                        String s = (String) column.get(j);
                        // A registered FieldDef takes precedence over the generic parser, which in
                        // turn takes precedence over the formatter.
                        FieldDef fDef = fieldsByTag.get(key);
                        FixTag f;
                        if (fDef != null)
                            f = fDef.create(s);
                        else {
                            FieldValueParser fvp = MessageFields.parserFor(key);
                            if (fvp != null)
                                f = fvp.create(s);
                            else {
                                FieldValueFormatter fvf = MessageFields.formatterFor(key);
                                // A tag with no definition, parser or formatter is dropped
                                // silently rather than failing the message.
                                f = fvf != null ? fvf.create(s) : null;
                            }
                        }
                        if (f != null)
                            message.addField(f);
                    }
                }
            }
            return objg;
        }

        return new ObjectList();
    }

    /**
     * The last registration for a tag wins, since the map is keyed by tag alone.
     */
    static void register(FieldDef field) {
        fieldsByTag.put(field.getTag(), field);
    }

}
