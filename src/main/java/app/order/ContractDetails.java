/*
 * Describes one contract or order leg as a mix of fixed and adjustable fields. Most fields are set
 * once by the constructor. Comment, validity, group, spread and a few reference fields can be
 * changed later through setters. Instances can be nested through addChild, and writeTo then puts
 * the whole tree into one OrderRequest2. The static create factory builds an order-side instance
 * and keeps only the prices that the order type needs.
 */
package app.order;

import java.util.LinkedList;

public class ContractDetails {

    /**
     * Fixed values, assigned only in the constructor; every one may be null except combo.
     */
    private final String symbol, exchange;
    private final Character category;
    private final Double strike, bid, ask, last, open, low, volume, minTick;
    private final String localSymbol, currency, tradingClass, primaryExchange, multiplier;
    private final Long conid;
    private final Boolean option, liquid;
    private final Character right;
    /**
     * Fields from here on, not declared final, can be changed after construction, but only some of
     * them have setters.
     */
    private String displayName;
    private String legName;
    private String comment;
    private Boolean valid;
    private Character group;
    private Double spread;
    /**
     * Created lazily by addChild, so it stays null until the first child is added, and writeTo
     * checks for that.
     */
    private LinkedList<ContractDetails> children;

    /**
     * Reference data that the constructor does not take; it stays null until the matching setter
     * is called.
     */
    private String sector, industry;
    private Double coupon;
    private Boolean callable;
    private Long lotSize;
    private Boolean tradable;
    private Long maxQuantity;
    private String subSector;
    private Boolean settled;
    private final boolean combo;

    public String getSymbol() { return symbol; }
    public Long getConid() { return conid; }
    public String getExchange() { return exchange; }
    public Character getCategory() { return category; }
    public Double getStrike() { return strike; }
    public Boolean isOption() { return option; }
    public String getCurrency() { return currency; }
    public String getLocalSymbol() { return localSymbol; }
    public Double getBid() { return bid; }
    public Double getAsk() { return ask; }
    public Double getLast() { return last; }
    public Double getOpen() { return open; }
    public Double getLow() { return low; }
    public Double getVolume() { return volume; }
    public String getMultiplier() { return multiplier; }
    public String getTradingClass() { return tradingClass; }
    public String getPrimaryExchange() { return primaryExchange; }
    public Character getRight() { return right; }
    public String getDisplayName() { return displayName; }
    public String getLegName() { return legName; }
    public String getComment() { return comment; }
    public Boolean isValid() { return valid; }
    public Boolean isLiquid() { return liquid; }
    public Double getMinTick() { return minTick; }
    public Character getGroup() { return group; }
    public Double getSpread() { return spread; }
    public String getSector() { return sector; }
    public String getIndustry() { return industry; }
    public String getSubSector() { return subSector; }
    public Boolean isSettled() { return settled; }
    public Double getCoupon() { return coupon; }
    public Boolean isCallable() { return callable; }
    public Long getLotSize() { return lotSize; }
    public Boolean isTradable() { return tradable; }
    public Long getMaxQuantity() { return maxQuantity; }
    public boolean isCombo() { return combo; }

    public void setComment(String comment) { this.comment = comment; }
    public void setValid(Boolean valid) { this.valid = valid; }
    public void setGroup(Character group) { this.group = group; }
    public void setSpread(Double spread) { this.spread = spread; }

    public void setSector(String sector) { this.sector = sector; }
    public void setIndustry(String industry) { this.industry = industry; }
    public void setCoupon(Double coupon) { this.coupon = coupon; }
    public void setCallable(Boolean callable) { this.callable = callable; }
    public void setLotSize(Long lotSize) { this.lotSize = lotSize; }
    /**
     * The parameter is a primitive boolean, so once it is set, isTradable never returns null.
     */
    public void setTradable(boolean tradable) { this.tradable = tradable; }

