/*
 * Turns a long that carries its real value as value / scale into display text. The choose methods
 * pick a formatter from the size of that ratio. Above the thousands range they use the K, M, B or
 * T suffixes; below it a non-null PriceRule fix is returned as the formatter, and otherwise a
 * decimal or plain one. format strips the sign, chooses with chooseLargeFormat on the absolute
 * value and puts the minus back in front.
 */
package chart;

import app.control.PriceRule;

public class ValueFormats {
    public static final ValueFormatter FOUR_DECIMALS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatFourDecimals(value, scale);
        }
    };

    public static final ValueFormatter THREE_DECIMALS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatThreeDecimals(value, scale);
        }
    };

    public static final ValueFormatter TWO_DECIMALS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatTwoDecimals(value, scale);
        }
    };

    public static final ValueFormatter PLAIN = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatPlain(value, scale);
        }
    };

    public static final ValueFormatter THOUSANDS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatThousands(value, scale);
        }
    };

    public static final ValueFormatter MILLIONS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatMillions(value, scale);
        }
    };

    public static final ValueFormatter BILLIONS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatBillions(value, scale);
        }
    };

    public static final ValueFormatter TRILLIONS = new ValueFormatter() {
        public String format(long value, long scale) {
            return formatTrillions(value, scale);
        }
    };

    /**
     * Ratio thresholds sit at exact powers of a thousand: value 1500 at scale 1 gives THOUSANDS
     * and the text 1K. Below 1000 the fix takes over. Four decimals need a ratio of 0.01 or less
     * with scale at least 10000, and three decimals a ratio of 0.1 or less with scale at least
     * 1000.
     */
    public static ValueFormatter chooseSmallFormat(long value, long scale, PriceRule fix) {
        double ratio = ((double) value) / scale;
        if (ratio >= 1e12) {
            return TRILLIONS;
        }
        if (ratio >= 1e9) {
            return BILLIONS;
        }
        if (ratio >= 1e6) {
            return MILLIONS;
        }
        if (ratio >= 1e3) {
            return THOUSANDS;
        }
        if (fix != null) {
            return fix;
        }
        if (ratio <= 0.01 && scale >= 10000) {
            return FOUR_DECIMALS;
        }
        if (ratio <= 0.1 && scale >= 1000) {
            return THREE_DECIMALS;
        }
        if (ratio <= 1) {
            return TWO_DECIMALS;
        }
        return PLAIN;
    }

    /**
     * The suffix thresholds here sit a hundred times higher than in chooseSmallFormat, so 250000
     * at scale 1 is still THOUSANDS (250K) but 50000 is not. Below that, three decimals need a
     * ratio under 100 with scale at least 1000, and two decimals a ratio under 1000.
     */
    public static ValueFormatter chooseLargeFormat(long value, long scale, PriceRule fix) {
        double ratio = ((double) value) / scale;
        if (ratio > 1e13) {
            return TRILLIONS;
        }
        if (ratio > 1e10) {
            return BILLIONS;
        }
        if (ratio > 1e7) {
            return MILLIONS;
        }
        if (ratio > 1e5) {
            return THOUSANDS;
        }
        if (fix != null) {
            return fix;
        }
        if (ratio < 100 && scale >= 1000) {
            return THREE_DECIMALS;
        }
        if (ratio < 1e3) {
            return TWO_DECIMALS;
        }
        return PLAIN;
    }

    public static String formatTrillions(long value, long scale) {
        // The division by scale is done first and is integer division, so each step truncates:
        // 1999999 at scale 1 gives 1M.
        long trillions = value / scale / 1000000000000L;
        return String.valueOf(trillions) + 'T';
    }

    public static String formatBillions(long value, long scale) {
        long billions = value / scale / 1000000000;
        return String.valueOf(billions) + 'B';
    }

    public static String formatMillions(long value, long scale) {
        long millions = value / scale / 1000000;
        return String.valueOf(millions) + 'M';
    }

    public static String formatThousands(long value, long scale) {
        long thousands = value / scale / 1000;
        return String.valueOf(thousands) + 'K';
    }

    public static String formatPlain(long value, long scale) {
        return Long.toString(value / scale);
    }

    public static String formatTwoDecimals(long value, long scale) {
        return formatFixed(2, 100, value, scale);
    }

    public static String formatThreeDecimals(long value, long scale) {
        return formatFixed(3, 1000, value, scale);
    }

    public static String formatFourDecimals(long value, long scale) {
        return formatFixed(4, 10000, value, scale);
    }

    /**
     * The integer part comes from exact long division and the fraction from float arithmetic,
     * which is then left-padded to digits. For value 1205 at scale 100 with two digits, 12 is
     * followed by a fraction of 5, padded to 05, giving 12.05.
     */
    private static String formatFixed(int digits, int multiplier, long value, long scale) {
        long absValue = Math.abs(value);
        StringBuilder builder = new StringBuilder();
        if (value < 0) {
            builder.append('-');
        }
        // The absolute value is used so that the sign appears once, in front, instead of inside
        // the integer part.
        builder.append(absValue / scale);
        builder.append('.');
        String fraction = Long.toString(((long) (((float) absValue) / scale * multiplier)) % multiplier);
        int padding = digits - fraction.length();
        for (int i = 0; i < padding; i++) {
            builder.append('0');
        }
        builder.append(fraction);
        return builder.toString();
    }

    public static String format(long value, long scale, PriceRule fix) {
        if (value < 0) {
            long absValue = Math.abs(value);
            // Formatting the absolute value means formatters that add a suffix, such as K, never
            // see a negative number, and the sign always leads the text.
            return '-' + chooseLargeFormat(absValue, scale, fix).format(absValue, scale);
        }
        return chooseLargeFormat(value, scale, fix).format(value, scale);
    }
}
