package study;

/**
 * The screen part on whose behalf a chart is requested; the server gets its id.
 */
public class Subscriber {

    public static final Subscriber QUOTE_DETAILS = new Subscriber(1, "QUOTE_DETAILS");

    private final int m_id;
    private final String m_name;

    private Subscriber(int id, String name) {
        m_id = id;
        m_name = name;
    }

    public Integer getId() {
        return Integer.valueOf(m_id);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
