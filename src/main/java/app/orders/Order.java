/*
 * Read-only view of one order or trade stored as message fields. Each getter reads a single field
 * from this message. The fields are filled either by OrderFields.parseOrders, one order per parsed
 * field map, or by OrderFields.populateFields, which copies every registered field. isZeroValue
 * combines an explicit flag, the route inside conid_ex and the exchange into a single yes-or-no
 * answer.
 */
package app.orders;

import app.prompt.ContractSpec;

import messages.Message2;
import messages.fields.MessageFields;

public class Order extends Message2 {
  public Order() {
    super("?");
  }

  public String getExecutionId() {
    return MessageFields.EXECUTION_ID.get(this);
  }

  public String getSymbol() {
    return MessageFields.SYMBOL.get(this);
  }

  public Character getSide() {
    return MessageFields.SIDE.get(this);
  }
  
  public String getDescription() {
    // Reads FULL_ACTION_NAME, which OrderFields registers as fullActionName, and not the
    // DESCRIPTION field registered as description.
    return MessageFields.FULL_ACTION_NAME.get(this);
  }
  
  public String getInvestTradeName() {
    return MessageFields.INVEST_TRADE_NAME.get(this);
  }

  public String getLastTradeTime() {
    return MessageFields.LAST_TRADE_TIME.get(this);
  }

  public String getLastSize() {
    // Unlike the other getters, this uses getText and so returns the size as text.
    return MessageFields.LAST_SIZE.getText(this);
  }
  
  public String getFormattedSize() {
    return MessageFields.FORMATTED_SIZE.get(this);
  }
  
  public String getPrice() {
    return MessageFields.PRICE.get(this);
  }

  public Double getQuantity() {
    // The field holds a Number, which is widened to Double. An absent value stays null instead of
    // becoming 0.
    Number size = MessageFields.SIZE.get(this);
    return size != null ? size.doubleValue() : null;
  }

  /**
   * The trade's date is the time of its last fill.
   */
  public String getDate() {
    return getLastTradeTime();
  }

  public Double getRealPnl() {
    return MessageFields.REAL_PNL.get(this);
  }

  public String getExchange() {
    return MessageFields.EXCHANGE.get(this);
  }

  public Double getCommission() {
    return MessageFields.COMMISSION.get(this);
  }

  public Double getNetAmount() {
    return MessageFields.NET_AMOUNT.get(this);
  }

  public String getAccount() {
    return MessageFields.ACCOUNT.get(this);
  }

  public String getCompanyName() {
    return MessageFields.COMPANY_NAME.get(this);
  }

  public String getContractDescription1() {
    return MessageFields.CONTRACT_DESCRIPTION_1.get(this);
  }

  public String getContractDescription2() {
    return MessageFields.CONTRACT_DESCRIPTION_2.get(this);
  }

  public String getSecurityType() {
    return MessageFields.SECURITY_TYPE.get(this);
  }

  public String getListingExchange() {
    return MessageFields.LISTING_EXCHANGE.get(this);
  }

  public String getExecExecId() {
    return MessageFields.EXCH_EXEC_ID.get(this);
  }

  public String getExchOrderId() {
    return MessageFields.EXCH_ORDER_ID.get(this);
  }

  public String getIntOrderId() {
    return MessageFields.INT_ORDER_ID.get(this);
  }

  public String getConidEx() {
    return MessageFields.CONID_EX.get(this);
  }

  public Boolean getBooleanFlag() {
    return MessageFields.ZERO_FLAG.get(this);
  }

  // The explicit flag wins; otherwise the route from conid_ex, or else the exchange, decides.
  public boolean isZeroValue() {
    Boolean booleanFlag = getBooleanFlag();
    // A non-null flag decides alone, so false is returned even when the exchange is "ZERO".
    if (booleanFlag != null) return booleanFlag;

    String conidEx = getConidEx();
    // When conid_ex is present, getExchange is not consulted, and only the route extracted from
    // conid_ex is compared.
    String exchange = conidEx != null ? ContractSpec.extractRoute(conidEx) : getExchange();
    // Constant-first equals, so a null route or exchange gives false.
    return "ZERO".equals(exchange);
  }
}
