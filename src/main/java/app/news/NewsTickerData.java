/*
 * Parses a "|"-separated list of news ticker entries, each in the form
 * conId/underlying@exchange/companyName, into NewsTickerData objects. parseTickers splits the list
 * and calls the private constructor for each non-empty entry. Parts that are missing become null.
 * toString gives the display name, and isNews checks for the NEWS exchange.
 */
package app.news;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.StringUtils;

public class NewsTickerData {
    private final String m_conId;
    private final String m_underlying;
    private final String m_exchange;

    private final String m_companyName;
    private final String m_displayName;

    public String getConId() {
        return m_conId;
    }

    public String getUnderlying() {
        return m_underlying;
    }

    public String getExchange() {
        return m_exchange;
    }

    public String getCompanyName() {
        return m_companyName;
    }

    /**
     * True only when the normalized exchange equals "NEWS", ignoring case.
     */
    public boolean isNews() {
        return ("NEWS").equalsIgnoreCase(AppLog.normalize(m_exchange));
    }

    /**
     * For "42/ABC@NEWS/Abc Corp", conId is "42", underlying is "ABC", exchange is "NEWS",
     * companyName is "Abc Corp", and the display name becomes "Abc Corp(ABC)".
     */
    private NewsTickerData(final String  line) {
        final ExpiryData arr = StringUtils.split(line, "/");

        m_conId = arr.size() > 0 ? arr.get(0) : null;

        final String tickerPart = arr.size() > 1 ? arr.get(1) : null;
        // When there is no ticker part, an empty list is used, which leaves both underlying and
        // exchange null.
        final ExpiryData elems = AppLog.isNotEmpty(tickerPart) ? StringUtils.split(tickerPart, "@") : new ExpiryData();

        m_underlying = elems.size() > 0 ? elems.get(0) : null;
        m_exchange = elems.size() > 1 ? elems.get(1) : null;

        m_companyName = arr.size() > 2 ? arr.get(2) : null;
        // Without a company name the display is the underlying alone, which is null if that part
        // was missing too.
        m_displayName = AppLog.isNotEmpty(m_companyName)? m_companyName + "(" + m_underlying + ")" : m_underlying;
    }

    public static ObjectList parseTickers(final String line) {
        ObjectList r = new ObjectList();

        // For "1/A@X||2/B@Y" the empty middle piece is skipped and two tickers are returned. An
        // entry whose parse throws is logged and left out.
        final ExpiryData lines = StringUtils.split(line, "|");

        for (int i = 0; i < lines.size(); i++) {
            final String newsTicker = lines.getString(i);

            if (!AppLog.isEmpty(newsTicker)) {
                try {
                    r.add(new NewsTickerData(newsTicker));
                } catch (Exception e) {
                    AppLog.logError("Failed to parse News Ticker=" + newsTicker, e);
                }
            }
        }

        return r;
    }

    public String toDebugString() {

        final StringBuilder sb = new StringBuilder();
            sb.append("NewsTickerData [ m_conId=").append(m_conId)
              .append(AppLog.isNotEmpty(m_underlying) ? ", m_underlying=" + m_underlying : "")
              .append(AppLog.isNotEmpty(m_exchange) ? ", m_exchange=" + m_exchange : "")
              .append(AppLog.isNotEmpty(m_companyName) ? ", m_companyName=" + m_companyName : "")
              .append("]");

        return sb.toString();
    }

    @Override
    public String toString() {
        return  m_displayName;
    }

}
