package app.fix;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.StringUtils;
import chart.CapabilityMap;
import messages.Message2;
import messages.fields.MessageFields;
import messages.fields.FixTag;
import format.FormatMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message2 subclass with typed accessors for order fields.
 * Root nodes and child nodes share this class.
 */
public class OrderNode extends Message2 {

  // Child nodes in insertion order.
  private final Map<Integer, OrderNode> children = new LinkedHashMap<>();

  // Parent reference (null for root nodes)
  private OrderNode        parent;
  // True for nodes created with a parent
  private boolean          isChild;

  // Resolved contract for this node
  private ContractRecord   contract;

  // Cached title built from the security type and trading class
  private String           parentLabel;

  // Cached value of the suffix field
  private String           cachedNotes;

  // Creates a root node.
  public OrderNode() {
    // Root nodes carry an empty message type; the fields alone describe the node.
    super("");
  }

  /**
   * Returns the live map, so callers that add or remove entries change this node's children
   * directly.
   */
  public Map<Integer, OrderNode> getChildren() {
    return children;
  }

  public boolean isChild() {
    return isChild;
  }

  public OrderNode getParent() {
    return parent;
  }

  public ContractRecord getContract() {
    return contract;
  }

  /**
   * Does not set isChild, so a root node given a parent here still resolves its contract as a
   * root.
   */
  public void setParent(OrderNode parent) {
    this.parent = parent;
  }

  public void setContract(ContractRecord contract) {
    this.contract = contract;
  }

  // Creates a child node linked to parent.
  public OrderNode(OrderNode parent) {
    // Goes through the root constructor first so the empty message type is shared by both kinds of
    // node.
    this();
    this.parent  = parent;
    this.isChild = true;
  }

  // Resolves the contract for this node and stores it in contract.
  // Child nodes with a parent resolve against the parent's symbol and are left unchanged
  // when that symbol is empty.
  public void resolveContract() {
    String symbol = getSymbol();
    if (symbol == null) {
      return;
    }
    // A child whose parent is null falls through and resolves as a root node.
    if (isChild && parent != null) {
      String parentSymbol = parent.getSymbol();
      if (AppLog.isNotEmpty(parentSymbol)) {
        // The parent's effective date is null unless advanced fields are on, so the request then
        // carries no date.
        contract = Control.getInstance().requestContractFor(
            symbol, parentSymbol, parent.getEffectiveDate());
      }
      // Returns even when the parent symbol is empty, so any contract already stored stays in
      // place.
      return;
    }
    contract = Control.getInstance().requestContract(symbol);
  }

  // Returns true when the symbol field is absent or empty.
  public boolean isSymbolMissing() {
    // PositionData relies on this to skip building a ContractSpec.
    return AppLog.isEmpty(getSymbol());
  }

  // Checks the combined flags field against 16.
  public boolean hasSpecialFlag() {
    // A null combined flags value is passed on to AppLog.hasFlag as it is.
    return AppLog.hasFlag(16, getCombinedFlags());
  }

  // Typed accessors for message field values.

