package pdf;

/**
 * Modes of the strategy and forecast requests.
 */
public enum RequestMode implements Payload {
    DEFAULT("D");

    private final String m_mode;

    RequestMode(String mode) {
        m_mode = mode;
    }

    @Override
    public String getMode() {
        return m_mode;
    }
}
