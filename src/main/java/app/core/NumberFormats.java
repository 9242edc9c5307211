/*
 * Number formatting and parsing helpers that use English-locale symbols. It builds shared
 * formatters when the class loads and turns doubles into fixed-precision strings by truncating. It
 * also rounds counts and abbreviates them with K, M or B suffixes. parseFormatted reads display
 * strings that may carry a leading symbol, a %, k or m suffix, thousands commas, or slash or
 * apostrophe price notation, which it passes to PriceRule. parseWithMode returns Long.MAX_VALUE
 * when its input cannot be parsed.
 */
package app.core;

import com.connection.util.BaseUtils;
import app.control.FormattedPrice;
import app.control.PriceRule;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormats {
    public enum RoundingMode2 {
        APPLY_ROUND,
        APPLY_FLOOR
    }

    /**
     * Must be declared above the formats, because newDefaultFormat reads it during static
     * initialization, and static fields initialize in textual order.
     */
    private static Locale locale = Locale.ENGLISH;

    /**
     * These shared format instances are mutable and unsynchronized, so all callers use the same
     * object.
     */
    public static final NumberFormat priceFormat = newDefaultFormat();
    public static final NumberFormat integerFormat;
    public static final NumberFormat preciseFormat;

    static {
        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setMinimumIntegerDigits(1);

        integerFormat = newPatternFormat("#");
        integerFormat.setMaximumFractionDigits(2);

        preciseFormat = newDefaultFormat();
        preciseFormat.setMaximumFractionDigits(4);
        preciseFormat.setMinimumIntegerDigits(1);
    }

    public static DecimalFormat newDefaultFormat() {
        DecimalFormat fmt = new DecimalFormat();
        fmt.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
        return fmt;
    }

    public static DecimalFormat newPatternFormat(String pattern) {
        return new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
    }

    /**
     * Truncates rather than rounds. For example, formatFixed(3.14159, 2) cuts "3.14159" to "3.14".
     * formatFixed(2.5, 3) finds one decimal and pads with two zeros to give "2.500".
     */
    public static String formatFixed(double value, int precision) {
        String number = Double.toString(value);
        StringBuffer buffer = new StringBuffer();
        buffer.append(number);
        int dot = number.indexOf('.');
        // Handles strings with no dot by appending one, so the padding below has a decimal point
        // to count from.
        if (dot == -1) {
            dot = buffer.length();
            buffer.append('.');
        }
        int decimals = buffer.length() - dot - 1;
        if (decimals > precision) {
            buffer.setLength(dot + precision + 1);
        } else {
            int zeros = precision - decimals;
            for (int i = 0; i < zeros; i++) {
                buffer.append('0');
            }
        }
        return buffer.toString();
    }

    public static String formatPair(int whole, int fraction) {
        return BaseUtils.zeroPad(whole, fraction);
    }

    /**
     * Rounds halves away from zero. For -2.5 the magnitude is 2.5, floor(3.0) is 3, and the result
     * is -3; 2.4 gives 2.
     */
    public static double roundHalfUp(double value) {
        double magnitude = Math.abs(value);
        double rounded = Math.floor(magnitude + 0.5d);
        if (value >= 0.0d) {
            return rounded;
        }
        return -rounded;
    }

    public static double parseDouble(String value) {
        return Double.parseDouble(value);
    }

    /**
     * For example, "2,500,000.4" loses its commas, rounds to 2500000 and is abbreviated to "2M".
     * If AppLog.isUnsetLong flags the parsed result, the original text is returned instead.
     */
    public static String normalizeNumber(String value) {
        if (AppLog.isNullOrEmpty(value)) {
            return value;
        }
        long rounded = parseRounded(value);
        return AppLog.isUnsetLong(rounded) ? value : abbreviate(rounded);
    }

    public static long parseRounded(String value) {
        return parseWithMode(value, RoundingMode2.APPLY_ROUND);
    }

    public static long parseWithMode(String value, RoundingMode2 mode) {
        Double parsed = tryParseDouble(value);
        if (parsed != null) {
            // APPLY_FLOOR uses longValue, which truncates toward zero, so -2.7 becomes -2.
            // APPLY_ROUND uses Math.round, which gives 3 for 2.5 and -2 for -2.5.
            return mode == RoundingMode2.APPLY_FLOOR ? parsed.longValue() : Math.round(parsed.doubleValue());
        }
        return Long.MAX_VALUE;
    }

    /**
     * Every exception is caught, including the one thrown for null input, and the result is null.
     */
    public static Double tryParseDouble(String n) {
        try {
            if (n.contains(",")) {
                StringBuffer sb = new StringBuffer(n);
                StringUtils.removeAll(sb, ",");
                n = sb.toString();
            }
            return Double.valueOf(Double.parseDouble(AppLog.normalizeText(n)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String abbreviate(long number) {
        // Division truncates: 999999 stays "999999", 2,500,000 becomes "2M" and 3,000,000,000
        // becomes "3B".
        return Math.abs(number) < 1000000 ? number + "" : Math.abs(number) < 1000000000 ? (number / 1000000) + "M" : (number / 1000000000) + "B";
    }

    public static String formatCount(long number) {
        return Math.abs(number) < 1000 ? Long.toString(number) : abbreviateThousands(number);
    }

    private static String abbreviateThousands(long number) {
        long magnitude = Math.abs(number);
        // Scales the number so formatOneDecimal's division by 100 leaves tenths. Thousands pass
        // unchanged, millions are divided by 1000 and billions by 1,000,000.
        return magnitude >= 1000 && magnitude < 1000000 ? formatOneDecimal(number) + "K" : magnitude < 1000000000 ? formatOneDecimal(number / 1000) + "M" : formatOneDecimal(number / 1000000) + "B";
    }

    /**
     * Drops the last two digits, rounding up when they are 50 or more, then inserts a dot before
     * the last remaining digit. A trailing zero drops the dot. For example, 1234 gives "1.2", 2500
     * gives "2.5" and 2000 gives "2", so formatCount(1234) is "1.2K".
     */
    private static String formatOneDecimal(long scaled) {
        long remainder = scaled % 100;
        long whole = scaled / 100;
        long rounded = remainder >= 50 ? whole + 1 : whole;
        String digits = Long.toString(rounded);
        int last = digits.length() - 1;
        return digits.charAt(last) == '0' ? digits.substring(0, last) : digits.substring(0, last) + "." + digits.substring(last);
    }

    /**
     * If min is greater than max, the result is min. clamp(15, 0, 10) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Returns null for empty input or for text that AppLog.isNotAvailable matches against "n/a".
     * One leading character that is not a digit or sign is dropped, so "$12.5K" becomes "12.5K"
     * and then 12500.0. A percent sign is only stripped, so "45%" gives 45.0.
     */
    public static Double parseFormatted(String value) {
        if (AppLog.isNullOrEmpty(value) || AppLog.isNotAvailable(value, "n/a")) {
            return null;
        }
        char first = value.charAt(0);
        if (!Character.isDigit(first) && first != '+' && first != '-') {
            value = value.substring(1);
        }
        int lastIndex = value.length() - 1;
        char last = value.charAt(lastIndex);
        double scale = 1.0d;
        if (!Character.isDigit(last)) {
            if (last == '%') {
                value = value.substring(0, lastIndex);
            } else if (last == 'k' || last == 'K') {
                scale = 1000.0d;
                value = value.substring(0, lastIndex);
            } else if (last == 'm' || last == 'M') {
                scale = 1000000.0d;
                value = value.substring(0, lastIndex);
            }
        }
        String normalized = value.replace(",", "");
        // Character code 47 is '/' and 39 is an apostrophe. Text containing neither goes straight
        // to Double.parseDouble, which throws on non-numeric input instead of returning null.
        int slash = normalized.indexOf(47);
        if (slash == -1) {
            if (normalized.indexOf(39) == -1) {
                return new Double(scale * Double.parseDouble(normalized));
            }
            // Apostrophe notation is parsed by a PriceRule built from the fixed settings shown. A
            // null parse result gives null.
            PriceRule fractionRule = PriceRule.fromSettings(new Integer(4), "4,64");
            FormattedPrice parsed = fractionRule.parsePrice(normalized);
            return parsed == null ? null : new Double(scale * parsed.getBoxedValue().doubleValue());
        }
        String suffix = normalized.substring(slash + 1);
        // The rule's second setting is the text after the slash; for example "101/32" passes "32".
        PriceRule rule = PriceRule.fromSettings(new Integer(2), suffix);
        FormattedPrice slashParsed = rule.parsePrice(normalized);
        if (slashParsed == null) {
            return null;
        }
        Double parsedValue = slashParsed.getBoxedValue();
        return new Double(scale * parsedValue.doubleValue());
    }
}