  public String getSymbol()           { return MessageFields.SYMBOL.stringFrom(this); }
  /**
   * Both this and the next accessor reparse the symbol field on every call.
   */
  public int    getConid()            { return app.prompt.ContractSpec.parseConid(MessageFields.SYMBOL.stringFrom(this)); }
  public String getConidText()        { return app.prompt.ContractSpec.extractRoute(MessageFields.SYMBOL.stringFrom(this)); }
  public String getLocalSymbol()      { return MessageFields.LOCAL_SYMBOL.stringFrom(this); }
  public String getSecType()          { return MessageFields.SEC_TYPE.stringFrom(this); }
  public String getTradingClass()     { return MessageFields.TRADING_CLASS.stringFrom(this); }
  public String getCurrency()         { return MessageFields.CURRENCY.stringFrom(this); }
  public String getRight()            { return MessageFields.RIGHT.stringFrom(this); }
  public String getDescription()      { return MessageFields.DESCRIPTION.stringFrom(this); }
  public String getOrderType()        { return MessageFields.ORDER_TYPE.stringFrom(this); }
  public String getAction()           { return MessageFields.ACTION.stringFrom(this); }
  public String getTimeInForce()      { return MessageFields.TIME_IN_FORCE.stringFrom(this); }
  public String getAccount()          { return MessageFields.ACCOUNT.stringFrom(this); }
  public int    getOpenClose()        { return MessageFields.OPEN_CLOSE.intFrom(this); }
  public String getOrderRef()         { return MessageFields.ORDER_REF.stringFrom(this); }
  public String getPermId()           { return MessageFields.PERM_ID.stringFrom(this); }
  public String getClientId()         { return MessageFields.CLIENT_ID.stringFrom(this); }
  public String getLimitPrice()       { return MessageFields.LIMIT_PRICE.stringFrom(this); }
  public String getAuxPrice()         { return MessageFields.AUX_PRICE.stringFrom(this); }
  public String getOrderStatus()      { return MessageFields.ORDER_STATUS.stringFrom(this); }
  public String getFaGroup()          { return MessageFields.FA_GROUP.stringFrom(this); }
  public String getFaProfile()        { return MessageFields.FA_PROFILE.stringFrom(this); }
  public String getFaMethod()         { return MessageFields.FA_METHOD.stringFrom(this); }
  public String getModelCode()        { return MessageFields.MODEL_CODE.stringFrom(this); }
  public String getGoodTillDate()     { return MessageFields.GOOD_TILL_DATE.stringFrom(this); }
  public String getOcaGroup()         { return MessageFields.OCA_GROUP.stringFrom(this); }
  public String getOcaType()          { return MessageFields.OCA_TYPE.stringFrom(this); }
  public String getTriggerMethod()    { return MessageFields.TRIGGER_METHOD.stringFrom(this); }
  public String getFaPercentage()     { return MessageFields.FA_PERCENTAGE.stringFrom(this); }
  public String getAlgoStrategy()     { return MessageFields.ALGO_STRATEGY.stringFrom(this); }
  public String getAlgoId()           { return MessageFields.ALGO_ID.stringFrom(this); }
  public String getMiscOptions()      { return MessageFields.MISC_OPTIONS.stringFrom(this); }
  public String getTrailStopPrice()   { return MessageFields.TRAIL_STOP_PRICE.stringFrom(this); }
  public String getTrailingPercent()  { return MessageFields.TRAILING_PERCENT.stringFrom(this); }
  public String getDiscretionaryAmount() { return MessageFields.DISCRETIONARY_AMOUNT.stringFrom(this); }
  public String getOrderAttribute()   { return MessageFields.ORDER_ATTRIBUTE.stringFrom(this); }
  /**
   * Builds a new capability map on every call.
   */
  public String getDisplayName()      { return getTickFormatter().joinNames(getSecType(), FormatMode.DEFAULT); }

  // Creates a capability map seeded with the tick-size rule.
  public CapabilityMap getTickFormatter() {
    // A new map is built per call, so a change to the tick-size rule field shows up at once.
    return new CapabilityMap(Control.getInstance().getClientVersionInfo(), getTickSizeRule());
  }
  public String getTickSizeRule()     { return MessageFields.TICK_SIZE_RULE.stringFrom(this); }
  // Returns true when bit 0 of the flags field is set.
  public boolean isBit0Set() {
    Long flags = MessageFields.FLAGS.longFrom(this);
    // A missing flags field counts as unset; for example, flags 5 gives true and flags 4 gives
    // false.
    return flags != null && (flags & 1L) != 0;
  }
  public String getMinTick()          { return MessageFields.MIN_TICK.stringFrom(this); }
  public String getOrderExecSize()    { return MessageFields.ORDER_EXEC_SIZE.stringFrom(this); }
  public String getSizeIncrement()    { return MessageFields.SIZE_INCREMENT.stringFrom(this); }
  public String getPriceIncrement()   { return MessageFields.PRICE_INCREMENT.stringFrom(this); }
  public String getFormat()           { return MessageFields.FORMAT.stringFrom(this); }
  public String getTickMultiple()     { return MessageFields.TICK_MULTIPLE.stringFrom(this); }
  public String getLotSize()          { return MessageFields.LOT_SIZE.stringFrom(this); }
  public String getUnderlyingSymbol() { return MessageFields.UNDERLYING_SYMBOL.stringFrom(this); }
  public String getSettlementCurrency(){ return MessageFields.SETTLEMENT_CURRENCY.stringFrom(this); }
  public String getMinSize()          { return MessageFields.MIN_SIZE.stringFrom(this); }
  /**
   * An absent magnifier reads as 0, so callers cannot tell it apart from an explicit zero.
   */
  public int    getPriceMagnifier()   { Integer v = MessageFields.PRICE_MAGNIFIER.integerFrom(this); return v != null ? v : 0; }
  public String getCategory()         { return MessageFields.CATEGORY.stringFrom(this); }
  public String getMarketName()       { return MessageFields.MARKET_NAME.stringFrom(this); }
  public String getListingExchange()  { return MessageFields.LISTING_EXCHANGE.stringFrom(this); }
  public String getValidExchanges()   { return MessageFields.VALID_EXCHANGES.stringFrom(this); }
  public String getTimeZoneId()       { return MessageFields.TIME_ZONE_ID.stringFrom(this); }
  // Returns "true" while secure authentication is pending, otherwise the trading-allowed field.
  public String isTradingAllowed()    { var controller = Control.getInstance(); return controller.isSecureAuthPending() ? "true" : MessageFields.TRADING_ALLOWED.stringFrom(this); }
  public Double getLastPrice()        { return MessageFields.LAST_PRICE.doubleFrom(this); }
  public String getComment()          { return MessageFields.COMMENT.stringFrom(this); }
  public String getPrecisionText()    { return MessageFields.PRECISION_TEXT.stringFrom(this); }
  // Returns the expired flag; false when the field is absent.
  public boolean isExpired() {
    Boolean v = MessageFields.EXPIRED.booleanFrom(this);
    return v != null && v;
  }

