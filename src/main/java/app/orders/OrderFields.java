/*
 * Registry of order fields, plus the two ways a message becomes orders. Each OrderField registers
 * itself under its parser's id while this class's static fields initialize. parseOrders splits a
 * decoded message into field maps and builds one Order per map. It parses each value with the
 * registered parser or, for unregistered ids, the generic MessageFields parser. populateFields
 * instead copies every registered field from one message's field map into a single target message.
 */
package app.orders;

import app.core.ObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messages.FieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.MessageFields.FieldValueParser;

public class OrderFields {
  /**
   * Must be declared before the OrderField statics below. Static initializers run in textual
   * order, and each OrderField constructor calls register, which would hit a null map if this came
   * later.
   */
  private static final Map<Integer, OrderField> FIELDS_BY_ID = new HashMap<Integer, OrderField>();

  public static void register(OrderField field) {
    // A second registration with the same parser id replaces the first, so only the last one is
    // kept.
    FIELDS_BY_ID.put(field.getId(), field);
  }

  /**
   * The numbers passed here are stored in each OrderField, but the registry key is the parser's
   * id.
   */
  public static OrderField executionId = new OrderField("execution id",                           0L, MessageFields.EXECUTION_ID);
  public static OrderField symbol      = new OrderField("symbol",                                  1L, MessageFields.SYMBOL);
  public static OrderField side        = new OrderField("side",                                    2L, MessageFields.SIDE);
  public static OrderField description = new OrderField("description",                             3L, MessageFields.DESCRIPTION);
  public static OrderField lastTradeTime  = new OrderField("last trade time",                      4L, MessageFields.LAST_TRADE_TIME);
  public static OrderField lastSize    = new OrderField("last size",                               5L, MessageFields.LAST_SIZE);
  public static OrderField price       = new OrderField("price",                                   6L, MessageFields.PRICE);
  public static OrderField realPnl     = new OrderField("real p&l",                                7L, MessageFields.REAL_PNL);
  public static OrderField orderRef = new OrderField("order ref",                                  8L, MessageFields.ORDER_REF);
  public static OrderField submitter = new OrderField("submitter",                                 9L, MessageFields.SUBMITTER);
  public static OrderField exchange    = new OrderField("exchange",                               10L, MessageFields.EXCHANGE);
  public static OrderField commission  = new OrderField("commission",                             11L, MessageFields.COMMISSION);
  public static OrderField netAmount= new OrderField("net amount",                                12L, MessageFields.NET_AMOUNT);
  public static OrderField account     = new OrderField("account",                                13L, MessageFields.ACCOUNT);
  public static OrderField companyName = new OrderField("company name",                           14L, MessageFields.COMPANY_NAME);
  public static OrderField contractDescription1 = new OrderField("contract description 1",        15L, MessageFields.CONTRACT_DESCRIPTION_1);
  public static OrderField contractDescription2 = new OrderField("contract description 2",        16L, MessageFields.CONTRACT_DESCRIPTION_2);
  public static OrderField securityType = new OrderField("security type",                         17L, MessageFields.SECURITY_TYPE);
  public static OrderField listingExchange = new OrderField("listing exchange",                   18L, MessageFields.LISTING_EXCHANGE);
  public static OrderField availChartPeriods = new OrderField("avail chart periods",              19L, MessageFields.AVAIL_CHART_PERIODS);
  public static OrderField execExecId = new OrderField("exch exec id",                            20L, MessageFields.EXCH_EXEC_ID);
  public static OrderField exchOrderId = new OrderField("exch order id",                          21L, MessageFields.EXCH_ORDER_ID);
  public static OrderField intOrderId = new OrderField("int order id",                            22L, MessageFields.INT_ORDER_ID);
  public static OrderField conidEx = new OrderField("conid_ex",                                   23L, MessageFields.CONID_EX);
  public static OrderField position = new OrderField("position",                                   24L, MessageFields.POSITION);

  public static OrderField formattedSize = new OrderField("formatted_size", 28L, MessageFields.FORMATTED_SIZE);
  public static OrderField investTradeName = new  OrderField("invest_trade_name", 29L, MessageFields.INVEST_TRADE_NAME);
  public static OrderField fullActionName = new  OrderField("full_action_name", 30L, MessageFields.FULL_ACTION_NAME);

  /**
   * The execution id is the only field id handed to parseFiltered.
   */
  private static final int[] ids = new int[] {MessageFields.EXECUTION_ID.getId()};

  public static List<Order> parseOrders(MessageProxy messageProxy) {
    List<Order> result = new ArrayList<Order>();

    // Each FieldMap returned becomes one Order, kept in the returned order. An empty list gives an
    // empty result.
    ObjectList fieldMapList = MessageParser.parseFiltered(ids, messageProxy.getDecoded());
    for (FieldMap fieldMap : (Iterable<FieldMap>) fieldMapList) {
      Order crtOrder = new Order();
      // Added before it is filled, so a map whose values all fail to parse still yields an Order
      // with no fields.
      result.add(crtOrder);
      Set<Integer> fieldIds = fieldMap.keySet();
      for (Integer fieldId : fieldIds) {
        OrderField fieldRegistration = FIELDS_BY_ID.get(fieldId);
        FixTag fixTag = null;

        // When an id repeats within one map, only its first value is used.
        String rawValue = fieldMap.getFirstString(fieldId.intValue());
        if (rawValue != null) {
          // Registered fields use their own parser, and other ids fall back to
          // MessageFields.forId. Ids with no value or no parser at all are dropped.
          if (fieldRegistration != null) {
            fixTag = fieldRegistration.getField().parse(rawValue);
          } else {
            FieldValueParser parser = MessageFields.forId(fieldId.intValue());
            if (parser != null) {
              fixTag = parser.parse(rawValue);
            }
          }
        }

        // A parser that returns null also drops the field.
        if (fixTag != null) {
          crtOrder.addField(fixTag);
        }
      }
    }

    return result;
  }

  public static void populateFields(MessageProxy messageProxy, Message2 message) {
    FieldMap fieldMap = messageProxy.getFieldMap();
    // HashMap values, so fields are added in no defined order, each registered field once per
    // call.
    Collection<OrderField> fields = FIELDS_BY_ID.values();
    for (OrderField orderField : fields) {
      // Unlike parseOrders, this reads the proxy's field map instead of the decoded body, and
      // unregistered ids are not copied.
      message.addField(orderField.getField().fromFields(fieldMap));
    }
  }
}
