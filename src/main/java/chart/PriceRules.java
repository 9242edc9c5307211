package chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The time rules of a chart's horizontal axis: the bars where a time unit changes, each with its
 * label. The primary axis labels the finest unit that fits, the secondary one the dates below an
 * intraday axis.
 */
public class PriceRules {

    private static final long MINUTE_MS = 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * MINUTE_MS;

    /** At most this many rules are placed on a visible range; half as many on a compact chart. */
    private static final int MAX_RULES = 8;

    /** A chart with fewer bars than this is sparse. */
    private static final int MIN_DENSE_COUNT = 10;

    public enum Mode {
        MINUTE(1, CalendarFormat.HOUR_MINUTE),
        FIVE_MINUTES(5, CalendarFormat.HOUR_MINUTE),
        FIFTEEN_MINUTES(15, CalendarFormat.HOUR_MINUTE),
        THIRTY_MINUTES(30, CalendarFormat.HOUR_MINUTE),
        HOUR(60, CalendarFormat.HOUR_MINUTE),
        DAY(Calendar.DATE, CalendarFormat.MONTH_DAY),
        MONTH(Calendar.MONTH, CalendarFormat.SHORT_YEAR_MONTH),
        YEAR(Calendar.YEAR, CalendarFormat.SHORT_YEAR_MONTH);

        public static final Mode[] ALL = values();
        public static final Mode[] PLAIN = { HOUR, DAY, MONTH, YEAR };
        public static final Mode[] DUAL = { MINUTE, FIVE_MINUTES, FIFTEEN_MINUTES, THIRTY_MINUTES, HOUR };
        public static final Mode[] SECONDARY = { DAY, MONTH, YEAR };

        // minutes per unit for the intraday modes, the Calendar field for the others
        private final int m_unit;
        private final CalendarFormat m_format;

        Mode(int unit, CalendarFormat format) {
            m_unit = unit;
            m_format = format;
        }

        boolean isIntraday() {
            return ordinal() <= HOUR.ordinal();
        }

        /**
         * Number of the unit that holds the time; two times in the same unit give the same key.
         */
        long key(long time, Calendar calendar) {
            if (isIntraday()) {
                long local = time + calendar.getTimeZone().getOffset(time);
                return Math.floorDiv(local, m_unit * MINUTE_MS);
            }
            calendar.setTimeInMillis(time);
            int year = calendar.get(Calendar.YEAR);
            if (m_unit == Calendar.YEAR) {
                return year;
            }
            if (m_unit == Calendar.MONTH) {
                return year * 12L + calendar.get(Calendar.MONTH);
            }
            return year * 400L + calendar.get(Calendar.DAY_OF_YEAR);
        }

        String format(long time, Calendar calendar) {
            calendar.setTimeInMillis(time);
            return m_format.format(calendar);
        }
    }

    public static class Entry {
        private final int m_value;
        private final String m_label;
        private final boolean m_highlighted;

        Entry(int value, String label, boolean highlighted) {
            m_value = value;
            m_label = label;
            m_highlighted = highlighted;
        }

        /** Index of the bar the rule stands at. */
        public int getValue() {
            return m_value;
        }

        public String getLabel() {
            return m_label;
        }

        /** True when a larger unit changes at this rule as well. */
        public boolean isHighlighted() {
            return m_highlighted;
        }

        public LabelStyle.Width getStyle() {
            return m_highlighted ? LabelStyle.Width.BROAD : LabelStyle.Width.NARROW;
        }
    }

    private final ChartDataSource m_chartData;
    private final boolean m_secondary;
    private final Calendar m_calendar = Calendar.getInstance(TimeZone.getDefault());
    private final List<Entry> m_entries = new ArrayList<Entry>();

    public PriceRules(ChartDataSource chartData) {
        this(chartData, false);
    }

    public PriceRules(ChartDataSource chartData, boolean secondary) {
        m_chartData = chartData;
        m_secondary = secondary;
    }

    /**
     * The primary axis is enabled for intraday bars, where a secondary axis can carry the dates;
     * a secondary axis is always enabled.
     */
    public boolean isEnabled() {
        if (m_secondary) {
            return true;
        }
        int count = m_chartData.getCount();
        for (int i = 1; i < count; i++) {
            long prev = m_chartData.getWidthAt(i - 1);
            long time = m_chartData.getWidthAt(i);
            if (isSet(prev) && isSet(time)) {
                return time - prev < DAY_MS;
            }
        }
        return false;
    }

    public boolean isSparse() {
        return m_chartData.getCount() < MIN_DENSE_COUNT;
    }

    /**
     * Places the rules of the first mode, finest first, that gives no more rules than fit between
     * the start and end times; the coarsest mode is used when none does.
     */
    public void configure(Mode[] modes, long startTime, long endTime, boolean compact) {
        m_entries.clear();
        if (modes.length == 0) {
            return;
        }
        int maxRules = compact ? MAX_RULES / 2 : MAX_RULES;
        Mode chosen = modes[modes.length - 1];
        for (Mode mode : modes) {
            if (countRules(mode, startTime, endTime) <= maxRules) {
                chosen = mode;
                break;
            }
        }
        Mode larger = chosen.ordinal() + 1 < Mode.values().length ? Mode.values()[chosen.ordinal() + 1] : null;

        int count = m_chartData.getCount();
        long prevTime = Long.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            long time = m_chartData.getWidthAt(i);
            if (!isSet(time)) {
                continue;
            }
            if (isSet(prevTime) && time >= startTime && time <= endTime
                && chosen.key(time, m_calendar) != chosen.key(prevTime, m_calendar)) {
                boolean highlighted = larger != null && larger.key(time, m_calendar) != larger.key(prevTime, m_calendar);
                m_entries.add(new Entry(i, chosen.format(time, m_calendar), highlighted));
            }
            prevTime = time;
        }
    }

    private int countRules(Mode mode, long startTime, long endTime) {
        int rules = 0;
        int count = m_chartData.getCount();
        long prevTime = Long.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            long time = m_chartData.getWidthAt(i);
            if (!isSet(time)) {
                continue;
            }
            if (isSet(prevTime) && time >= startTime && time <= endTime
                && mode.key(time, m_calendar) != mode.key(prevTime, m_calendar)) {
                rules++;
            }
            prevTime = time;
        }
        return rules;
    }

    public int getCount() {
        return m_entries.size();
    }

    public Entry getEntry(int index) {
        return m_entries.get(index);
    }

    /** Time of the bar at the index. */
    public long getValueAt(int index) {
        return m_chartData.getWidthAt(index);
    }

    /**
     * Index of the first bar from {@code from} on whose time is at or after the given time, or -1
     * when there is none.
     */
    public int nextSlot(long time, int from) {
        int count = m_chartData.getCount();
        for (int i = Math.max(from, 0); i < count; i++) {
            long barTime = m_chartData.getWidthAt(i);
            if (isSet(barTime) && barTime >= time) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSet(long time) {
        return time != Long.MAX_VALUE;
    }
}