    public ContractDetails(
            String symbol, String exchange, Character category, Double strike, Double bid, String localSymbol, Double ask, Double last,
            Double open, Double low, Double volume, String currency, String tradingClass, String primaryExchange,
            Long conid, Boolean option, Character right, String displayName, String legName, Boolean liquid,
            Double minTick, String multiplier, String subSector, Boolean settled, boolean combo) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.category = category;
        this.strike = strike;
        this.bid = bid;
        this.localSymbol = localSymbol;
        this.ask = ask;
        this.last = last;
        this.open = open;
        this.low = low;
        this.volume = volume;
        this.currency = currency;
        this.tradingClass = tradingClass;
        this.primaryExchange = primaryExchange;
        this.conid = conid;
        this.option = option;
        this.right = right;
        this.displayName = displayName;
        this.legName = legName;
        this.liquid = liquid;
        this.minTick = minTick;
        this.multiplier = multiplier;
        this.subSector = subSector;
        this.settled = settled;
        this.combo = combo;
    }

    /**
     * Fills the request from this node first, then from each child depth-first in the order they
     * were added. A parent's fields are therefore written before its legs' fields.
     */
    public void writeTo(OrderRequest2 request) {
        OrderFields.fillRequest(this, request);
        if (children != null) {
            for (ContractDetails child : children) {
                child.writeTo(request);
            }
        }
    }

    /**
     * Allocates the list on the first call; children are kept in insertion order and duplicates
     * are not rejected.
     */
    public void addChild(ContractDetails child) {
        if (children == null) {
            children = new LinkedList<>();
        }
        children.add(child);
    }

    /** Creates a ContractDetails object for an order; each price is kept only if the order type uses it. */
    public static ContractDetails create(
            final String code, final String orderExchange, final Double strike, final Character group, final Double spread,
            final String comment, final OrderType2 orderType, final char side, final double bidPrice, final double askPrice,
            final String displayName, final String legName, final String currency, final Boolean liquid,
            final Boolean option, String subSector, Boolean settled, boolean combo) {

        // Neither value is ever assigned here, so the built contract always has a null right and
        // multiplier.
        Character right = null;
        String multiplier = null;

        // Double.MAX_VALUE marks a price the order type does not use; the constructor call below
        // turns that marker into null. A real price equal to Double.MAX_VALUE would be dropped the
        // same way.
        double li = bidPrice;
        double la = askPrice;
        // For example, LIMIT keeps bidPrice and drops askPrice, STOP keeps askPrice and drops
        // bidPrice, STOP_LIMIT keeps both, and any other type (market, say) drops both.
        boolean quoted = hasBidPrice(orderType);
        if (!quoted) {
            li = Double.MAX_VALUE;
        }
        quoted = hasAskPrice(orderType);
        if (!quoted) {
            la = Double.MAX_VALUE;
        }

        // The order type's API name is stored in the localSymbol slot.
        String localSymbol = orderType.getApiName();

        ContractDetails cd = new ContractDetails(code, orderExchange, side, strike,
                null,
                localSymbol,
                li != Double.MAX_VALUE ? li : null,
                la != Double.MAX_VALUE ? la : null,
                null, null, null,
                currency, null, null, null, option,
                right, displayName, legName, liquid,
                null, multiplier, subSector, settled, combo);

        // These three are not constructor parameters, so they are applied afterwards through the
        // setters.
        cd.setComment(comment);
        cd.setGroup(group);
        cd.setSpread(spread);

        return cd;
    }

    /**
     * Only LIMIT and STOP_LIMIT carry the bid-side price.
     */
    private static boolean hasBidPrice(OrderType2 orderType) {
        return orderType == OrderType2.LIMIT || orderType == OrderType2.STOP_LIMIT;
    }

    /**
     * Only STOP and STOP_LIMIT carry the ask-side price.
     */
    private static boolean hasAskPrice(OrderType2 orderType) {
        return orderType == OrderType2.STOP || orderType == OrderType2.STOP_LIMIT;
    }

}
