/*
 * Builds outgoing portfolio request messages, one factory per request kind, each setting MSG_TYPE
 * to one letter (S, M, J, F, T, E, V) and adding an identifier. The message key comes from the
 * OrderCode; each factory supplies its body through an anonymous subclass whose appendBody writes
 * fields into the given buffer. The sort request keeps its many parameters in MessageBody, filled
 * by its constructor and then setOptions.
 */
package app.portfolio;

import request.RequestFilter;
import app.control.Control;
import app.core.AppLog;
import bulletins.CapabilitiesChange;
import bulletins.SessionParams;
import messages.Message2;
import messages.fields.MessageFields;

public class PortfolioMessage extends Message2
{
  private PortfolioMessage(OrderCode orderCode)
  {
    super(orderCode.getKey());
  }

  /**
   * Request parameters fixed at construction, except the four sort and group options that
   * setOptions fills afterwards; writeTo emits everything in a fixed order.
   */
  private static class MessageBody
  {
    private String       sortId;
    private String       sortDirection;
    private String       groupField;
    private Integer      groupLevel;
    private final String portfolioId;
    private final RequestFilter accountNumber;
    private final int    startPosition;
    private final int    viewportPosition;
    private final String filterText;
    private final String sortKey;
    private final boolean showCash;
    private final boolean showTotals;
    private final int    fromIndex;
    private final int    toIndex;
    private final Boolean comboEnabled;
    private final String layoutId;

    private MessageBody(String portfolioId, RequestFilter accountNumber, int startPosition, int viewportPosition, String filterText, PortfolioSorting sort, boolean showCash, boolean showTotals, Integer fromIndex, Integer toIndex, Boolean comboEnabled, String layoutId)
    {
      this.portfolioId = portfolioId;
      this.accountNumber = accountNumber;
      this.startPosition = startPosition;
      this.viewportPosition = viewportPosition;
      this.filterText = filterText;
      // A null sort falls back to the default, which depends on client version info.
      this.sortKey = sort != null ? sort.getKey() : PortfolioSorting.getDefault().getKey();
      this.showCash = showCash;
      this.showTotals = showTotals;
      // A missing index becomes -1, which writeTo reads as no range; both must be non-negative for
      // either to be written.
      this.fromIndex = fromIndex == null ? -1 : fromIndex;
      this.toIndex = toIndex != null ? toIndex : -1;
      this.comboEnabled = comboEnabled;
      this.layoutId = layoutId;
    }

    protected void setOptions(String sortId, String sortDirection, String groupField, Integer groupLevel)
    {
      this.sortId = sortId;
      this.sortDirection = sortDirection;
      this.groupField = groupField;
      this.groupLevel = groupLevel;
    }

    public void writeTo(StringBuffer buffer)
    {
      MessageFields.PORTFOLIO_ID.withValue(portfolioId).appendTo(buffer);
      // Account, start position, index range, group level and capabilities are optional; every
      // other field is appended on each call.
      if (RequestFilter.hasAccount(accountNumber)) {
        MessageFields.ACCOUNT_NUMBER.append(buffer, RequestFilter.getAccount(accountNumber));
      }
      // A start position of 0 or less is left out.
      if (startPosition > 0) {
        MessageFields.START_POSITION.append(buffer, startPosition);
      }
      MessageFields.VIEWPORT_POSITION.append(buffer, viewportPosition);
      MessageFields.FILTER_TEXT.append(buffer, filterText);
      MessageFields.SORT_TYPE.append(buffer, sortKey);
      MessageFields.FLAG_PRIMARY.append(buffer, showCash);
      MessageFields.FLAG_SECONDARY.append(buffer, showTotals);
      // Example: fromIndex 10 with toIndex null gives 10 and -1, so neither index is written.
      if (fromIndex >= 0 && toIndex >= 0) {
        MessageFields.FROM_INDEX.append(buffer, fromIndex);
        MessageFields.TO_INDEX.append(buffer, toIndex);
      }
      MessageFields.SORT_ID.append(buffer, sortId);
      MessageFields.SORT_DIRECTION.append(buffer, sortDirection);
      MessageFields.GROUP_NAME.append(buffer, groupField);
      if (groupLevel != null) {
        MessageFields.GROUP_LEVEL.append(buffer, groupLevel);
      }
      // The combo preference is sent as a capabilities field only when a value was given and the
      // session's stopAuth() reports no combo support.
      if (comboEnabled != null && !Control.getInstance().stopAuth().supportsCombo()) {
        SessionParams params = new SessionParams();
        params.putBoolean("combopos", comboEnabled);
        MessageFields.CAPABILITIES.append(buffer, CapabilitiesChange.copyFieldsFrom(params));
      }
      MessageFields.LAYOUT_ID.append(buffer, layoutId);
    }
  }

