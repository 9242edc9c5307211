/*
 * A table row backed by a Message2, where each getter reads one typed field through a
 * MessageFields descriptor. The expiry is parsed once when the row is built and cached. The
 * display name is worked out lazily and kept once it is non-empty. Rows compare and hash by the
 * key that RowFilter provides. copyFrom merges an update into the row by taking the other row's
 * expiry, if it has one, and its message fields.
 */
package app.order;

import app.control.Control;
import app.core.AppLog;
import app.core.RowFilter;
import app.core.StringUtils;
import app.prompt.ContractSpec;
import text.TextTemplates;
import messages.Message2;
import messages.fields.MessageFields;

public class ContractSummary extends RowFilter {

    /**
     * Set from the message at construction and afterwards replaced only by a non-null expiry in
     * copyFrom; it is not re-read when fields are merged.
     */
    private Long expiry;
    private String displayName;

    public Long getExpiry() {
        return expiry;
    }
    public boolean hasExpiry() {
        return expiry != null;
    }

    public ContractSummary(Message2 request) {
        super(request);
        // A row built without a message has no expiry.
        this.expiry = message != null ? normalizeExpiry(MessageFields.EXPIRY.read(message)) : null;
    }

    /**
     * Raw access to any field by its numeric key; it returns null when the row has no message,
     * without calling a descriptor.
     */
    public String getTag(int key) {
        return message != null ? message.getFieldValue(key) : null;
    }

    public Character getSide() {
        return MessageFields.SIDE.read(message);
    }
    public String getLocalName() {
        return MessageFields.LOCAL_NAME.read(message);
    }
    public String getAlias() {
        return MessageFields.ALIAS.read(message);
    }
    public String getIsin() {
        return MessageFields.ISIN.read(message);
    }
    public String getCusip() {
        return MessageFields.CUSIP.read(message);
    }
    public String getSedol() {
        return MessageFields.SEDOL.read(message);
    }
    public String getTickerCode() {
        return MessageFields.TICKER_CODE.read(message);
    }
    public String getCountry() {
        return MessageFields.COUNTRY.read(message);
    }
    public String getSecurityName() {
        return MessageFields.SECURITY_NAME.read(message);
    }
    public String getExchangeCode() {
        return MessageFields.EXCHANGE_CODE.read(message);
    }

    public String getBoardLot() {
        return MessageFields.BOARD_LOT.read(message);
    }
    public String getMarketCode() {
        return MessageFields.MARKET_CODE.read(message);
    }
    public String getSettlementCode() {
        return MessageFields.SETTLEMENT_CODE.read(message);
    }
    public String getPriceType() {
        return MessageFields.PRICE_TYPE.read(message);
    }
    public String getRoute() {
        return MessageFields.ROUTE.read(message);
    }
    public String getUnderlying() {
        return MessageFields.UNDERLYING.read(message);
    }
    public Number getStrikeNumber() {
        return MessageFields.STRIKE_NUMBER.read(message);
    }
    public String getFactor() {
        return MessageFields.FACTOR.read(message);
    }
    public Number getMultiple() {
        return MessageFields.MULTIPLE.read(message);
    }
    public String getCouponRate() {
        return MessageFields.COUPON_RATE.read(message);
    }
    public String getMaturityCode() {
        return MessageFields.MATURITY_CODE.read(message);
    }
    /**
     * An absent lot count is reported as 0, not null.
     */
    public int getLotCount() {
        Integer serial = MessageFields.LOT_COUNT.read(message);
        return serial != null ? serial : 0;
    }

    /**
     * The placeholder text is used only when the row is flagged and has no description of its own;
     * an unflagged row can return null or empty.
     */
    public String getDescription() {
        String description = MessageFields.DESCRIPTION.read(message);
        if (isFlagged() && AppLog.isEmpty(description)) {
            description = TextTemplates.get(TextTemplates.MISSING_DESCRIPTION);
        }
        return description;
    }
    public String getNote() {
        return MessageFields.NOTE.read(message);
    }
    public Long getId() {
        return MessageFields.ORDER_ID.read(message);
    }
    /**
     * The size is truncated to a whole number, so 12.7 becomes 12; a missing size gives null.
     */
    public Long getQuantity() {
        Number size = MessageFields.SIZE.read(message);
        return size != null ? Long.valueOf(size.longValue()) : null;
    }
    public Long getEndTs() {
        return parseLong(MessageFields.END_TIME.read(message));
    }
    public String getIssuer() {
        return MessageFields.ISSUER.read(message);
    }
    public String getRating() {
        return MessageFields.RATING.read(message);
    }
    public String getTradeCode() {
        return MessageFields.TRADE_CODE.read(message);
    }
    public String getFeed() {
        return MessageFields.FEED.read(message);
    }
    public String getDisplayCode() {
        return MessageFields.DISPLAY_CODE.read(message);
    }
    /**
     * Reads bit 0 of the flag bits. A missing value counts as 0 and so false, and a value that
     * AppLog treats as unset is also false. For example, 5 (binary 101) gives true and 4 (binary
     * 100) gives false.
     */
    public boolean isFlagged() {
        Long flags = MessageFields.FLAG_BITS.read(message);
        long flagsValue = flags != null ? flags : 0;
        return !AppLog.isUnsetLong(flagsValue) && (flagsValue & 1L) != 0;
    }
    public String getOrderType() {
        return MessageFields.ORDER_TYPE.read(message);
    }
    public int getPrecision() {
        return MessageFields.PRECISION.read(message);
    }
    public String getSource() {
        return MessageFields.SOURCE.read(message);
    }
    /**
     * The spec is built from the alias text; an empty alias yields null.
     */
    public ContractSpec getDetails() {
        String spec = MessageFields.ALIAS.read(message);
        return AppLog.isEmpty(spec) ? null : new ContractSpec(spec);
    }

    /**
     * Works out the name only while the stored name is empty and the session is neither logged in
     * nor a demo. The short description comes from the exchange code and the ISIN text. A
     * non-empty result is cached in displayName and returned on later calls.
     */
    public String getDisplayName() {
        String description = MessageFields.ISIN.read(message);
        if (AppLog.isEmpty(displayName) && !Control.getInstance().stopAuth().isLoggedInOrDemo()) {
            displayName = StringUtils.extractShortDescription(getExchangeCode(), description);
        }
        return displayName;
    }

    /**
     * Equality needs the exact same class and an equal key; this matches hashCode, which also uses
     * only the key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContractSummary that = (ContractSummary) o;
        return getKey().equals(that.getKey());
    }

    /**
     * Casts its argument, so it expects another ContractSummary. A null expiry on the other row
     * leaves this row's expiry unchanged.
     */
    @Override
    public void copyFrom(RowFilter other) {
        ContractSummary o = (ContractSummary) other;
        if (o.expiry != null) {
            this.expiry = o.expiry;
        }
        applyFields(other.getMessage());
    }

    /**
     * The expiry comes as digits (yyyyMMdd); blanks around it are dropped.
     */
    private static Long normalizeExpiry(String value) {
        return parseLong(value);
    }

    /**
     * Takes over the fields of the other row's message, adding or replacing them in this row's.
     */
    private void applyFields(Message2 other) {
        if (other == null) {
            return;
        }
        // With no message of its own, the row takes the other row's message object itself, so both
        // rows then refer to the same Message2.
        if (message == null) {
            message = other;
        } else {
            message.copyFieldsFrom(other);
        }
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
