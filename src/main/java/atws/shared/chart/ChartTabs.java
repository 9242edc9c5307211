package atws.shared.chart;

/**
 * Labels of the chart tabs, made from their keys: a count and a unit, such as "15min", "2h", "1d", "1w", "6m"
 * (months) or "5y". "min" is checked before "m", which stands for months.
 */
public class ChartTabs {

    private static final String[] UNITS = { "min", "s", "h", "d", "w", "m", "y" };
    private static final String[] SINGULAR = { "Minute", "Second", "Hour", "Day", "Week", "Month", "Year" };
    private static final String[] PLURAL = { "Minutes", "Seconds", "Hours", "Days", "Weeks", "Months", "Years" };
    private static final String[] SHORT = { "min", "s", "H", "D", "W", "M", "Y" };

    /**
     * Index of the key's unit in UNITS with its count in count[0]; -1 when the key is not a count and a unit.
     */
    private static int parse(String key, int[] count) {
        String value = key == null ? "" : key.trim();
        for (int i = 0; i < UNITS.length; i++) {
            if (value.endsWith(UNITS[i]) && value.length() > UNITS[i].length()) {
                try {
                    count[0] = Integer.parseInt(value.substring(0, value.length() - UNITS[i].length()).trim());
                    return i;
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * The full label of a tab key, e.g. "2 Hours" for "2h".
     */
    public static class ChartTabFormatter {
        private final String m_label;

        private ChartTabFormatter(String label) {
            m_label = label;
        }

        /** null when the key is not a count and a unit. */
        public static ChartTabFormatter find(String key) {
            int[] count = new int[1];
            int unit = parse(key, count);
            if (unit < 0) {
                return null;
            }
            return new ChartTabFormatter(count[0] + " " + (count[0] == 1 ? SINGULAR[unit] : PLURAL[unit]));
        }

        public String getLabel() {
            return m_label;
        }
    }

    /**
     * The short label of a tab key, e.g. "2H" for "2h" and "15min" for "15min".
     */
    public static class ChartTabLabelFormatter {
        private final String m_label;

        private ChartTabLabelFormatter(String label) {
            m_label = label;
        }

        /** null when the key is not a count and a unit. */
        public static ChartTabLabelFormatter find(String key) {
            int[] count = new int[1];
            int unit = parse(key, count);
            if (unit < 0) {
                return null;
            }
            return new ChartTabLabelFormatter(count[0] + SHORT[unit]);
        }

        public String getLabel() {
            return m_label;
        }
    }
}