  public static PortfolioMessage createSortRequest(OrderCode orderCode, String portfolioId, RequestFilter
      accountNumber, int startPosition, int viewportPosition, String filterText, PortfolioSorting sort, boolean
      showCash, boolean showTotals, Integer fromIndex, Integer toIndex, String sortId, String sortDirection, String
      groupField, Integer groupLevel, Boolean comboEnabled, String layoutId)
  {
    final MessageBody body = new MessageBody(portfolioId, accountNumber, startPosition, viewportPosition, filterText,
                                             sort, showCash, showTotals, fromIndex, toIndex, comboEnabled, layoutId);
    // Must run before the message is written, since writeTo reads sortId, sortDirection,
    // groupField and groupLevel.
    body.setOptions(sortId, sortDirection, groupField, groupLevel);
    // The body is captured by the anonymous subclass and written each time appendBody is called.
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      protected void appendBody(StringBuffer buffer)
      {
        body.writeTo(buffer);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("S"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createViewportMoveRequest2(OrderCode orderCode, final int viewportPosition)
  {
    if (Control.isAuthenticating()) {
      AppLog.debug("UPortfolioMessage createViewportMoveRequest() viewportPosition=" + viewportPosition);
    }
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      protected void appendBody(StringBuffer buffer)
      {
        MessageFields.VIEWPORT_POSITION.append(buffer, viewportPosition);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("M"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createJumpRequest(OrderCode orderCode, final int viewportPosition, final String
      jumpValue)
  {
    // Carries the viewport position plus the jump value, both written on each appendBody call.
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      public void appendBody(StringBuffer buffer)
      {
        MessageFields.VIEWPORT_POSITION.append(buffer, viewportPosition);
        MessageFields.JUMP_VALUE.append(buffer, jumpValue);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("J"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createFilterRequest(OrderCode orderCode, final int viewportPosition, final
      PortfolioSorting sort, final boolean showCash, final boolean showTotals)
  {
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      public void appendBody(StringBuffer buffer)
      {
        MessageFields.VIEWPORT_POSITION.append(buffer, viewportPosition);
        // A null sort is sent as the default sort's key, via getSortId.
        MessageFields.SORT_TYPE.append(buffer, PortfolioSorting.getSortId(sort));
        MessageFields.FLAG_PRIMARY.append(buffer, showCash);
        MessageFields.FLAG_SECONDARY.append(buffer, showTotals);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("F"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createTypeRequest(OrderCode orderCode, final PortfolioSorting sort, final boolean
      showCash, final boolean showTotals)
  {
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      public void appendBody(StringBuffer buffer)
      {
        // Unlike the filter request, no viewport position is sent.
        MessageFields.SORT_TYPE.append(buffer, PortfolioSorting.getSortId(sort));
        MessageFields.FLAG_PRIMARY.append(buffer, showCash);
        MessageFields.FLAG_SECONDARY.append(buffer, showTotals);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("T"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createExpandRequest(OrderCode orderCode, final String expandItemKey, final String
      rawItemKey, final String groupName)
  {
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      public void appendBody(StringBuffer buffer)
      {
        // Each part is written only when non-null: the expand key with ITEM_VISIBLE 1 and the raw
        // key with 0, so one message can carry one item marked visible and one marked not.
        if (groupName != null) {
          MessageFields.GROUP_NAME.append(buffer, groupName);
        }
        if (expandItemKey != null) {
          MessageFields.ITEM_KEY.append(buffer, expandItemKey);
          MessageFields.ITEM_VISIBLE.append(buffer, 1);
        }
        if (rawItemKey != null) {
          MessageFields.ITEM_KEY.append(buffer, rawItemKey);
          MessageFields.ITEM_VISIBLE.append(buffer, 0);
        }
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("E"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }

  public static PortfolioMessage createVisibilityRequest(OrderCode orderCode, final String itemKey, final String
      itemState)
  {
    PortfolioMessage portfolioMessage = new PortfolioMessage(orderCode)
    {
      @Override
      public void appendBody(StringBuffer buffer)
      {
        // Both fields are written as given, with no null checks.
        MessageFields.ITEM_KEY.append(buffer, itemKey);
        MessageFields.ITEM_STATE.append(buffer, itemState);
      }
    };
    portfolioMessage.addField(MessageFields.MSG_TYPE.withValue("V"));
    portfolioMessage.addIdentifier();
    return portfolioMessage;
  }
}
