/*
 * Pairs a flag's Long value with a display name, which toString returns.
 */
package base;

/**
 * One bit flag of a record's attributes, with its name.
 */
public class CheckScanCallback {

    private final Long m_value;
    private final String m_name;

    public CheckScanCallback(Long value, String name) {
        m_value = value;
        m_name = name;
    }

    public Long getValue() {
        return m_value;
    }

    /**
     * value and getMask both unbox m_value, so a null value makes them throw NullPointerException,
     * while getValue returns null.
     */
    public long value() {
        return m_value.longValue();
    }

    public long getMask() {
        return m_value.longValue();
    }

    public String getName() {
        return m_name;
    }

    public String toString() {
        return m_name;
    }
}
