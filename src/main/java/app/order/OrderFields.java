/*
 * Keeps a registry of order fields and moves values through it in two directions: fillRequest
 * builds tags from contract details, and fillOrder copies the fields present in an incoming
 * message's grouped field map. Each public constant is an anonymous OrderField whose constructor
 * registers it, so loading this class fills the registry in declaration order, and both fill
 * methods visit fields in that order. A field that returns null from toOrderValue, or whose parser
 * finds nothing in the message, adds no tag to the order.
 */
package app.order;

import app.control.AllowedFeatures;
import app.core.AppLog;
import app.core.ObjectList;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.FixTag;
import messages.fields.MessageFields;

public class OrderFields {
  /**
   * Must stay declared before the constants: static initializers run in textual order, so this
   * list has to exist before the first constant's constructor calls register, or that call would
   * hit a null list. It holds every OrderField ever constructed, including any built outside this
   * class.
   */
  private static final ObjectList registry = new ObjectList();

  /**
   * No duplicate check is made, so two fields built on the same parser would each add a tag in
   * both fill methods.
   */
  public static void register(OrderField field) {
    registry.add(field);
  }

  /**
   * Calling this static method initializes the class first, so every constant is registered before
   * the loop runs. Each field's toOrderValue result is added unless it is null.
   */
  public static void fillRequest(ContractDetails contract, OrderRequest2 order) {
    for (int i = 0, size = registry.size(); i < size; i++) {
      OrderField field = (OrderField) registry.get(i);
      FixTag value = field.toOrderValue(contract);
      if (value != null) {
        order.addField(value);
      }
    }
  }
  /**
   * The grouped field map is read once. For each registered field whose parser reports its value
   * present, the parsed tag is added; absent fields are left out rather than added empty.
   */
  public static void fillOrder(MessageProxy request, OrderRequest2 order) {
    GroupedFieldMap fields = request.getFieldMap();
    for (int i = 0, size = registry.size(); i < size; i++) {
      OrderField field = (OrderField) registry.get(i);
      MessageFields.FieldValueParser fixField = field.getField();
      if (fixField.isPresent(fields)) {
        order.addField(fixField.fromFields(fields));
      }
    }
  }


