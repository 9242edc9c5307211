package pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * One strategy of the forecast: its key, whether it is hidden, and its column values by column.
 */
public class StrategyItem {

    private final String m_key;
    private final boolean m_hidden;
    private final Map<String, String> m_values = new HashMap<String, String>();

    StrategyItem(final String key, final boolean hidden) {
        m_key = key;
        m_hidden = hidden;
    }

    void putValue(final String column, final String value) {
        m_values.put(column, value);
    }

    public String getKey() {
        return m_key;
    }

    public boolean isHidden() {
        return m_hidden;
    }

    public String getValue(final PdfColId column) {
        return m_values.get(column.getName());
    }

    @Override
    public String toString() {
        return "StrategyItem[" + m_key + (m_hidden ? ", hidden" : "") + ", " + m_values + "]";
    }
}
