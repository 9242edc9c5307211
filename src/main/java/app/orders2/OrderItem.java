/*
 * A table row that wraps a ContractSummary and presents its fields as display text and colours in
 * an order list. Titles depend on the security type of the exchange code, and quantity text falls
 * back to "--" when values are missing. The two colour getters parse hex strings, defaulting to
 * white and black. The summary is fixed at construction, while flags and linked ids can be carried
 * over from an earlier row and replaced later.
 */
package app.orders2;

import app.color.Color2;
import app.core.AppLog;
import app.core.OrderSummary;
import app.core.StringUtils;
import app.order.ContractSummary;
import app.prompt.ContractSpec;
import app.prompt.SecType;
import app.table.OrderRow;
import app.table.Row;

public abstract class OrderItem extends Row implements OrderSummary {
    
    final private ContractSummary data;
    private int flags;
    private Long[] linkedIds;

    /**
     * Only the flags and the linked-ids array reference are taken from extras; the summary always
     * comes from summary.
     */
    public OrderItem(ContractSummary summary, OrderItem extras) {
        this.data = summary;
        // Only the ids array reference and flags are copied from extras; the summary always comes
        // from summary.
        if (extras != null) {
            this.linkedIds = extras.getIdList();
            this.flags = extras.getFlags();
        }
    }

    /**
     * Futures prefer the display name and fall back to the ISIN. Stocks and SBL use the local
     * name. Anything else joins the ISIN and CUSIP with a space, using an empty string when the
     * CUSIP has no text.
     */
    public String getPrimaryTitle() {
        String isin;
        String exchange = this.data.getExchangeCode();
        if (SecType.FUTURE.matchesCode(exchange)) {
            isin = this.data.getDisplayName();
            if (!AppLog.hasText(isin)) {
                isin = this.data.getIsin();
            }
        } else if (SecType.STOCK.matchesCode(exchange) || SecType.SBL.matchesCode(exchange)) {
            isin = this.data.getLocalName();
        } else {
            isin = this.data.getIsin();
            String cusip = this.data.getCusip();
            Object cusipPart = "";
            if (AppLog.hasText(cusip)) {
                cusipPart = cusip;
            }
            isin = StringUtils.concat(isin, " ", cusipPart);
        }
        return isin;
    }

    /**
     * Currency pairs use the local name. Other types try the display name, then the ISIN, then the
     * local name. When the contract details have legs and a ticker is present, the ticker is
     * appended after a space.
     */
    public String getDisplayName() {
        String info;
        String exch = this.data.getExchangeCode();
        if (OrderRow.isCurrencyPair(exch)) {
            info = this.data.getLocalName();
        } else {
            info = this.data.getDisplayName();
            if (!AppLog.hasText(info)) {
                info = this.data.getIsin();
            }
            if (!AppLog.hasText(info)) {
                info = this.data.getLocalName();
            }
        }
        ContractSpec details = this.data.getDetails();
        if (details != null && details.hasLegs()) {
            String ticker = this.data.getTickerCode();
            if (!AppLog.isEmpty(ticker)) {
                info = StringUtils.concat(info, " ", ticker);
            }
        }
        return info;
    }

    public String getSubtitle() {
        return this.data.getCusip();
    }

    public String getSymbol() {
        return this.data.getBoardLot();
    }

    /**
     * Builds "quantity @ note". The quantity is the factor if present, else the strike number,
     * else "--". The note falls back to "--". For example, no factor, strike 0 and note "X" give
     * "-- @ X".
     */
    public String getQuantityText() {
        StringBuilder sb = new StringBuilder();
        String factor = this.data.getFactor();
        if (AppLog.isEmpty(factor)) {
            Number quantity = this.data.getStrikeNumber();
            if (quantity == null || quantity.intValue() == 0) {
                sb.append("--");
            } else {
                sb.append(quantity.toString());
            }
        } else {
            sb.append(factor);
        }
        sb.append(" @ ");
        String note = this.data.getNote();
        if (AppLog.isEmpty(note)) {
            note = "--";
        }
        sb.append(note);
        return sb.toString();
    }

    /**
     * A null maturity code gives white; otherwise the string is parsed as a hex colour.
     */
    public int getOrderType() {
        String bgColor = this.data.getMaturityCode();
        return bgColor == null ? Color2.WHITE : Color2.parseHex(bgColor);
    }

    /**
     * A null coupon rate gives black; otherwise the string is parsed as a hex colour.
     */
    public int getTimeInForce() {
        String fgColor = this.data.getCouponRate();
        return fgColor == null ? Color2.BLACK : Color2.parseHex(fgColor);
    }

    public String getExchange() {
        return this.data.getRoute();
    }

    public String getStatus() {
        return this.data.getUnderlying();
    }

    public String getComment() {
        return this.data.getSource();
    }

    public ContractSummary getData() {
        return this.data;
    }

    public int getFlags() {
        return this.flags;
    }

    public Long getLastId() {
        return this.data.getId();
    }

    public Long getFromTs() {
        return this.data.getExpiry();
    }

    /**
     * Stores its argument as flags, replacing any flags copied from an earlier row.
     */
    public void setPosition(int filter) {
        this.flags = filter;
    }

    public void setIds(Long[] link_ids) {
        this.linkedIds = link_ids;
    }

    public Long getToTs() {
        return this.data.getEndTs();
    }

    public boolean isComplete() {
        return this.data.hasExpiry();
    }

    public Long[] getIdList() {
        return this.linkedIds;
    }
}
