package app.prompt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.control.ContractRecord;
import app.core.AppLog;
import fields.FieldIds;

/**
 * The contract a screen was opened for, as picked in a contract lookup: symbol, exchange, security
 * type, currency, listing exchange, right, strike, expiry and the contract spec (conid and legs).
 */
public class ContractInfo {
    private final String symbol;
    private final String exchange;
    private final String secType;
    private final String currency;
    private final String listingExchange;
    private final String right;
    private final String strike;
    private final String expiry;
    private final ContractSpec contractSpec;

    public ContractInfo(String symbol, String exchange, String secType, String currency, String listingExchange,
                        String right, String strike, String expiry, ContractSpec contractSpec) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.secType = secType;
        this.currency = currency;
        this.listingExchange = listingExchange;
        this.right = right;
        this.strike = strike;
        this.expiry = expiry;
        this.contractSpec = contractSpec;
    }

    public String symbol() { return symbol; }
    public String exchange() { return exchange; }
    public String secType() { return secType; }
    public String currency() { return currency; }
    public String listingExchange() { return listingExchange; }
    public String right() { return right; }
    public String strike() { return strike; }
    public String expiry() { return expiry; }
    public ContractSpec contractSpec() { return contractSpec; }
    public ContractSpec conidExchange() { return contractSpec; }

    public String getSymbol() { return symbol; }
    public String getSymbolName() { return symbol; }
    public String getExchange() { return exchange; }
    public String getSecType() { return secType; }
    public String getSecTypeCode() { return secType; }

    /**
     * The local symbol: the symbol with the option's expiry, right and strike when it has them.
     */
    public String localSymbol() {
        StringBuilder sb = new StringBuilder(AppLog.orEmpty(symbol));
        if (AppLog.isNotEmpty(expiry)) {
            sb.append(' ').append(expiry);
        }
        if (AppLog.isNotEmpty(strike)) {
            sb.append(' ').append(strike);
        }
        if (AppLog.isNotEmpty(right)) {
            sb.append(' ').append(right);
        }
        return sb.toString();
    }

    public String getTicker() {
        return localSymbol();
    }

    /**
     * Symbol with the security type's label, e.g. "IBM Stock".
     */
    public String description() {
        SecType type = SecType.forCode(secType);
        return SecType.isUnknown(type) ? symbol : symbol + " " + type.getLabel();
    }

    public String companyName() {
        return description();
    }

    public String getDisplayName() {
        return AppLog.isNotEmpty(currency) ? localSymbol() + " " + currency : localSymbol();
    }

    public int getConId() {
        return contractSpec != null ? contractSpec.getConid() : ContractSpec.UNDEFINED.getConid();
    }

    public String getLegsText() {
        return contractSpec != null && contractSpec.hasLegs() ? contractSpec.getSpecString() : null;
    }

    public boolean isCombo() {
        return SecType.forCode(secType).isBag() || (contractSpec != null && contractSpec.hasLegs());
    }

    public boolean isBond() {
        return SecType.isBondType(SecType.forCode(secType));
    }

    public boolean isFund() {
        return SecType.isFund(SecType.forCode(secType));
    }

    public boolean isForex() {
        return SecType.FOREX.equals(SecType.forCode(secType));
    }

    public boolean isOptionLike() {
        return SecType.forCode(secType).isOptionLike();
    }

    public boolean isFutureOption() {
        return SecType.forCode(secType).isFutureOption();
    }

    /**
     * A type the app does not know shows no market data.
     */
    public boolean hidesMarketData() {
        return SecType.isUnknownCode(secType);
    }

    /**
     * The contract flag hides the title of the price panel; it is set for combos, whose title
     * would be the symbol of a single leg.
     */
    public boolean isContractFlag() {
        return isCombo();
    }

    /**
     * True when the expiry (yyyyMM...) falls in the current month.
     */
    public boolean isSymbolInExpiryMonth() {
        if (expiry == null || expiry.length() < 6) {
            return false;
        }
        String month = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
        return expiry.startsWith(month);
    }

    /** The symbol; a combo's description (44), since the contract flag leaves its price panel without a title. */
    public static String describe(ContractRecord record) {
        return record == null ? null : record.isCombo() || SecType.forCode(record.getSecTypeCode()).isBag()
                ? record.getOverrideValue(FieldIds.CONTRACT_DESCRIPTION) : record.getSymbol();
    }

    public static String fromRecord(ContractRecord record) {
        return describe(record);
    }

    public static String getRecordTitle(ContractRecord record) {
        return describe(record);
    }

    @Override
    public String toString() {
        return "ContractInfo[" + symbol + "," + secType + "," + exchange + "," + contractSpec + "]";
    }
}
