package app.core;

/**
 * An error message with optional details, shown in a dialog whose details part can be expanded.
 */
public class SsoError {
    private final String m_message;
    private final String m_details;
    private boolean m_expanded;

    public SsoError(String message) {
        this(message, null);
    }

    public SsoError(String message, String details) {
        m_message = message;
        m_details = details;
    }

    public String getMessage() {
        return m_message;
    }

    public String getDetails() {
        return m_details;
    }

    public boolean isDetailsVisible() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }
}
