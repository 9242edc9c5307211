/*
 * Keeps a static registry of order columns and copies matching fields from a raw message into an
 * OrderRequest. Each public constant constructs an OrderColumn whose constructor calls register,
 * so the list fills in declaration order while the class initializes. An OrderColumn built
 * anywhere else is registered as well. populateFromMessage parses the decoded message into tag
 * groups and, for each registered column, adds a parsed field when that tag carries exactly one
 * value. The registry only grows; nothing removes a column.
 */
package app.order;

import app.core.ObjectList;
import java.util.Hashtable;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderColumns {
    /**
     * This field must stay declared above the column constants. Static initializers run in textual
     * order, and each OrderColumn constructor calls register, which would find a null list if this
     * field were initialized later.
     */
    private static final ObjectList columns = new ObjectList();

    /**
     * Each constant registers itself when it is constructed, so the order of declarations here is
     * the order in which populateFromMessage visits columns and adds their fields.
     */
    public static final OrderColumn orderId = new OrderColumn("order id", MessageFields.ORDER_ID);
    public static final OrderColumn conidEx = new OrderColumn("conidex", MessageFields.CONIDEX);
    public static final OrderColumn symbol = new OrderColumn("symbol", MessageFields.SYMBOL);
    public static final OrderColumn side = new OrderColumn("side", MessageFields.SIDE);
    public static final OrderColumn description1 = new OrderColumn("description1", MessageFields.DESCRIPTION1);
    public static final OrderColumn description2 = new OrderColumn("description2", MessageFields.DESCRIPTION2);
    public static final OrderColumn listingExchange = new OrderColumn("listingExchange", MessageFields.LISTING_EXCHANGE);
    public static final OrderColumn optionAcct = new OrderColumn("option_acct", MessageFields.OPTION_ACCT);
    public static final OrderColumn company = new OrderColumn("company", MessageFields.COMPANY);
    public static final OrderColumn size = new OrderColumn("size", MessageFields.SIZE);
    public static final OrderColumn cashQuantity = new OrderColumn("cash quantity", MessageFields.CASH_QUANTITY);
    public static final OrderColumn display = new OrderColumn("display", MessageFields.DISPLAY);
    public static final OrderColumn account = new OrderColumn("account", MessageFields.ACCOUNT);
    public static final OrderColumn type = new OrderColumn("type", MessageFields.ORDER_TYPE);
    public static final OrderColumn limit = new OrderColumn("limit", MessageFields.LIMIT);
    public static final OrderColumn stop = new OrderColumn("stop", MessageFields.STOP);
    public static final OrderColumn offsetAmt = new OrderColumn("offset amt", MessageFields.OFFSET_AMT);
    public static final OrderColumn offsetPct = new OrderColumn("offset pct", MessageFields.OFFSET_PCT);
    public static final OrderColumn trailingAmt = new OrderColumn("trailing amt", MessageFields.TRAILING_AMT);
    public static final OrderColumn trailingAmtUnit = new OrderColumn("trailing amt unit", MessageFields.TRAILING_AMT_UNIT);
    public static final OrderColumn cumFill = new OrderColumn("cum fill", MessageFields.CUM_FILL);
    public static final OrderColumn sizeAndFills = new OrderColumn("size and fills", MessageFields.SIZE_AND_FILLS);
    public static final OrderColumn ordStatus = new OrderColumn("ord status", MessageFields.ORDER_STATUS);
    public static final OrderColumn tif = new OrderColumn("tif", MessageFields.TIF);
    public static final OrderColumn startTime = new OrderColumn("start time", MessageFields.START_TIME);
    public static final OrderColumn endTime = new OrderColumn("end time", MessageFields.END_TIME);
    public static final OrderColumn fgColor = new OrderColumn("fg color", MessageFields.FG_COLOR);
    public static final OrderColumn bgColor = new OrderColumn("bg color", MessageFields.BG_COLOR);
    public static final OrderColumn notEditable = new OrderColumn("not editable", MessageFields.NOT_EDITABLE);
    public static final OrderColumn cannotCancel = new OrderColumn("cannot cancel", MessageFields.CANNOT_CANCEL);
    public static final OrderColumn outsideRth = new OrderColumn("outside rth", MessageFields.OUTSIDE_RTH);
    public static final OrderColumn securityType = new OrderColumn("security type", MessageFields.SECURITY_TYPE);
    public static final OrderColumn availChartPeriods = new OrderColumn("avail chart periods", MessageFields.AVAIL_CHART_PERIODS);
    public static final OrderColumn orderActive = new OrderColumn("order active", MessageFields.ORDER_ACTIVE);
    public static final OrderColumn parentOrderId = new OrderColumn("parent_order_id", MessageFields.PARENT_ORDER_ID);
    public static final OrderColumn lmtPriceOffset = new OrderColumn("lmt price offset", MessageFields.LMT_PRICE_OFFSET);
    public static final OrderColumn workingIndicator = new OrderColumn("working indicator", MessageFields.WORKING_INDICATOR);
    // column name is taken from the field itself
    public static final OrderColumn derivedColumn = new OrderColumn(MessageFields.DERIVED_COLUMN.getName(), MessageFields.DERIVED_COLUMN);
    public static final OrderColumn allocationMethod = new OrderColumn("allocation method", MessageFields.ALLOCATION_METHOD);
    public static final OrderColumn allocationPercentage = new OrderColumn("allocation percentage", MessageFields.ALLOCATION_PERCENTAGE);
    public static final OrderColumn orderSubtype = new OrderColumn("order subtype", MessageFields.ORDER_SUBTYPE);
    public static final OrderColumn algoAttributes = new OrderColumn("algo attributes", MessageFields.ALGO_ATTRIBUTES);
    public static final OrderColumn editableFields = new OrderColumn("editable fields", MessageFields.EDITABLE_FIELDS);
    public static final OrderColumn usePriceMgmtAlgo = new OrderColumn("use price management algo", MessageFields.USE_PRICE_MGMT_ALGO);
    public static final OrderColumn manualOrderTime = new OrderColumn("manual_order_time", MessageFields.MANUAL_ORDER_TIME);

    /**
     * Walks every registered column against the tag table parsed from the decoded message. A tag
     * that is absent, or that repeats so its list holds more than one value, is skipped rather
     * than guessed. For example, a message with one ORDER_ID value and two SIDE values gains only
     * the order id field.
     */
    public static void populateFromMessage(MessageProxy mp, OrderRequest dest) {
        // The message is parsed again here into grouped tags, so repeated tags keep all of their
        // values instead of collapsing to one.
        final Hashtable fix = MessageParser.parseGroups(mp.getDecoded());
        final int colCount = columns.size();
        for (int i = 0; i < colCount; i++) {
            final OrderColumn column = (OrderColumn) columns.get(i);
            // The lookup key is an Integer built from the column's tag id. Each value is a list of
            // strings.
            final ObjectList values = (ObjectList) fix.get(new Integer(column.getTagId()));
            if (values != null && values.size() == 1) {
                // The single string is handed to the column's own parser, which turns it into a
                // typed field.
                dest.addField(column.toMessageField((String) values.get(0)));
            }
        }
    }

    /**
     * There is no duplicate check. Registering a column twice, or two columns on one tag, makes
     * populateFromMessage add that field more than once.
     */
    public static void register(OrderColumn orderColumn) {
        columns.add(orderColumn);
    }
}