  /**
   * In each constant, the parser given to the constructor is the same MessageFields entry used to
   * create the tag, so fillRequest writes and fillOrder reads back the same field.
   */
  public static final OrderField CONID = new OrderField("conidex", MessageFields.CONID) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.CONID.createText(contract.getExchange());
    }
  };
  public static final OrderField SIDE = new OrderField("side", MessageFields.SIDE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.SIDE.create(contract.getCategory());
    }
  };
  public static final OrderField ACCOUNT = new OrderField("account", MessageFields.ACCOUNT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ACCOUNT.createText(contract.getSymbol());
    }
  };
  /**
   * Returns null for combo contracts, so fillRequest adds no size for them. CASH_QUANTITY below
   * returns null for every non-combo contract, so a contract yields at most one of the two tags.
   */
  public static final OrderField SIZE = new OrderField("size", MessageFields.SIZE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return contract.isCombo() ? null :
          MessageFields.SIZE.create(contract.getStrike());
    }
  };
  /**
   * For combo contracts the strike becomes the cash quantity; any other contract gets null and so
   * no tag.
   */
  public static final OrderField CASH_QUANTITY
      = new OrderField("cash quantity", MessageFields.CASH_QUANTITY) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return contract.isCombo() ?
          MessageFields.CASH_QUANTITY.create(
              contract.getStrike() != null ? contract.getStrike() : null)
          : null;
    }
  };
  public static final OrderField TIF = new OrderField("tif", MessageFields.TIF) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.TIF.createText(contract.getCurrency());
    }
  };
  public static final OrderField ORDER_TYPE
      = new OrderField("type", MessageFields.ORDER_TYPE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ORDER_TYPE.createText(contract.getLocalSymbol());
    }
  };
  public static final OrderField DISPLAY_SIZE
      = new OrderField("display size", MessageFields.DISPLAY_SIZE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.DISPLAY_SIZE.create(
          AppLog.toInteger(contract.getBid()));
    }
  };
  public static final OrderField LIMIT_PRICE
      = new OrderField("limit price", MessageFields.LIMIT_PRICE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.LIMIT_PRICE.create(contract.getAsk());
    }
  };
  public static final OrderField STOP_PRICE
      = new OrderField("stop price", MessageFields.STOP_PRICE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.STOP_PRICE.create(contract.getLast());
    }
  };
  public static final OrderField OFFSET_AMOUNT
      = new OrderField("offset amount", MessageFields.OFFSET_AMOUNT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.OFFSET_AMOUNT.create(contract.getOpen());
    }
  };
  public static final OrderField OFFSET_PERCENT
      = new OrderField("offset percent", MessageFields.OFFSET_PERCENT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.OFFSET_PERCENT.create(contract.getLow());
    }
  };
  public static final OrderField TRAILING_AMOUNT
      = new OrderField("trailing amount", MessageFields.TRAILING_AMOUNT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.TRAILING_AMOUNT.create(contract.getVolume());
    }
  };
  public static final OrderField TRAILING_AMOUNT_UNIT
      = new OrderField("trailing amount unit", MessageFields.TRAILING_AMOUNT_UNIT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.TRAILING_AMOUNT_UNIT.createText(contract.getMultiplier());
    }
  };
  public static final OrderField START_TIME
      = new OrderField("start time", MessageFields.START_TIME) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.START_TIME.createText(contract.getTradingClass());
    }
  };
  public static final OrderField END_TIME = new OrderField("end time", MessageFields.END_TIME) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.END_TIME.createText(contract.getPrimaryExchange());
    }
  };
  public static final OrderField OUTSIDE_RTH
      = new OrderField("outside_rth", MessageFields.OUTSIDE_RTH) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.OUTSIDE_RTH.create(contract.isOption());
    }
  };
  public static final OrderField OPTION_ACCOUNT
      = new OrderField("option_acct", MessageFields.OPTION_ACCOUNT) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.OPTION_ACCOUNT.create(contract.getRight());
    }
  };
  public static final OrderField LOCAL_ORDER_ID
      = new OrderField("local order id", MessageFields.LOCAL_ORDER_ID) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.LOCAL_ORDER_ID.createText(contract.getDisplayName());
    }
  };
  public static final OrderField PARENT_ORDER_ID
      = new OrderField("parent order id", MessageFields.PARENT_ORDER_ID) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.PARENT_ORDER_ID.createText(contract.getLegName());
    }
  };
  public static final OrderField TOOL_ID = new OrderField("tool id", MessageFields.TOOL_ID) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.TOOL_ID.createText(contract.getComment());
    }
  };
  public static final OrderField ORDER_ID = new OrderField("order id", MessageFields.ORDER_ID) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ORDER_ID.create(contract.getConid());
    }
  };
  public static final OrderField MODIFY_CHILDREN
      = new OrderField("modify_children", MessageFields.MODIFY_CHILDREN) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.MODIFY_CHILDREN.create(contract.isValid());
    }
  };
  public static final OrderField EXTRA_ATTRIBUTES
      = new OrderField("order extra attributes", MessageFields.EXTRA_ATTRIBUTES) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      // Builds a bit set. Value 1 is set when isLiquid is TRUE; the null check first avoids
      // unboxing a null Boolean. Value 2 is set when the local symbol equals the MIDPRICE API name
      // and the ask is exactly Double.MAX_VALUE. Both conditions give 3, and only the second gives
      // 2.
      long attribute = 0;
      if (contract.isLiquid() != null && contract.isLiquid()) {
        attribute |= 1;
      }
      if (AppLog.areEqual(contract.getLocalSymbol(), OrderType2.MIDPRICE.getApiName())
          && contract.getAsk() != null
          && contract.getAsk().doubleValue() == Double.MAX_VALUE) {
        attribute |= 2;
      }
      // Zero means no bit was set, so null is passed to create instead of 0.
      Long attributes = attribute > 0 ? new Long(attribute) : null;
      return MessageFields.EXTRA_ATTRIBUTES.create(attributes);
    }
  };
  public static final OrderField LIMIT_PRICE_OFFSET
      = new OrderField("limit price offset", MessageFields.LIMIT_PRICE_OFFSET) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.LIMIT_PRICE_OFFSET.create(contract.getMinTick());
    }
  };
  public static final OrderField ALLOCATION_METHOD
      = new OrderField("allocation method", MessageFields.ALLOCATION_METHOD) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ALLOCATION_METHOD.create(contract.getGroup());
    }
  };
  public static final OrderField ALLOCATION_PCT_CHANGE
      = new OrderField("allocation pct. change", MessageFields.ALLOCATION_PCT_CHANGE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ALLOCATION_PCT_CHANGE.create(contract.getSpread());
    }
  };
  public static final OrderField ORDER_ORIGIN
      = new OrderField("order_origin", MessageFields.ORDER_ORIGIN) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.ORDER_ORIGIN.createText(contract.getSector());
    }
  };
  public static final OrderField MUNI_COMPLIANCE_STR
      = new OrderField("muni_compliance_str", MessageFields.MUNI_COMPLIANCE_STR) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.MUNI_COMPLIANCE_STR.createText(contract.getIndustry());
    }
  };
  public static final OrderField DECISION_MAKER
      = new OrderField("decision_maker", MessageFields.DECISION_MAKER) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.DECISION_MAKER.createText(contract.getSubSector());
    }
  };
  public static final OrderField USE_PRICE_MANAGEMENT_ALGO
      = new OrderField("use_price_management_algo", MessageFields.USE_PRICE_MANAGEMENT_ALGO) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      // The feature flag is checked on every fill, so a change to AllowedFeatures affects later
      // requests. While the flag is off, no tag is added at all.
      return AllowedFeatures.priceAlgoAttributeFlag.isEnabled() ?
          MessageFields.USE_PRICE_MANAGEMENT_ALGO.create(contract.isSettled()) : null;
    }
  };
  public static final OrderField CASH_QUANTITY_VALUE
      = new OrderField("cash_quantity_value", MessageFields.CASH_QUANTITY_VALUE) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.CASH_QUANTITY_VALUE.create(contract.getCoupon());
    }
  };
  public static final OrderField CONVERSION_ORDER
      = new OrderField("conversion_order", MessageFields.CONVERSION_ORDER) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.CONVERSION_ORDER.create(contract.isCallable());
    }
  };
  public static final OrderField MANUAL_ORDER_TIME
      = new OrderField("manual_order_time", MessageFields.MANUAL_ORDER_TIME) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      // A null lot size yields no tag instead of calling create with null.
      // MANUAL_ORDER_CANCEL_TIME below does the same with the max quantity.
      return contract.getLotSize() == null ? null :
          MessageFields.MANUAL_ORDER_TIME.create(contract.getLotSize());
    }
  };
  public static final OrderField HAS_MANUAL_TIME_UI
      = new OrderField("has_manual_time_ui", MessageFields.HAS_MANUAL_TIME_UI) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return MessageFields.HAS_MANUAL_TIME_UI.create(contract.isTradable());
    }
  };
  public static final OrderField MANUAL_ORDER_CANCEL_TIME
      = new OrderField("manual_order_cancel_time", MessageFields.MANUAL_ORDER_CANCEL_TIME) {
    @Override
    protected FixTag toOrderValue(ContractDetails contract) {
      return contract.getMaxQuantity() == null ? null :
          MessageFields.MANUAL_ORDER_CANCEL_TIME.create(contract.getMaxQuantity());
    }
  };
}
