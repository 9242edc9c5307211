/*
 * Stores one instrument as a ParamMap keyed by small int constants, which is all that serialize
 * encodes and the String constructor decodes. The constructors seed the map from a ContractSpec,
 * from explicit fields or from an encoded string. setRecord later merges the non-empty values of a
 * ContractRecord and keeps the record for getSecurity and getQuoteState. Most getters read one
 * key, and many are aliases of another getter. The conidEx under CONID_EX is the quote's identity:
 * it keys equals, hashCode, the id aliases and the JSON form.
 */
package data.quote;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.params.Encodable;
import app.params.ParamMap;
import app.prompt.ContractSpec;
import app.source.Source;
import data.summary.SummaryItem;
import org.json.JSONObject;

/**
 * One instrument of a watchlist page, or a contract picked on a screen: its contract spec
 * (conidEx) and the contract data shown with it. It is stored as a ParamMap in the page's
 * persistent item and in parcels.
 */
public class Quote implements Source, Encodable, SummaryItem {

    /**
     * A getter and setter of one value must use the same key, since m_data holds every value under
     * these numbers.
     */
    private static final int CONID_EX = 1;
    private static final int SYMBOL = 2;
    private static final int EXCHANGE = 3;
    private static final int SEC_TYPE = 4;
    private static final int CURRENCY = 5;
    private static final int PRIMARY_EXCHANGE = 6;
    private static final int RIGHT = 7;
    private static final int STRIKE = 8;
    private static final int EXPIRY = 9;
    private static final int RAW_EXPIRY = 10;
    private static final int UNDERLYING_CONID = 11;
    private static final int MULTIPLIER = 12;
    private static final int RANK = 13;
    private static final int QUANTITY = 14;
    private static final int LABEL = 15;
    private static final int SUFFIX = 16;
    private static final int COMPANY_NAME = 17;
    private static final int UNDERLYING = 18;
    private static final int DESCRIPTION = 19;
    private static final int LOCAL_SYMBOL = 20;

    /**
     * The persisted state; every getter except getSecurity, getQuoteState and hasAccount reads
     * from it.
     */
    private final ParamMap m_data;
    /**
     * The record last given to setRecord; it is not stored.
     */
    private ContractRecord m_record;

    /**
     * Keeps only four values of the spec: its spec string, symbol, exchange and currency. Sec type
     * and the rest stay unset until setRecord or a setter writes them. A null spec gives a quote
     * with no contract, as WatchlistRow makes for label rows.
     */
    public Quote(ContractSpec contract) {
        m_data = new ParamMap();
        setRank(-1);
        if (contract != null) {
            m_data.setString(CONID_EX, contract.getSpecString());
            m_data.setString(SYMBOL, contract.getSymbol());
            m_data.setString(EXCHANGE, contract.getExchange());
            m_data.setString(CURRENCY, contract.getCurrency());
        }
    }

    /**
     * Reads the form that serialize wrote.
     */
    public Quote(String encoded) {
        // Sets no rank; a decoded map without one still reads as -1 through getRank.
        m_data = new ParamMap(encoded);
    }

    /**
     * Stores each argument as given, nulls included, plus rank -1; label, suffix, company name,
     * underlying, description, local symbol and quantity stay unset.
     */
    public Quote(String symbol, String exchange, String secType, String currency, String primaryExchange, String right, String strike,
                 String expiry, String rawExpiry, String underlyingConId, String multiplier, String conidEx) {
        m_data = new ParamMap();
        setRank(-1);
        m_data.setString(CONID_EX, conidEx);
        m_data.setString(SYMBOL, symbol);
        m_data.setString(EXCHANGE, exchange);
        m_data.setString(SEC_TYPE, secType);
        m_data.setString(CURRENCY, currency);
        m_data.setString(PRIMARY_EXCHANGE, primaryExchange);
        m_data.setString(RIGHT, right);
        m_data.setString(STRIKE, strike);
        m_data.setString(EXPIRY, expiry);
        m_data.setString(RAW_EXPIRY, rawExpiry);
        m_data.setString(UNDERLYING_CONID, underlyingConId);
        m_data.setString(MULTIPLIER, multiplier);
    }

    /**
     * Takes the contract data of the record that the quote subscribed.
     */
    public void setRecord(ContractRecord record) {
        m_record = record;
        // A record with a contract replaces the stored conidEx; one without keeps it. A null
        // record throws NullPointerException here, after m_record was already set to null.
        ContractSpec contract = record.getContract();
        if (contract != null) {
            m_data.setString(CONID_EX, contract.getSpecString());
        }
        // setIfPresent skips values that AppLog.isNotEmptyText rejects, so a partial record cannot
        // blank what is known: a record with symbol "ABC" and no exchange updates SYMBOL and
        // leaves EXCHANGE. Right, raw expiry and underlying conid are never taken from a record.
        setIfPresent(SYMBOL, record.getSymbol());
        setIfPresent(EXCHANGE, record.getExchange());
        setIfPresent(SEC_TYPE, record.getSecType());
        setIfPresent(CURRENCY, record.getCurrency());
        setIfPresent(PRIMARY_EXCHANGE, record.getPrimaryExchange());
        setIfPresent(STRIKE, record.getStrike());
        setIfPresent(EXPIRY, record.getExpiry());
        setIfPresent(MULTIPLIER, record.getMultiplier());
        setIfPresent(DESCRIPTION, record.getDescription());
    }

