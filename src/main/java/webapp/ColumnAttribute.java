package webapp;

import java.util.List;

/**
 * One sort or display attribute of a web app column, written in columns.json as "MODE" or "MODE=value",
 * e.g. "SORT_DOUBLE" or "WIDTH=120".
 */
public class ColumnAttribute {

    public enum Mode {
        SERVER_SORTING,
        SERVER_ABS_SORTING,
        SORT_LEX,
        SORT_DATE,
        SORT_DOUBLE,
        SORT_VOLUME,
        SORT_PRICE_CAST,
        SORT_PCT,
        NARROW,
        NORMAL,
        WIDE,
        WIDTH
    }

    private final Mode m_mode;
    private final String m_value;

    public ColumnAttribute(Mode mode, String value) {
        m_mode = mode;
        m_value = value;
    }

    public Mode getMode() {
        return m_mode;
    }

    public String getValue() {
        return m_value;
    }

    /**
     * @return the attribute of the text "MODE" or "MODE=value", null when the mode is not known
     */
    public static ColumnAttribute parse(String text) {
        if (text == null) {
            return null;
        }
        int eq = text.indexOf('=');
        String name = (eq < 0 ? text : text.substring(0, eq)).trim();
        String value = eq < 0 ? null : text.substring(eq + 1).trim();
        for (Mode mode : Mode.values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return new ColumnAttribute(mode, value);
            }
        }
        return null;
    }

    /**
     * @return the first attribute of the mode in the list, null for none
     */
    public static ColumnAttribute find(List<ColumnAttribute> attributes, Mode mode) {
        if (attributes != null) {
            for (ColumnAttribute attribute : attributes) {
                if (attribute.getMode() == mode) {
                    return attribute;
                }
            }
        }
        return null;
    }

    public static boolean contains(List<ColumnAttribute> attributes, Mode mode) {
        return find(attributes, mode) != null;
    }

    @Override
    public String toString() {
        return m_value == null ? m_mode.name() : m_mode.name() + "=" + m_value;
    }
}
