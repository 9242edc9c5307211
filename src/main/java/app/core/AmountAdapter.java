package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter of an order info: its tags, its value and its exchange.
 */
public class AmountAdapter {
    /** Content descriptions of the preference screens, by preference title. */
    public static final Map<String, String> descriptions = new HashMap<String, String>();

    private final String m_tags;
    private final String m_value;
    private final String m_exchange;

    public AmountAdapter(String tags) {
        this(tags, null, null);
    }

    public AmountAdapter(String tags, String value, String exchange) {
        m_tags = tags;
        m_value = value;
        m_exchange = exchange;
    }

    public String getTags() {
        return m_tags;
    }

    public String getValue() {
        return m_value;
    }

    public String getExchange() {
        return m_exchange;
    }

    /** Length in seconds of a chart period such as "2h", "1d" or "6m" (months); 0 when unknown. */
    public static long periodSeconds(String period) {
        return toSeconds(period);
    }

    /** Length in seconds of a bar size such as "5min", "1h" or "1d"; 0 when unknown. */
    public static long barSizeSeconds(String barSize) {
        return toSeconds(barSize);
    }

    // "min" is checked before "m", which stands for months
    private static long toSeconds(String text) {
        String[] units = { "min", "s", "h", "d", "w", "m", "y" };
        long[] seconds = { 60L, 1L, 3600L, 86400L, 7 * 86400L, 30 * 86400L, 365 * 86400L };
        String value = text == null ? "" : text.trim();
        for (int i = 0; i < units.length; i++) {
            if (value.endsWith(units[i])) {
                try {
                    return Long.parseLong(value.substring(0, value.length() - units[i].length()).trim()) * seconds[i];
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