    /**
     * @return the record of the quote's contract (the one setRecord gave, else the controller's), or null without a contract
     */
    public ContractRecord getSecurity() {
        // With no record set, asks the controller to find or create the record of the contract
        // parsed from CONID_EX. That record is not kept in m_record, so getQuoteState stays null
        // until setRecord runs.
        return m_record != null || getContract() == null ? m_record : Control.instance().findOrCreateRecord(getContract());
    }

    public String getQuoteState() {
        return m_record != null ? m_record.getMktDataAvailability() : null;
    }

    public void update(ContractRecord record) {
        setRecord(record);
    }

    private void setIfPresent(int key, String value) {
        if (AppLog.isNotEmptyText(value)) {
            m_data.setString(key, value);
        }
    }

    /**
     * m_record is not encoded, so a decoded quote has no record until setRecord is called again.
     */
    public String serialize() {
        return m_data.encode();
    }

    @Override
    public String encode() {
        return serialize();
    }

    /**
     * A quote is valid once it names a contract.
     */
    public boolean isValid() {
        // A stored conidEx is not enough: the spec parsed from it must also report a valid conid.
        ContractSpec contract = getContract();
        return contract != null && contract.hasValidConid();
    }

    /**
     * The conidEx string; the five getters below return exactly this, and a quote made without a
     * spec has none.
     */
    public String getId() {
        return m_data.getString(CONID_EX);
    }

    public String conidEx() {
        return getId();
    }

    public String getConidExch() {
        return getId();
    }

    public String getQuoteId() {
        return getId();
    }

    public String getKey() {
        return getId();
    }

    /**
     * @return the key that the quote's record has too (its conidEx)
     */
    public String getContractKey() {
        return getId();
    }

    public ContractSpec getContract() {
        // Parses a new ContractSpec on every call, so callers get no shared instance; an empty
        // conidEx gives null.
        String conidEx = getId();
        return AppLog.isEmpty(conidEx) ? null : new ContractSpec(conidEx);
    }

    @Override
    public ContractSpec getContractSpec() {
        return getContract();
    }

    public ContractSpec getSpec() {
        return getContract();
    }

    @Override
    public String getSymbol() {
        return m_data.getString(SYMBOL);
    }

    public void setSymbol(String symbol) {
        m_data.setString(SYMBOL, symbol);
    }

    public String getTicker() {
        return getSymbol();
    }

    public String symbol() {
        return getSymbol();
    }

    /**
     * @param withSuffix true to append the suffix (e.g. the expiry of a derivative) to the symbol
     */
    public String symbol(boolean withSuffix) {
        String suffix = getSuffix();
        // With symbol "ABC" and suffix "JUN" this gives "ABC JUN" when withSuffix is true and
        // "ABC" otherwise; an empty suffix never adds the space.
        return withSuffix && AppLog.isNotEmptyText(suffix) ? getSymbol() + " " + suffix : getSymbol();
    }

    public String getDisplayName() {
        return getDisplaySymbol();
    }

    public String getDisplaySymbol() {
        // No setter or constructor argument writes LOCAL_SYMBOL, so a local symbol only arrives in
        // a decoded map; otherwise the plain symbol is shown.
        String local = getLocalSymbol();
        return AppLog.isNotEmptyText(local) ? local : getSymbol();
    }

    @Override
    public String getLocalSymbol() {
        return m_data.getString(LOCAL_SYMBOL);
    }

    public String getExchange() {
        return m_data.getString(EXCHANGE);
    }

    public String exchange() {
        return getExchange();
    }

    /**
     * @param full true to add the primary exchange when it differs from the exchange
     */
    @Override
    public String getExchange(boolean full) {
        String exchange = getExchange();
        String primary = getPrimaryExchange();
        // With exchange "SMART" and primary "NYSE", full gives "SMART (NYSE)" and an empty
        // exchange gives "NYSE". When full is false, the primary is empty or it equals the
        // exchange, the exchange is returned unchanged.
        if (full && AppLog.isNotEmptyText(primary) && !AppLog.areEqual(primary, exchange)) {
            return AppLog.isEmpty(exchange) ? primary : exchange + " (" + primary + ")";
        }
        return exchange;
    }

    public void setExchange(String exchange) {
        m_data.setString(EXCHANGE, exchange);
    }

    /**
     * Names the contract by its conid, routed to the quote's exchange.
     */
    public void setConid(int conid) {
        // Reads the current exchange, so set the exchange first when the route should change; any
        // previous conidEx is replaced.
        m_data.setString(CONID_EX, new ContractSpec(conid, getExchange()).getSpecString());
    }

