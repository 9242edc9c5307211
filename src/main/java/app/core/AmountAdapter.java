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
}
