/*
 * Tracks the status of one order through a subscription. subscribe stores a listener and asks
 * Control for status updates; each accepted update is merged with the previous status and stored
 * in orderStatus, which the getters read. A field missing from a non-canceled update keeps its
 * earlier value. unsubscribe clears the listener first, so late callbacks to the earlier handler
 * are dropped, then sends a subscribe request with no order id. requestId holds the id of the last
 * request, is passed to sendFixMessageRequest before each new one, and is cleared by every handler
 * callback except onData and getLastTimestamp.
 */
package app.order;

import app.control.Control;
import app.core.AppLog;
import app.core.NumberFormats;
import app.core.StringUtils;
import messages.fields.FixTag;
import messages.fields.MessageFields;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderStatusSubscription {
  /**
   * Latest stored status; null until the first update is accepted, which hasOrderStatus reports.
   */
  private OrderRequest orderStatus;
  /**
   * Non-null only between subscribe and unsubscribe; the handlers read it at callback time to
   * decide whether to forward anything.
   */
  private MarketDataListener listener;
  /**
   * Id returned by the last subscribeOrderStatus call; set to null by the handler callbacks that
   * clear it.
   */
  private String requestId;
  /**
   * Last non-empty attribute map parsed from an accepted update; a later update without attributes
   * leaves it unchanged.
   */
  private Map<String, String> attributes;
  private Long orderId;

  /**
   * Returns the id given at construction. The other getters read fields of the stored status and
   * so depend on an accepted update.
   */
  public Long getOrderId() {
    return orderId;
  }

  public String getLocalOrderId() {
    return MessageFields.LOCAL_ORDER_ID.read(orderStatus);
  }

  public String getParentOrderId() {
    return MessageFields.PARENT_ORDER_ID.read(orderStatus);
  }

  public String getConId() {
    return MessageFields.CONIDEX.read(orderStatus);
  }

  public Character getSide() {
    return MessageFields.SIDE.read(orderStatus);
  }

  public Character getOptionAccount() {
    return MessageFields.OPTION_ACCOUNT.read(orderStatus);
  }

  /**
   * Reads the cash quantity when the status carries one, otherwise the share size.
   */
  public Number getSize() {
    return (hasCashQuantity() ? MessageFields.CASH_QUANTITY : MessageFields.SIZE).read(orderStatus);
  }

  public boolean hasCashQuantity() {
    return MessageFields.CASH_QUANTITY.read(orderStatus) != null;
  }

  /**
   * Converts whatever number type the field holds to Double and keeps null as null.
   */
  public Double getDisplaySize() {
    Number displaySize = MessageFields.DISPLAY_SIZE.readNumber(orderStatus);
    return displaySize != null ? displaySize.doubleValue() : null;
  }

  public String getAccount() {
    return MessageFields.ACCOUNT.read(orderStatus);
  }

  public String getOrderType() {
    return MessageFields.ORDER_TYPE.read(orderStatus);
  }

  public String getOrderRef() {
    return MessageFields.ORDER_REF.read(orderStatus);
  }

  public String getSymbol() {
    return MessageFields.SYMBOL.read(orderStatus);
  }

  public String getSymbolText() {
    return MessageFields.SYMBOL.read(orderStatus);
  }

  public String getExchange() {
    return MessageFields.EXCHANGE.read(orderStatus);
  }

  public Double getOffsetAmount() {
    return MessageFields.OFFSET_AMOUNT.read(orderStatus);
  }

  public Double getOffsetPercent() {
    return MessageFields.OFFSET_PERCENT.read(orderStatus);
  }

  public Double getTrailingAmount() {
    return MessageFields.TRAILING_AMOUNT.read(orderStatus);
  }

  public String getTrailingAmountUnit() {
    return MessageFields.TRAILING_AMOUNT_UNIT.read(orderStatus);
  }

  public Number getHiddenSize() {
    return MessageFields.HIDDEN_SIZE.read(orderStatus);
  }

  public String getExtraParam() {
    return MessageFields.EXTRA_PARAM.read(orderStatus);
  }

  public String getGoodAfterTime() {
    return MessageFields.GOOD_AFTER_TIME.read(orderStatus);
  }

  public String getTif() {
    return MessageFields.TIF.read(orderStatus);
  }

  public String getStartTime() {
    return MessageFields.START_TIME.read(orderStatus);
  }

  public String getEndTime() {
    return MessageFields.END_TIME.read(orderStatus);
  }

  public String getAccountAlias() {
    return MessageFields.ACCOUNT_ALIAS.read(orderStatus);
  }

  public String getOpenClose() {
    return MessageFields.OPEN_CLOSE.read(orderStatus);
  }

  public Boolean getTransmit() {
    return MessageFields.TRANSMIT.read(orderStatus);
  }

  public Boolean getAllOrNone() {
    return MessageFields.ALL_OR_NONE.read(orderStatus);
  }

  public Boolean getOutsideRth() {
    return MessageFields.OUTSIDE_RTH.read(orderStatus);
  }

  public Boolean getUsePriceManagementAlgo() {
    return MessageFields.USE_PRICE_MANAGEMENT_ALGO.read(orderStatus);
  }

  public Boolean getAdjustedFlag() {
    return MessageFields.ADJUSTED_FLAG.read(orderStatus);
  }

  public boolean hasOrderStatus() {
    return orderStatus != null;
  }

  public Double getLimitPriceOffset() {
    return MessageFields.LIMIT_PRICE_OFFSET.read(orderStatus);
  }

  public Character getAllocationType() {
    return MessageFields.ALLOCATION_TYPE.read(orderStatus);
  }

  public Integer getOrderDuration() {
    Number duration = MessageFields.ORDER_DURATION.readNumber(orderStatus);
    return duration != null ? duration.intValue() : null;
  }

  public Character getAllocationMethod() {
    return MessageFields.ALLOCATION_METHOD.read(orderStatus);
  }

  public Double getAllocationPctChange() {
    return MessageFields.ALLOCATION_PCT_CHANGE.read(orderStatus);
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  /** The order's outside RTH, as QuoteView.getChange gives it (a new order's: its presets' ORTH). */
  public Boolean getChangeValue() {
    return getOutsideRth();
  }

  /**
   * Null when the status carries no visibility; otherwise visible unless it is 0.
   */
  public Boolean getVisibleFlag() {
    Integer visible = MessageFields.ITEM_VISIBLE.read(orderStatus);
    return visible != null ? Boolean.valueOf(visible.intValue() != 0) : null;
  }

  public String getBidPriceText() {
    return MessageFields.STOP.read(orderStatus);
  }

  public String getHighPriceText() {
    return MessageFields.LIMIT.read(orderStatus);
  }

  public String getLowPriceText() {
    return MessageFields.MAX_PRICE_TEXT.read(orderStatus);
  }

  public String getOrderStatus() {
    return MessageFields.ORDER_STATUS.read(orderStatus);
  }

  /**
   * The ORDER_ACTIVE value goes through the BOOLEAN kind's parser to produce the Boolean.
   */
  public Boolean isOpenFlag() {
    return MessageFields.Kind.BOOLEAN.parse(MessageFields.ORDER_ACTIVE.read(orderStatus));
  }

  public Boolean isReduceOnly() {
    return MessageFields.REDUCE_ONLY.read(orderStatus);
  }

  public String getMarketValue() {
    return MessageFields.MARKET_VALUE.read(orderStatus);
  }

  public String getTurnoverRateValue() {
    return MessageFields.TURNOVER_RATE.read(orderStatus);
  }

  public Integer getRankValue() {
    return MessageFields.RANK.read(orderStatus);
  }

  public Character getTradableFlag() {
    return MessageFields.Kind.CHARACTER.parse(MessageFields.TRADING_ALLOWED.read(orderStatus));
  }

  public String getCurrencyCode() {
    return MessageFields.CURRENCY.read(orderStatus);
  }

  public String getRatingValue() {
    return MessageFields.RATING.read(orderStatus);
  }

  public String getTagIdsRaw() {
    return MessageFields.TAGS.read(orderStatus);
  }

  public Double getAmountValue() {
    return NumberFormats.parseFormatted(MessageFields.AMOUNT.read(orderStatus));
  }

  public String getFaData() {
    return MessageFields.FA_DATA.read(orderStatus);
  }

  public Long getManualOrderTime() {
    return MessageFields.MANUAL_ORDER_TIME.read(orderStatus);
  }

  /**
   * Adds the size (the cash quantity when present) and the hidden size, counting each null as
   * zero. A size of 100 with no hidden size gives 100.0, and both null give 0.0.
   */
  public double getTotalSize() {
    Number size = getSize();
    Number hiddenSize = getHiddenSize();
    double result = 0;
    if (size != null) {
      result += size.doubleValue();
    }
    if (hiddenSize != null) {
      result += hiddenSize.doubleValue();
    }
    return result;
  }

  public OrderStatusSubscription(Long orderId) {
    this.orderId = orderId;
  }

  /**
   * Subscribes in real time with a period of -1.
   */
  public void subscribe(MarketDataListener listener) {
    subscribe(listener, true, -1L);
  }

  /**
   * Subscribed and not unsubscribed since.
   */
  public boolean isRunning() {
    return listener != null;
  }

  /**
   * The listener is stored before the request is sent, so callbacks that arrive right away already
   * find it.
   */
  public void subscribe(MarketDataListener listener, boolean realTime, long period) {
    this.listener = listener;
    sendSubscribe(orderId, realTime, period, new MarketDataHandler() {
      @Override
      public void onMessage(OrderRequest message) {
        requestId = null;
        MarketDataListener listener = OrderStatusSubscription.this.listener;
        if (listener == null) {
          return;
        }
        if (AppLog.isEnabled()) {
          AppLog.info(StringUtils.concat("requestOrderStatus.OK: ", message));
        }
        // A canceled update replaces a previous status as it is. A non-canceled one first receives
        // every earlier field it lacks, so an update that carries only a new status keeps the
        // earlier size and prices. With no previous status, an update is kept only when it has a
        // note.
        boolean gotUpdate = orderStatus != null && message.isCanceled();
        if (orderStatus != null && !message.isCanceled()) {
          // keep the fields of the previous status that this update does not carry
          Collection<FixTag> currentFields = orderStatus.getFieldList();
          for (FixTag currentTag : currentFields) {
            if (message.getField(currentTag.getDefinition()) == null) {
              message.addField(currentTag);
            }
          }
          gotUpdate = true;
        }
        if (gotUpdate || message.hasNote()) {
          // Attributes are taken before orderStatus is replaced, and then the listener's onStart
          // is told that new data is stored.
          updateAttributes(message);
          orderStatus = message;
          listener.onStart();
        }
      }

      @Override
      public void onError(String message) {
        requestId = null;
        MarketDataListener listener = OrderStatusSubscription.this.listener;
        if (listener == null) {
          return;
        }
        AppLog.logAlert("requestOrderStatus.fail: " + message);
        listener.onError(message);
      }

      @Override
      public void onStart() {
        requestId = null;
        MarketDataListener listener = OrderStatusSubscription.this.listener;
        if (listener == null) {
          return;
        }
        listener.onStop();
      }

      @Override
      public Long getLastTimestamp() {
        return orderId;
      }

      @Override
      public void onData(Hashtable row, Long tag, Long historyFlag) {
        // The listener is null after unsubscribe; late data is dropped.
        MarketDataListener listener = OrderStatusSubscription.this.listener;
        if (listener == null) {
          return;
        }
        listener.onData(row, tag, historyFlag);
      }
    });
  }

  /**
   * Clearing the listener first makes the subscribe handler ignore late messages and data. The
   * handler sent here only logs, and it forwards data only if a listener has been set again.
   */
  public void unsubscribe() {
    this.listener = null;
    sendSubscribe(null, true, -1L, new MarketDataHandler() {
      @Override
      public void onMessage(OrderRequest message) {
        requestId = null;
        if (AppLog.isEnabled()) {
          AppLog.info(StringUtils.concat("requestOrderStatus.unsubscribe.OK: ", message));
        }
      }

      @Override
      public void onError(String message) {
        requestId = null;
        if (AppLog.isNotEmpty(message)) {
          AppLog.logAlert("requestOrderStatus.unsubscribe.fail: " + message);
        }
      }

      @Override
      public void onStart() {
        requestId = null;
        if (AppLog.isEnabled()) {
          AppLog.info("Fail on timeout on unsubscribe");
        }
      }

      @Override
      public Long getLastTimestamp() {
        return orderId;
      }

      @Override
      public void onData(Hashtable row, Long tag, Long historyFlag) {
        MarketDataListener listener = OrderStatusSubscription.this.listener;
        if (listener == null) {
          return;
        }
        listener.onData(row, tag, historyFlag);
      }
    });
  }

  /**
   * The previous requestId is passed to sendFixMessageRequest before it is replaced by the id of
   * the new subscription.
   */
  private void sendSubscribe(Long orderId,
                             boolean realTime,
                             long period,
                             MarketDataHandler handler) {
    Control.getInstance()
        .sendFixMessageRequest(requestId);
    this.requestId = Control.getInstance()
        .subscribeOrderStatus(orderId, realTime, period, handler);
  }

  /**
   * A message without attributes leaves the earlier map in place.
   */
  private void updateAttributes(OrderRequest message) {
    Map<String, String> attributes = parseAttributes(message);
    if (attributes != null) {
      this.attributes = attributes;
    }
  }

  /**
   * Example: the text a, 0x1D, 1, 0x1E, b gives {a=1, b=""} in row order. A row without a key
   * separator gets an empty value, and a repeated key keeps its first position but takes the last
   * value.
   */
  private Map<String, String> parseAttributes(OrderRequest message) {
    String properties = MessageFields.ATTRIBUTES.read(message);
    if (AppLog.isNotEmpty(properties)) {
      // rows are separated by 0x1E, key and value within a row by 0x1D
      String rowSeparator = "\u001e";
      String[] rows = properties.split(rowSeparator);
      // A string made only of row separators splits to an empty array, because String.split drops
      // trailing empty strings, and then null is returned.
      if (rows.length > 0) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        String fieldSeparator = "\u001d";
        for (String row : rows) {
          String[] fields = row.split(fieldSeparator);
          String value = fields.length > 1 ? fields[1] : "";
          attributes.put(fields[0], value);
        }
        return attributes;
      }
    }
    return null;
  }

}
