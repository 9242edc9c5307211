/*
 * Reads the last price, change, change percent and market data type from one quote reply. The four
 * values are kept as the strings sent and nothing is converted. Each has a getter, and toString
 * shows all four.
 */
package pdf;

import messages.GroupedFieldMap;
import messages.fields.MessageFields;

/**
 * Last price, change and market data type of the PDF contract.
 */
public class QuoteData {

    /**
     * PdfCommandHandler matches this value to decide that a reply is a quote.
     */
    public static final String TYPE = "PQ";
    /**
     * Carries the same value as TYPE.
     */
    public static final String EVENT_TYPE = TYPE;

    private final String m_last;
    private final String m_change;
    private final String m_changePercent;
    private final String m_marketDataType;

    QuoteData(final GroupedFieldMap msg) {
        m_last = MessageFields.LAST_PRICE.get(msg);
        m_change = MessageFields.CHANGE.get(msg);
        m_changePercent = MessageFields.CHANGE_PERCENT.get(msg);
        m_marketDataType = MessageFields.MARKET_DATA_AVAILABILITY.get(msg);
    }

    public String getLast() {
        return m_last;
    }

    public String getChange() {
        return m_change;
    }

    public String getChangePercent() {
        return m_changePercent;
    }

    public String getMarketDataType() {
        return m_marketDataType;
    }

    @Override
    public String toString() {
        return "QuoteData[last=" + m_last + ", change=" + m_change + ", changePercent=" + m_changePercent + ", type=" + m_marketDataType + "]";
    }
}
