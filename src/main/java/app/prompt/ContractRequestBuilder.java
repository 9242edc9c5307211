/*
 * Gathers the fields of a contract definition request in a mutable builder: each setter stores one
 * value and returns this, and matching getters read the values back for whoever assembles the
 * request. No field is required or checked, so setters may be skipped, called in any order or
 * called again, and the last value wins. Fields never set stay null.
 */
package app.prompt;

/**
 * Collects the fields of a contract definition request step by step; each setter returns the
 * builder so the calls chain.
 */
public class ContractRequestBuilder {
    private String symbol;
    /**
     * Boxed, like dvdProtect, so null means the field was not set, which differs from zero or
     * false.
     */
    private Integer conid;
    private String conidExchange;
    /**
     * Stored as secType but read back through getSecTypeCode.
     */
    private String secType;
    private String exchange;
    private String expiry;
    private String right;
    private String strike;
    private Boolean dvdProtect;
    private String tradingClass;
    private String multiplier;
    private String issuer;
    private String bondFilter;

    /**
     * Example: new ContractRequestBuilder().symbol("IBM").secType("STK") leaves conid, exchange,
     * expiry, right, strike and the other fields null.
     */
    public ContractRequestBuilder symbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public ContractRequestBuilder conid(Integer conid) {
        this.conid = conid;
        return this;
    }

    public ContractRequestBuilder conidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    public ContractRequestBuilder secType(String secType) {
        this.secType = secType;
        return this;
    }

    public ContractRequestBuilder exchange(String exchange) {
        this.exchange = exchange;
        return this;
    }

    public ContractRequestBuilder expiry(String expiry) {
        this.expiry = expiry;
        return this;
    }

    public ContractRequestBuilder right(String right) {
        this.right = right;
        return this;
    }

    public ContractRequestBuilder strike(String strike) {
        this.strike = strike;
        return this;
    }

    public ContractRequestBuilder dvdProtect(Boolean dvdProtect) {
        this.dvdProtect = dvdProtect;
        return this;
    }

    public ContractRequestBuilder tradingClass(String tradingClass) {
        this.tradingClass = tradingClass;
        return this;
    }

    public ContractRequestBuilder multiplier(String multiplier) {
        this.multiplier = multiplier;
        return this;
    }

    public ContractRequestBuilder issuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    /** The bond filter settings as JSON text. */
    public ContractRequestBuilder bondFilter(String bondFilter) {
        this.bondFilter = bondFilter;
        return this;
    }

    /**
     * Each getter returns exactly the value last passed to its setter, with no default filled in.
     */
    public String getSymbol() { return symbol; }
    public Integer getConid() { return conid; }
    public String getConidExchange() { return conidExchange; }
    public String getSecTypeCode() { return secType; }
    public String getExchange() { return exchange; }
    public String getExpiry() { return expiry; }
    public String getRight() { return right; }
    public String getStrike() { return strike; }
    public Boolean getDvdProtect() { return dvdProtect; }
    public String getTradingClass() { return tradingClass; }
    public String getMultiplier() { return multiplier; }
    public String getIssuer() { return issuer; }
    public String getBondFilter() { return bondFilter; }
}
