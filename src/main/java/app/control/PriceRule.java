/*
 * Describes how prices are formatted and parsed: plain decimals with a set number of places,
 * fractions over a denominator, or the apostrophe tick format when digitsInLastPosition is set.
 * toFormattedPrice turns a number into a FormattedPrice carrying these settings, and parsePrice
 * picks one of three parsers from the same fields, returning null instead of throwing on bad
 * input. fromSettings builds a rule from a type code and its text, and format renders a num/den
 * pair with the rule.
 */
package app.control;

import app.core.AppLog;
import chart.ValueFormatter;
import text.TextTemplates;

/**
 * Contains pricing rule information regarding the formatting of pricing information.
 */
public class PriceRule implements ValueFormatter {

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative bound; parsing "none"
     * yields it.
     */
    public static final Double MIN_PRICE = Double.MIN_VALUE;
    public static final Double MAX_PRICE = Double.MAX_VALUE;
    public static final String EMPTY_TEXT = TextTemplates.get(TextTemplates.PRICE_EMPTY_TEXT);

    private int decimals;
    private int denominator;
    private int digitsInLastPosition;
    private boolean wholeNumbersOnly;
    private boolean rounded = false;

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public void setWholeNumbersOnly(boolean wholeNumbersOnly) {
        this.wholeNumbersOnly = wholeNumbersOnly;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getDenominatorValue() {
        return denominator;
    }

    public boolean hasDigitsInLastPosition() {
        return digitsInLastPosition != 0;
    }

    /**
     * A denominator alone means n/d fractions; with digitsInLastPosition set the tick format
     * applies instead.
     */
    public boolean hasFraction() {
        return denominator != 0 && !hasDigitsInLastPosition();
    }

    public boolean isWholeNumbersOnly() {
        return wholeNumbersOnly;
    }

    public boolean isRounded() {
        return rounded;
    }

    public static PriceRule createDefault() {
        PriceRule pr = new PriceRule();

        pr.setDecimals(2);
        return pr;
    }

    @Override
    public String toString() {
        return "PriceRule[decimals=" + decimals + ", denominator=" + denominator + ", digitsInLastPosition=" + digitsInLastPosition + "]";
    }

    public FormattedPrice toFormattedPrice(double price) {
        // A zero denominator selects decimal output; otherwise the price is shown in ticks of that
        // denominator.
        FormattedPrice fp = (denominator == 0) ? new FormattedPrice(price) : new FormattedPrice(price, denominator);

        // Precision follows the rule's decimals, zero included.
        fp.setPrecision(decimals);
        // Left at zero, the FormattedPrice shows plain fractions.
        if (digitsInLastPosition != 0) fp.setFractionStyle(digitsInLastPosition);

        return fp;
    }

    public FormattedPrice toFormattedPrice(Double price) {
        return (price == null) ? null : toFormattedPrice(price.doubleValue());
    }

    public FormattedPrice parsePrice(String price) {
        return parsePrice(price, false);
    }

    public FormattedPrice parse(String price) {
        return parsePrice(price);
    }

    public FormattedPrice toRulesPrice(String price) {
        return parsePrice(price);
    }

    /**
     * Delegates to parsePrice with logging on; any rounding comes only from the parser it picks.
     */
    public FormattedPrice roundToDenominator(String price) {
        return parsePrice(price);
    }

    public FormattedPrice parsePrice(String price, boolean key) {
        if (AppLog.isEmpty(price)) return null;

        FormattedPrice result = null;
        try {
            // Tick format whenever digitsInLastPosition is set, else fractions when a denominator
            // is set, else decimal parsing.
            result = (digitsInLastPosition == 0) ?
                    (denominator == 0) ?
                            parseWithDenominator(price, decimals) :
                            parseFraction(price) :
                    parseTickFormat(price);
        } catch (Exception e) {
            // On failure the result stays null; the error is logged unless key is true or
            // AppLog.equalsIgnoreEmpty reports the input equal to a single space.
            if (!AppLog.equalsIgnoreEmpty(" ", price) && !key) {
                AppLog.logError(String.format("Failed to parse '%s'", price), e);
            }
        }
        return result;
    }

    private static FormattedPrice parseWithDenominator(String price, int decimals) {
        // Number format errors propagate to parsePrice's catch.
        double value = price.equalsIgnoreCase("none") ? MIN_PRICE.doubleValue() : Double.parseDouble(price);
        FormattedPrice fp = new FormattedPrice(value);
        fp.setPrecision(decimals);
        return fp;
    }

    /**
     * Convert a fractional value string to a FormattedPrice
     * <p>
     * A space may separate the whole number of the price from the fractional ticks; the ticks may be followed
     * by a slash and an explicit denominator.
     *
     * @param fractionalPrice The fractional price to parse
     * @return A FormattedPrice instance
     */
    private FormattedPrice parseFraction(String fractionalPrice) {

        int spaceIndex;
        // Without a space the whole string is the tick part, so searching starts at index 0.
        boolean usePrecision = fractionalPrice.indexOf(' ') == -1;

        spaceIndex = (usePrecision) ? 0 : fractionalPrice.indexOf(' ');
        int slashIndex = fractionalPrice.indexOf('/', spaceIndex);
        FormattedPrice fp;
        if (usePrecision && slashIndex < 0) {
            // A bare integer is taken as a whole price, so "5" gives 5.0; a decimal such as "5.5"
            // makes parseInt throw and parsePrice return null.
            fp = new FormattedPrice(Integer.parseInt(fractionalPrice), denominator);
        } else {
            int denominator = this.denominator;
            if (slashIndex == -1)
                slashIndex = fractionalPrice.length();
            else
                denominator = Integer.parseInt(fractionalPrice.substring(slashIndex + 1));

            int sign = (fractionalPrice.startsWith("-")) ? -1 : 1;
            String wholeStr = (spaceIndex == 0) ? null : fractionalPrice.substring((sign == -1) ? 1 : 0, spaceIndex);
            // For a negative value without a space, starting one past index 0 skips the minus:
            // "-3/8" gives tick "3" and -0.375, while "-5 3/8" gives -5.375.
            String tickStr = fractionalPrice.substring((spaceIndex == 0 && sign != -1) ? spaceIndex : spaceIndex + 1, slashIndex);
            long wholeNumber = (AppLog.isEmpty(wholeStr)) ? 0 : Long.parseLong(wholeStr);
            long tick = Long.parseLong(tickStr.trim());
            fp = new FormattedPrice(sign * (wholeNumber + ((double) tick / (double) denominator)), this.denominator);
        }
        return fp;
    }

    /*
     * Parses prices written as whole'ticks. The digits after the apostrophe are limited to the length of the
     * formatted smallest increment (1 / (denominator * digitsInLastPosition)) and rounded to a multiple of it.
     */
    private FormattedPrice parseTickFormat(String fractionalPrice) {
        int tickIndex = fractionalPrice.indexOf('\'');
        int length = fractionalPrice.length();
        int sign = (fractionalPrice.startsWith("-")) ? -1 : 1;
        int wholeNumber = 0;
        // A leading apostrophe means no whole part; otherwise the whole digits are parsed as a
        // double and truncated to an int.
        if (tickIndex != 0) {
            String wholeStr = fractionalPrice.substring(0, tickIndex == -1 ? length : tickIndex);
            wholeNumber = new Double(Double.parseDouble(wholeStr)).intValue();
        }
        double suffix;
        // No apostrophe, or one at the end, leaves only the whole number.
        if (tickIndex == -1 || tickIndex == length - 1) {
            suffix = 0.0;
        } else {
            double corresponding = 1.0 / (denominator * digitsInLastPosition);
            int suffixCount = toFormattedPrice(corresponding).fractionPart().replace("'", "").length();
            String tickDigits = fractionalPrice.substring(tickIndex + 1, Math.min(tickIndex + 1 + suffixCount, length));

            int t = Integer.parseInt(tickDigits);
            double d = (t / 10D);
            // With denominator 32 and digitsInLastPosition 2, corresponding is 1/64; digits "165"
            // read as 16.5 thirty-seconds give floor(16.5 / 32 * 64 + 0.5) = 33, so the suffix is
            // 33/64 = 0.515625.
            int i = (int) Math.floor(d / (double) denominator / corresponding + 0.5); // multiplier
            suffix = i * corresponding;
        }
        // The sign comes from the text, not from wholeNumber, so "-0'165" stays negative.
        double value = (Math.abs(wholeNumber) + suffix) * sign;

        FormattedPrice formattedPrice = new FormattedPrice(value, this.denominator);
        formattedPrice.setFractionStyle(digitsInLastPosition);
        return formattedPrice;
    }

    public FormattedPrice parseAuto(String price) {
        // Chooses only by the presence of a slash, without regard to digitsInLastPosition, and
        // lets parse errors propagate, unlike parsePrice.
        return (price.indexOf('/') == -1) ? parseWithDenominator(price, decimals) : parseFraction(price);
    }

    @Override
    public String format(long num, long den) {
        // format(3, 8) formats 0.375 under this rule.
        double price = (double) num / (double) den;
        return toFormattedPrice(price).toString();
    }

    public static PriceRule fromSettings(Integer typeObj, String formatted) {
        PriceRule rule = new PriceRule();
        rule.setDecimals(2);
        // Missing input leaves the two-decimal default.
        if (typeObj == null || AppLog.isEmpty(formatted)) {
            return rule;
        }

        int type = typeObj;
        // Type 1 sets decimals, types 2 and 3 a denominator, and type 4 reads "digits,denominator"
        // such as "2,32"; other types keep the default. Bad numbers throw NumberFormatException to
        // the caller, and a type 4 string without a comma makes substring throw.
        if (type == 1) {
            rule.setDecimals(Integer.parseInt(formatted));
        } else if (type == 2 || type == 3) {
            rule.setDenominator(Integer.parseInt(formatted));
        } else if (type == 4) {
            int separator = formatted.indexOf(',');
            int digits = Integer.parseInt(formatted.substring(0, separator));
            rule.setDenominator(Integer.parseInt(formatted.substring(separator + 1)));
            rule.setDigitsInLastPosition(digits);
        }
        return rule;
    }

    public static PriceRule copyOf(PriceRule other) {
        PriceRule copy = new PriceRule();
        copy.setDecimals(other.decimals);
        copy.setDenominator(other.denominator);
        copy.setDigitsInLastPosition(other.digitsInLastPosition);
        copy.setWholeNumbersOnly(other.wholeNumbersOnly);
        return copy;
    }

    public static boolean isMax(Double value) {
        // Double.equals compares exact values and is false for null.
        return MAX_PRICE.equals(value);
    }

    public static boolean isMin(Double value) {
        return MIN_PRICE.equals(value);
    }

    public static boolean isEmpty(CharSequence text) {
        // String.equals is true only for a String argument, so a StringBuilder with the same
        // characters does not match.
        return EMPTY_TEXT.equals(text);
    }
}