  // Returns the title built from the security type and trading class, computed once
  // unless short titles are enabled.
  public String getCachedTitle() {
    // Extract label only when parentLabel is empty and short-title preference is off.
    if (AppLog.isEmpty(parentLabel)) {
      // With short titles on nothing is cached, so every call asks the controller again and
      // returns null until the title is built.
      boolean abbreviate = Control.getInstance().stopAuth().isShortTitles();
      if (!abbreviate) {
        // Once stored, the title is kept even if the short-title setting is turned on later.
        parentLabel = StringUtils.extractShortDescription(
            getSecType(), MessageFields.TRADING_CLASS.stringFrom(this));
      }
    }
    return parentLabel;
  }

  // Integer combined_flags value.
  public Integer getCombinedFlags() { return MessageFields.COMBINED_FLAGS.integerFrom(this); }

  // Effective date field; null when advanced fields are disabled.
  public String getEffectiveDate() {
    boolean enabled = Control.getInstance().stopAuth().isAdvancedFields();
    if (!enabled) {
      return null;
    }
    return MessageFields.EFFECTIVE_DATE.stringFrom(this);
  }

  // Suffix field, read once while cached notes are enabled.
  public String getCachedSuffix() {
    // While cached notes are disabled the field is never read and null is returned; a null field
    // value also leaves the cache open for a later read.
    if (cachedNotes == null) {
      if (Control.getInstance().stopAuth().isCachedNotesEnabled()) {
        cachedNotes = MessageFields.CACHED_SUFFIX.stringFrom(this);
      }
    }
    return cachedNotes;
  }

  // Returns true when the cached suffix contains code.
  private boolean suffixContains(String code) {
    String suffix = getCachedSuffix();
    // A plain substring test: a suffix such as "TB" answers true for both T and B.
    return suffix != null && suffix.contains(code);
  }

  // True when cached_suffix contains T.
  public boolean hasTypeT() {
    return suffixContains("T");
  }

  // True when cached_suffix contains B.
  public boolean hasTypeB() {
    return suffixContains("B");
  }

  // True when cached_suffix contains C.
  public boolean hasTypeC() {
    return suffixContains("C");
  }

  // True when cached_suffix contains D.
  public boolean hasTypeD() {
    return suffixContains("D");
  }

  // Returns whether the order symbol matches the pseudo-ID constant.
  public boolean isPseudoSymbol() {
    // Compares the raw symbol text, so a null symbol gives false.
    return "-334".equals(getSymbol());
  }

  // Returns the enabled-option flag; false when advanced fields are disabled or the field is absent.
  public boolean isEnabledOption() {
    if (!Control.getInstance().stopAuth().isAdvancedFields()) {
      return false;
    }
    Boolean v = MessageFields.ENABLED_OPTION.booleanFrom(this);
    return v != null && v;
  }

  // Copies every field of other into this node:
  // fields missing here are added, existing ones are replaced.
  public void mergeChildren(OrderNode other) {
    // Fields from other win over any existing value with the same definition; fields present only
    // here stay untouched.
    for (FixTag t : other.getFieldList()) {
      var key = t.getDefinition();
      if (getField(key) == null) {
        addField(t);
      } else {
        replaceField(t);
      }
    }
  }

}
