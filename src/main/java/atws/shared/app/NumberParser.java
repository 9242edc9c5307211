/*
 * Installs a NumberConverter that parses and formats doubles with a new NumberFormat built from
 * the given pattern on each call, so calls share no format state.
 */
package atws.shared.app;

import app.core.NumberConverter;
import app.core.NumberFormats;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberParser extends NumberConverter {
    public static void install() {
        setInstance(new NumberParser());
    }

    @Override
    public double parseDouble(String s, String uiText) throws ParseException {
        NumberFormat fmt = NumberFormats.newPatternFormat(s);
        // NumberFormat.parse(String) throws ParseException when the text doesn't start with a
        // number, and ignores trailing text after one.
        java.lang.Number n = fmt.parse(uiText);
        return n.doubleValue();
    }

    @Override
    public String formatDouble(String pattern, double s) {
        NumberFormat fmt = NumberFormats.newPatternFormat(pattern);
        return fmt.format(s);
    }
}
