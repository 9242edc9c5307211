/*
 * Holds two final strings and reports whether both are non-empty, either on an instance or,
 * through the static check, on a pair that may be null; toString prints both values under their
 * field names.
 */
package app.core;

public class StringPair {

    public String getFirst() {
        return m_valOne;
    }

    public String getSecond() {
        return m_valTwo;
    }

    private final String m_valOne;
    private final String m_valTwo;

    public StringPair(String one, String two) {
        m_valOne = one;
        m_valTwo = two;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "StringsPairData [m_valOne=" + m_valOne + ", m_valTwo=" + m_valTwo + "]";
    }

    public boolean hasBothValues() {
        return AppLog.isNotEmpty(m_valOne) && AppLog.isNotEmpty(m_valTwo);
    }

    public static boolean isComplete(StringPair pair) {
        return pair != null && pair.hasBothValues();
    }
}