    public String getPrimaryExchange() {
        return m_data.getString(PRIMARY_EXCHANGE);
    }

    @Override
    public String getSecType() {
        return m_data.getString(SEC_TYPE);
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    public void setSecType(String secType) {
        m_data.setString(SEC_TYPE, secType);
    }

    public String getCurrency() {
        return m_data.getString(CURRENCY);
    }

    public void setCurrency(String currency) {
        m_data.setString(CURRENCY, currency);
    }

    public String getRight() {
        return m_data.getString(RIGHT);
    }

    public String getStrike() {
        return m_data.getString(STRIKE);
    }

    public String getExpiry() {
        return m_data.getString(EXPIRY);
    }

    public String getMultiplier() {
        return m_data.getString(MULTIPLIER);
    }

    public String getUnderlying() {
        return m_data.getString(UNDERLYING);
    }

    public void setUnderlying(String underlying) {
        m_data.setString(UNDERLYING, underlying);
    }

    public String getCompanyName() {
        return m_data.getString(COMPANY_NAME);
    }

    public void setCompanyName(String companyName) {
        m_data.setString(COMPANY_NAME, companyName);
    }

    /**
     * The description of the record, or else the company name.
     */
    public String description() {
        // Among the setters only setRecord writes DESCRIPTION; until it holds text, the company
        // name from setCompanyName is used.
        String description = m_data.getString(DESCRIPTION);
        return AppLog.isNotEmptyText(description) ? description : getCompanyName();
    }

    public String getDescription() {
        return description();
    }

    @Override
    public String getLongName() {
        return description();
    }

    public String getLabel() {
        return m_data.getString(LABEL);
    }

    public void setLabel(String label) {
        m_data.setString(LABEL, label);
    }

    /** The row as the watchlist sync sends it: {"C":conidEx}, or {"H":label} for a row without a contract. */
    @Override
    public String toJsonString() {
        // A quote with a conidEx sends it under "C" even when it also has a label; only one
        // without a conidEx sends the label under "H". JSONObject.quote escapes the text and wraps
        // it in double quotes.
        return AppLog.isNotEmpty(getId()) ? "{\"C\":" + JSONObject.quote(getId()) + "}" : "{\"H\":" + JSONObject.quote(getLabel()) + "}";
    }

    @Override
    public String getAlias() {
        return getLabel();
    }

    public String getSuffix() {
        return m_data.getString(SUFFIX);
    }

    public String getValue() {
        return getSuffix();
    }

    public int getRank() {
        String rank = m_data.getString(RANK);
        // An unset rank reads as -1, the value the constructors store; stored text that is not an
        // integer throws NumberFormatException.
        return AppLog.isEmpty(rank) ? -1 : Integer.parseInt(rank);
    }

    public void setRank(int rank) {
        m_data.setString(RANK, Integer.toString(rank));
    }

    public Integer getQuantity() {
        String quantity = m_data.getString(QUANTITY);
        // Returns null, not 0, when unset, so no quantity stays distinct from zero; non-numeric
        // text throws NumberFormatException.
        return AppLog.isEmpty(quantity) ? null : Integer.valueOf(quantity);
    }

    public void setQuantity(Integer quantity) {
        m_data.setString(QUANTITY, quantity == null ? null : quantity.toString());
    }

    /**
     * The row's title: the label when set, else the display symbol with the suffix.
     */
    public String getRowTitle() {
        String label = getLabel();
        // A label wins outright, as for the header rows WatchlistRow builds; otherwise local
        // symbol "ABC" with suffix "JUN" gives "ABC JUN".
        if (AppLog.isNotEmptyText(label)) {
            return label;
        }
        String suffix = getSuffix();
        String symbol = getDisplaySymbol();
        return AppLog.isNotEmptyText(suffix) ? symbol + " " + suffix : symbol;
    }

    @Override
    public String getTitle() {
        return getRowTitle();
    }

    @Override
    public String formatText(boolean isChecked) {
        String title = getRowTitle();
        // isChecked picks the full exchange: title "ABC", exchange "SMART" and primary "NYSE" give
        // "ABC SMART (NYSE)" when checked and "ABC SMART" when not. With no exchange only the
        // title is returned.
        String exchange = getExchange(isChecked);
        return AppLog.isNotEmptyText(exchange) ? title + " " + exchange : title;
    }

    /**
     * A watchlist quote belongs to no account.
     */
    @Override
    public boolean hasAccount() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Quote)) {
            return false;
        }
        // Only the conidEx is compared, through AppLog.areEqual, so symbol, label, rank and the
        // record are ignored. hashCode hashes the same string, which keeps the two consistent.
        return AppLog.areEqual(getId(), ((Quote) o).getId());
    }

    @Override
    public int hashCode() {
        String id = getId();
        // A missing id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Quote[" + getId() + " " + getSymbol() + "]";
    }
}
