package pdf;

/**
 * Whose forecast a forecast request uses.
 */
public enum PdfForecastType {
    MyForecast("M");

    private final String m_code;

    PdfForecastType(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }
}
