/*
 * Process-wide replaceable converter between doubles and strings; the default ignores the locale
 * argument and uses Double.toString and Double.parseDouble, which throws NumberFormatException
 * rather than ParseException on bad input.
 */
package app.core;

import java.text.ParseException;

/**
 * Default number conversion; the instance can be replaced to allow locale formatting.
 */
public class NumberConverter {
    private static NumberConverter m_instance = new NumberConverter();
    
    public static NumberConverter getInstance() {
        return m_instance;
    }

    public static void setInstance(NumberConverter instance) {
        m_instance = instance;
    }

    public String formatDouble(String localeStr, double value) {
        return Double.toString(value);
    }

    public double parseDouble(String localeStr, String s) throws ParseException {
        return Double.parseDouble( s);
    }
}
