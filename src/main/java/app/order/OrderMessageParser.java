/*
 * Turns a decoded order message into one Message2 per order row. buildMessageList first checks
 * that the message carries the order-id tag. It then reads the repeating groups as columns keyed
 * by tag and transposes them, so the j-th value of every column lands in the j-th Message2. Each
 * raw string becomes a FixTag through the static fieldsByTag table that register fills, falling
 * back to MessageFields parsers and then formatters. The public SubscriptionRequest constants name
 * the order fields by a label and a MessageFields entry.
 */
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

    /**
     * Maps a tag number to its SubscriptionRequest and is filled through register. A second
     * registration for the same tag replaces the first. The map is static, so every caller of
     * buildMessageList sees the same entries.
     */
    private static final Map<Integer, SubscriptionRequest> fieldsByTag = new HashMap<>();

    /**
     * Each constant pairs a display label with a MessageFields entry. lastPrice and lastPriceAlt
     * share the label "last price" but point at different entries.
     */
    public static final SubscriptionRequest orderId = new SubscriptionRequest("order id", MessageFields.ORDER_ID);
    public static final SubscriptionRequest parentId = new SubscriptionRequest("parent id", MessageFields.PARENT_ID);
    public static final SubscriptionRequest side = new SubscriptionRequest("side", MessageFields.SIDE);
    public static final SubscriptionRequest size = new SubscriptionRequest("size", MessageFields.SIZE);
    public static final SubscriptionRequest symbol = new SubscriptionRequest("symbol", MessageFields.SYMBOL);
    public static final SubscriptionRequest conIdEx = new SubscriptionRequest("conidex", MessageFields.CONIDEX);
    public static final SubscriptionRequest description1 = new SubscriptionRequest("description1", MessageFields.DESCRIPTION1);
    public static final SubscriptionRequest description2 = new SubscriptionRequest("description2", MessageFields.DESCRIPTION2);
    public static final SubscriptionRequest contractSortKey = new SubscriptionRequest("contract_sort_key", MessageFields.CONTRACT_SORT_KEY);
    public static final SubscriptionRequest orderDetailsShort = new SubscriptionRequest("order_details_short", MessageFields.ORDER_DETAILS_SHORT);
    public static final SubscriptionRequest listingExchange = new SubscriptionRequest("listingExchange", MessageFields.LISTING_EXCHANGE);
    public static final SubscriptionRequest company = new SubscriptionRequest("company", MessageFields.COMPANY);
    public static final SubscriptionRequest securityType = new SubscriptionRequest("security type", MessageFields.SECURITY_TYPE);
    public static final SubscriptionRequest description = new SubscriptionRequest("description", MessageFields.DESCRIPTION);
    public static final SubscriptionRequest orderTime = new SubscriptionRequest("order time", MessageFields.ORDER_TIME);
    public static final SubscriptionRequest orderType = new SubscriptionRequest("order type", MessageFields.ORDER_TYPE);
    public static final SubscriptionRequest orderSubtype = new SubscriptionRequest("order subtype", MessageFields.ORDER_SUBTYPE);
    public static final SubscriptionRequest cumFill = new SubscriptionRequest("cum fill", MessageFields.CUM_FILL);
    public static final SubscriptionRequest fgColor = new SubscriptionRequest("fg color", MessageFields.FG_COLOR);
    public static final SubscriptionRequest bgColor = new SubscriptionRequest("bg color", MessageFields.BG_COLOR);
    public static final SubscriptionRequest availChartPeriods = new SubscriptionRequest("avail chart periods", MessageFields.AVAIL_CHART_PERIODS);
    public static final SubscriptionRequest avgPrice = new SubscriptionRequest("avg price", MessageFields.AVG_PRICE);
    public static final SubscriptionRequest lastPrice = new SubscriptionRequest("last price", MessageFields.LAST_PRICE);
    public static final SubscriptionRequest lastPriceAlt = new SubscriptionRequest("last price", MessageFields.LAST_PRICE_ALT);
    public static final SubscriptionRequest orderStatus = new SubscriptionRequest("order status", MessageFields.ORDER_STATUS);
    public static final SubscriptionRequest haltedContract = new SubscriptionRequest("halted contract", MessageFields.HALTED_CONTRACT);
    public static final SubscriptionRequest description4 = new SubscriptionRequest("description4", MessageFields.DESCRIPTION4);
    public static final SubscriptionRequest bidPrice = new SubscriptionRequest("bid_price", MessageFields.BID_PRICE);
    public static final SubscriptionRequest askPrice = new SubscriptionRequest("ask_price", MessageFields.ASK_PRICE);
    public static final SubscriptionRequest marketDataAvailability = new SubscriptionRequest("market_data_availability", MessageFields.MARKET_DATA_AVAILABILITY);
    public static final SubscriptionRequest priceRenderingHint = new SubscriptionRequest("price_rendering_hint", MessageFields.PRICE_RENDERING_HINT);
    public static final SubscriptionRequest oiOrderAction = new SubscriptionRequest("oi_order_action", MessageFields.OI_ORDER_ACTION);

    /**
     * Never returns null: a message without an order id gives an empty list. Example: groups
     * {tagA: ["1","2"], tagB: ["B","S"]} give two messages, the first built from "1" and "B" and
     * the second from "2" and "S". When one column is shorter than the others, the later messages
     * simply lack that field.
     */
    public static ObjectList buildMessageList(MessageProxy messageObject) {

        // Used only as a presence check; its values are not read again.
        ObjectList qf = MessageParser.parseTag(MessageFields.ORDER_ID.getTag(), messageObject.getDecoded());
        if (!AppLog.isEmptyList(qf)) {
            Message2 message;
            ObjectList column, objg = new ObjectList();
            Hashtable groups = MessageParser.parseGroups(messageObject.getDecoded());
            // Hashtable key order is unspecified, so the order of fields inside each Message2
            // follows the table rather than tag order.
            for (int key : (Set<Integer>) groups.keySet()) {
                column = (ObjectList) groups.get(key);
                if (column != null) {
                    int count = column.size();
                    for (int j = 0; j < count; ++j) {
                        // Messages are created lazily. Because j rises by one, each step appends
                        // at most one Message2, which keeps index j aligned with row j across all
                        // columns.
                        if (objg.size() < j + 1) {
                            message = new Message2("");
                            objg.add(message);
                        } else
                            message = (Message2) objg.get(j);
                        String s = (String) column.get(j);
                        // A registered SubscriptionRequest takes precedence over the generic parser, which in
                        // turn takes precedence over the formatter.
                        SubscriptionRequest fDef = fieldsByTag.get(key);
                        FixTag f;
                        if (fDef != null)
                            f = fDef.create(s);
                        else {
                            FieldValueParser fvp = MessageFields.findParser(key);
                            if (fvp != null)
                                f = fvp.create(s);
                            else {
                                FieldValueFormatter fvf = MessageFields.formatterFor(key);
                                f = fvf != null ? fvf.create(s) : null;
                            }
                        }
                        // When a tag has no registered field, no parser and no formatter, f stays
                        // null and that value is dropped without notice.
                        if (f != null)
                            message.addField(f);
                    }
                }
            }
            // May still be empty when the message has an order id but carries no groups.
            return objg;
        }

        return new ObjectList();
    }

    /**
     * Package-private. It adds the field under its tag or replaces the field already there. A tag
     * is handled by this field only in calls to buildMessageList made after registration.
     */
    static void register(SubscriptionRequest field) {
        fieldsByTag.put(field.getTag(), field);
    }

}
