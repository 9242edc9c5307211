package study;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a study result: its id, index and label, and its values one per tick. The values
 * come as decimal numbers separated by commas and are kept as longs scaled by the divisor (a power
 * of ten wide enough for the most decimals seen); an empty entry is a missing value, kept as
 * Long.MAX_VALUE.
 */
public class StudyValue {

    public enum Kind { LINE, ZERO_BAR }

    public enum BarMode { NONE, ZERO_BAR }

    public enum Style { SOLID }

    public enum Placement { MAIN_CHART, SEPARATE_CHART }

    private final String m_id;
    private final Integer m_index;
    private final String m_label;
    private final List<Long> m_values;
    private final int m_divisor;
    private Kind m_kind = Kind.LINE;
    private String m_color;

    public StudyValue(String id, String values, Integer index, String label) {
        m_id = id;
        m_index = index;
        m_label = label;
        String[] parts = values == null || values.length() == 0 ? new String[0] : values.split(",", -1);
        int decimals = 0;
        for (String part : parts) {
            int dot = part.indexOf('.');
            if (dot >= 0) {
                decimals = Math.max(decimals, part.trim().length() - part.trim().indexOf('.') - 1);
            }
        }
        int divisor = 1;
        for (int i = 0; i < decimals; i++) {
            divisor *= 10;
        }
        m_divisor = divisor;
        m_values = new ArrayList<Long>(parts.length);
        for (String part : parts) {
            m_values.add(parse(part.trim(), divisor));
        }
    }

    private StudyValue(StudyValue src, List<Long> values) {
        m_id = src.m_id;
        m_index = src.m_index;
        m_label = src.m_label;
        m_divisor = src.m_divisor;
        m_kind = src.m_kind;
        m_color = src.m_color;
        m_values = values;
    }

    private static Long parse(String s, int divisor) {
        if (s.length() == 0) {
            return Long.valueOf(Long.MAX_VALUE);
        }
        try {
            return Long.valueOf(Math.round(Double.parseDouble(s) * divisor));
        } catch (NumberFormatException e) {
            return Long.valueOf(Long.MAX_VALUE);
        }
    }

    public String getId() {
        return m_id;
    }

    public Integer getIndex() {
        return m_index;
    }

    public String getTitle() {
        return m_label != null ? m_label : m_id;
    }

    public int count() {
        return m_values.size();
    }

    public long getValueAt(int index) {
        return m_values.get(index).longValue();
    }

    /** The divisor that turns the kept longs back into the sent numbers. */
    public Integer getDivisor() {
        return Integer.valueOf(m_divisor);
    }

    /** The least value, Long.MAX_VALUE when there is none. */
    public long getMin() {
        long min = Long.MAX_VALUE;
        for (Long v : m_values) {
            if (v.longValue() != Long.MAX_VALUE) {
                min = Math.min(min, v.longValue());
            }
        }
        return min;
    }

    /** The greatest value, Long.MIN_VALUE when there is none. */
    public long getMax() {
        long max = Long.MIN_VALUE;
        for (Long v : m_values) {
            if (v.longValue() != Long.MAX_VALUE) {
                max = Math.max(max, v.longValue());
            }
        }
        return max;
    }

    public String getColor() {
        return m_color;
    }

    public Kind getKind() {
        return m_kind;
    }

    public BarMode getBarMode() {
        return m_kind == Kind.ZERO_BAR ? BarMode.ZERO_BAR : BarMode.NONE;
    }

    public Style getStyle() {
        return Style.SOLID;
    }

    public int getWidth() {
        return 1;
    }

    /** The values up to toIndex, both ends included. */
    StudyValue cut(int toIndex) {
        return new StudyValue(this, new ArrayList<Long>(m_values.subList(0, Math.min(toIndex + 1, m_values.size()))));
    }

    /** This line with the older values of prev put before its own. */
    StudyValue prepend(StudyValue prev) {
        List<Long> values = new ArrayList<Long>(prev.m_values.size() + m_values.size());
        values.addAll(rescale(prev));
        values.addAll(m_values);
        return new StudyValue(this, values);
    }

    /** Sets the value at index from the same index of src. */
    void update(StudyValue src, int index) {
        if (index < src.count() && !m_values.isEmpty()) {
            m_values.set(m_values.size() - 1, rescale(src).get(index));
        }
    }

    /** Appends the value at index of src, dropping the oldest first when asked. */
    void add(StudyValue src, int index, boolean removeFirst) {
        if (removeFirst && !m_values.isEmpty()) {
            m_values.remove(0);
        }
        m_values.add(index < src.count() ? rescale(src).get(index) : Long.valueOf(Long.MAX_VALUE));
    }

    // src's values in this line's divisor
    private List<Long> rescale(StudyValue src) {
        if (src.m_divisor == m_divisor) {
            return src.m_values;
        }
        List<Long> values = new ArrayList<Long>(src.m_values.size());
        for (Long v : src.m_values) {
            values.add(v.longValue() == Long.MAX_VALUE ? v : Long.valueOf(Math.round(v.longValue() * (double) m_divisor / src.m_divisor)));
        }
        return values;
    }

    @Override
    public String toString() {
        return "StudyValue[" + m_id + ", " + getTitle() + ", count=" + count() + "]";
    }
}
