/*
 * Holds the descriptive details the server sends for one contract in a mutable bean. The six
 * identity fields come only from the six-argument constructor, and the rest come through setters.
 * Getters return the fields as stored, with three exceptions: getTicker passes the listing
 * exchange through AppLog.orEmpty, getCompanyName falls back to the description, and getLongName
 * falls back through the company name. isCombo is derived from the security type code through
 * SecType.
 */
package app.prompt;

import app.core.AppLog;

/**
 * The descriptive details the server sends for a contract: names, listing exchange, underlying,
 * the chart periods it offers and its order entry hints.
 */
public class ContractDetails {
    private String name;
    private String symbol;
    private String description;
    private String listingExchange;
    private String secType;
    private String underlying;
    private String companyName;
    private String longName;
    private String availableChartPeriods;
    private String presetKey;
    private boolean regulatoryFee;
    private boolean free;
    private String key;
    private String label;
    private String hint;
    private String icon;
    private String tooltip;
    private String alias;
    private String flag;
    private boolean enabled;
    private String email;
    private String note;
    private String displayName;

    /**
     * Leaves every field null or false; of the identity fields only name has a setter, so symbol,
     * description, listing exchange, sec type and underlying remain null on this path.
     */
    public ContractDetails() {
    }

    public ContractDetails(String name, String symbol, String description, String listingExchange, String secType, String underlying) {
        this.name = name;
        this.symbol = symbol;
        this.description = description;
        this.listingExchange = listingExchange;
        this.secType = secType;
        this.underlying = underlying;
    }

    public String getName() { return name; }
    public String getSymbol() { return symbol; }
    /**
     * symbol() and getSymbol() return the same field, as do primaryExchange() and
     * getListingExchange().
     */
    public String symbol() { return symbol; }
    /**
     * Returns the listing exchange, not the symbol, passed through AppLog.orEmpty.
     */
    public String getTicker() { return AppLog.orEmpty(listingExchange); }
    public String getDescription() { return description; }
    public String getListingExchange() { return listingExchange; }
    public String primaryExchange() { return listingExchange; }
    public String getSecType() { return secType; }
    public String getUnderlying() { return underlying; }
    public String getAvailableChartPeriods() { return availableChartPeriods; }
    public String getPresetKey() { return presetKey; }
    public boolean hasRegulatoryFee() { return regulatoryFee; }
    public boolean isFree() { return free; }

    /**
     * The company name, or the description when the server sent none.
     */
    public String getCompanyName() {
        return AppLog.isNotEmpty(companyName) ? companyName : description;
    }

    /**
     * The long name, or the company name when the server sent none.
     */
    public String getLongName() {
        // The fallback chains through getCompanyName: with long name and company name both empty
        // and description "X Corp", the result is "X Corp", and with all three empty it is the
        // description as stored.
        return AppLog.isNotEmpty(longName) ? longName : getCompanyName();
    }

    public boolean isCombo() {
        // The answer for a null or unrecognized sec type code is whatever SecType.forCode returns
        // for it.
        return SecType.forCode(secType).isBag();
    }

    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public void setLongName(String longName) { this.longName = longName; }
    public void setAvailableChartPeriods(String availableChartPeriods) { this.availableChartPeriods = availableChartPeriods; }
    public void setPresetKey(String presetKey) { this.presetKey = presetKey; }
    public void setRegulatoryFee(boolean regulatoryFee) { this.regulatoryFee = regulatoryFee; }
    public void setFree(boolean free) { this.free = free; }

    public String getKey() { return key; }
    public String getLabel() { return label; }
    public String getHint() { return hint; }
    public String getIcon() { return icon; }
    public String getTooltip() { return tooltip; }
    public String getAlias() { return alias; }
    public String getFlag() { return flag; }
    public void setKey(String key) { this.key = key; }
    public void setLabel(String label) { this.label = label; }
    public void setHint(String hint) { this.hint = hint; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setNote(String note) { this.note = note; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Override
    public String toString() {
        // Shows only symbol, sec type, listing exchange and description; any of them may print as
        // null.
        return "ContractDetails[" + symbol + "," + secType + "," + listingExchange + "," + description + "]";
    }
}
