/*
 * Holds one price and renders it as text, either as a decimal with a set number of places or, when
 * a denominator is given, as a whole number plus fractional ticks, optionally in the apostrophe
 * tick style chosen by fractionStyle. toString builds the text from integerPartScaled, integerPart
 * and fractionPart and caches it until setPrecision or setFractionStyle changes the format.
 * Double.MAX_VALUE acts as the no-price marker: it formats as empty text and makes the static
 * helpers return it unchanged. The static helpers move a price by one unit or a tick size in a
 * direction set by the side character, and apply markups or discounts as a flat amount or a
 * percentage.
 */
package app.control;

import app.core.AppLog;
import app.core.NumberFormats;
import app.core.StringUtils;

public class FormattedPrice {

    private final double value;

    /**
     * Defaults to two places; integerPartScaled also uses it to round in fraction formats.
     */
    private int precision = 2;
    /**
     * Zero selects plain n/d fractions; a non-zero value selects the apostrophe tick style and is
     * the divisor used by scaleToInt.
     */
    private int fractionStyle;
    /**
     * Zero means decimal formatting; otherwise the number of ticks per whole unit.
     */
    private int denominator;
    /**
     * Cleared by each setter so the next toString rebuilds the text.
     */
    private String cachedText;

    FormattedPrice(double price) {
        this.value = price;
    }

    FormattedPrice(double value, int denominator) {
        this.value = value;
        this.denominator = denominator;
    }

    public double getValue() {
        return value;
    }

    public Double getBoxedValue() {
        return new Double(value);
    }

    public int getDecimals() {
        return precision;
    }

    public void setPrecision(int precision) {
        cachedText = null;
        this.precision = precision;
    }

    public void setFractionStyle(int fractionStyle) {
        cachedText = null;
        this.fractionStyle = fractionStyle;
    }

    @Override
    public String toString() {

        String text = cachedText;
        if (AppLog.isEmpty(text)) {
            // The no-price marker renders as empty text.
            if (value == Double.MAX_VALUE) {
                cachedText = text = "";
            } else {
                if (denominator == 0) {
                    // With zero precision the raw Double.toString form is used, so 5.0 stays
                    // "5.0".
                    text = (precision == 0) ? Double.toString(value) : formatWithPrecision();
                } else {
                    text = formatFraction();
                }
                cachedText = text;
            }
        }
        return text;
    }

    private String formatWithPrecision() {
        return new StringBuffer()
                .append(integerPart())
                .append('.')
                .append(fractionPart())
                .toString();
    }

    public String integerPart() {
        // A value between -1 and 0 scales to an integer part of 0, which carries no sign, so the
        // minus is restored here: -0.25 gives "-0".
        String value = Integer.toString(integerPartScaled());
        return (this.value < 0 && !value.startsWith("-")) ? "-" + value : value;
    }

    private String formatFraction() {
        String remainder = fractionPart();
        int whole = integerPartScaled();
        // With no whole part the sign must come from value itself: with denominator 4, -0.25
        // becomes "-" plus "1/4", while a zero value yields "0".
        if (whole == 0) {
            if (fractionStyle != 0) return (value < 0 ? "-0" : "0") + remainder;
            return (value < 0) ? "-" + remainder : (value > 0) ? remainder : "0";
        }
        // With denominator 4, 5.25 has whole 5 and remainder "1/4", joined by a space into "5
        // 1/4"; when no ticks are left only "5" is returned.
        return AppLog.isEmpty(remainder) ? Integer.toString(whole) :
                new StringBuffer(Integer.toString(whole)).append(fractionSeparator()).append(remainder).toString();
    }

    public String fractionSeparator() {
        return fractionStyle == 0 ?
                (denominator == 0 ? "." : " ") : "";
    }

    public String fractionPart() {
        if (value == Double.MAX_VALUE) return "0";
        // The fraction is taken unsigned; integerPart and formatFraction supply the sign.
        double decimal = Math.abs(value - (int) value);
        if (denominator == 0) {
            long calculatedFractionalPartX = 1;
            for (int i = precision; i > 0; i--) {
                calculatedFractionalPartX *= 10;
            }
            // The modulo drops a rounding carry that integerPartScaled has already counted: 1.999
            // at precision 2 scales to 99.9, rounds to 100 and gives 0 here, while the integer
            // part becomes 2.
            return NumberFormats.formatPair((int) (Math.abs((int) NumberFormats.roundHalfUp(decimal * calculatedFractionalPartX)) % calculatedFractionalPartX), precision);
        } else {
            // Ticks are the fraction times the denominator, truncated: 0.25 with denominator 4
            // gives 1.
            double x = decimal * denominator;
            int whole = (int) (value <= -1 ?
                    Math.abs(x) : x);
            if (fractionStyle == 0) {
                return whole == 0 ? "" : StringUtils.concat(String.valueOf(whole), "/", Integer.toString(denominator));
            } else {
                // The whole ticks are padded to as many digits as the denominator has, then the
                // leftover part of a tick is appended by fractionPartOf.
                int power = Integer.toString(denominator).length();
                return StringUtils.concat("'", NumberFormats.formatPair(whole, power), fractionPartOf(x - whole));
            }
        }
    }

    /**
     * Numeric counterpart of fractionPart: the rounded decimal digits as an int, or the count of
     * whole ticks when a denominator is set; 0 for the no-price marker.
     */
    public int fractionDigits() {
        if (value == Double.MAX_VALUE) return 0;
        double decimal = Math.abs(value - (int) value);
        if (denominator == 0) {
            long calculatedFractionalPartX = 1;
            for (int i = precision; i > 0; i--) {
                calculatedFractionalPartX *= 10;
            }
            return (int) ((int) NumberFormats.roundHalfUp(decimal * calculatedFractionalPartX) % calculatedFractionalPartX);
        } else {
            return (int) (decimal * denominator);
        }
    }

    private String fractionPartOf(double fraction) {
        return scaledFraction(fraction, fractionStyle);
    }

    protected static String scaledFraction(double fractionPart, int fractionStyle) {
        long scaledFraction = scaleToInt(fractionPart, fractionStyle);
        return Long.toString(scaledFraction);
    }

    /**
     * Rounds the fraction to the nearest 1/fractionStyle and expresses it in tenths, truncated:
     * 0.5 with style 2 gives 5, 0.75 with style 4 gives 7. fractionPart reaches it only with a
     * non-zero style.
     */
    protected static int scaleToInt(double fractionPart, int fractionStyle) {
        double numerator = fractionStyle;
        return (int) (NumberFormats.roundHalfUp(fractionPart * numerator) / numerator * 10);
    }

    /**
     * Scales by 10^precision before rounding so a fraction that rounds up carries into the whole
     * part, then divides back with truncation toward zero: 1.999 at precision 2 gives 200 / 100 =
     * 2, and -0.25 gives 0.
     */
    public int integerPartScaled() {
        long calculatedIntegerPartX = 1;
        for (int i = precision; i > 0; i--) {
            calculatedIntegerPartX *= 10;
        }
        double integerPrice = 0;
        if (value != Double.MAX_VALUE) {
            integerPrice = value * calculatedIntegerPartX;
        }

        return (int) ((int) NumberFormats.roundHalfUp(integerPrice) / calculatedIntegerPartX);
    }

    /**
     * A null or no-price input returns the marker; otherwise side 'B' adds one and any other side
     * subtracts one, never going below zero.
     */
    public static double stepUp(char side, Double currentValue) {
        if (currentValue == null || currentValue == Double.MAX_VALUE) return Double.MAX_VALUE;

        double price = (currentValue != null) ? currentValue.doubleValue() : 0.0d;
        if (price == Double.MAX_VALUE) {
            price = 0.0D;
        } else {
            price = Math.max(0.0, price + (side == 'B' ? 1 : -1));
        }
        return price;
    }

    /**
     * Unlike stepUp, null counts as 0 and side 'B' subtracts: stepDown('S', null) gives 1.0 and
     * stepDown('B', null) is clamped to 0.
     */
    public static double stepDown(char side, Double currentValue) {
        if (currentValue != null && currentValue == Double.MAX_VALUE) return Double.MAX_VALUE;
        double price = (currentValue != null) ? currentValue.doubleValue() : 0.0d;
        if (price == Double.MAX_VALUE) {
            price = 0.0D;
        } else {
            price = Math.max(0.0, price + (side == 'B' ? -1 : 1));
        }
        return price;
    }

    /**
     * Each value is read as a percentage of tickSizeFixed unless its tick type is "amt": bidVal 2
     * with tickSizeFixed 50 becomes 1.0. Returns true when the converted bidVal exceeds the
     * converted askVal, and false when any input is the marker.
     */
    public static boolean isBetterPrice(double tickSizeFixed, double askVal, double bidVal, String askTickType, String bidTickType) {
        if (askVal == Double.MAX_VALUE || bidVal == Double.MAX_VALUE || tickSizeFixed == Double.MAX_VALUE) {
            return false;
        }
        double ask = !AppLog.equalsIgnoreCase(bidTickType, "amt") ? bidVal * tickSizeFixed / 100 : bidVal;
        double bid = !AppLog.equalsIgnoreCase(askTickType, "amt") ? askVal * tickSizeFixed / 100 : askVal;
        return ask > bid;
    }

    /**
     * The side and flags pick the direction; when neither applies the marker is returned. A
     * percentage markup is removed by division: tsf 10 turns 110 into 110 / 1.1 = 100 going up and
     * 90 into 90 / 0.9 = 100 going down; with "amt" tsf is subtracted or added instead.
     */
    public static final double applyMarkup(double tsf, double oldBidVal, String oldBidSide, boolean bidRRonly, boolean askRRonly, char side) {
        if (AppLog.isUnsetDouble(tsf)) {
            return Double.MAX_VALUE;
        }
        double tsfPerc = tsf / 100;
        boolean up = isUpSide(bidRRonly, askRRonly, side);
        double result = Double.MAX_VALUE;
        if (up) {
            result = AppLog.equalsIgnoreCase(oldBidSide, "amt") ? oldBidVal - tsf : oldBidVal / (1 + tsfPerc);
        } else if (isDownSide(bidRRonly, askRRonly, side)) {
            result = AppLog.equalsIgnoreCase(oldBidSide, "amt") ? oldBidVal + tsf : oldBidVal / (1 - tsfPerc);
        }
        return result;
    }

    /**
     * Here tsf is the base and oldAskVal the adjustment: with tsf 100 and oldAskVal 10, up gives
     * 110 and down gives 90 in both the "amt" and percentage forms.
     */
    public static double applyDiscount(double tsf, double oldAskVal, String oldAskSide, boolean bidRRonly, boolean askRRonly, char side) {
        if (AppLog.isUnsetDouble(tsf) || AppLog.isUnsetDouble(oldAskVal)) {
            return Double.MAX_VALUE;
        }
        double tsfPerc = oldAskVal / 100;
        boolean up = isUpSide(bidRRonly, askRRonly, side);
        double result = Double.MAX_VALUE;
        if (up) {
            result = AppLog.equalsIgnoreCase(oldAskSide, "amt") ? tsf + oldAskVal : tsf * (1 + tsfPerc);
        } else if (isDownSide(bidRRonly, askRRonly, side)) {
            result = AppLog.equalsIgnoreCase(oldAskSide, "amt") ? tsf - oldAskVal : tsf * (1 - tsfPerc);
        }
        return result;
    }

    /**
     * Side 'B' adds the tick size, other sides subtract it, and a negative result is clamped to 0:
     * addStep('S', 0.5, 1) gives 0.
     */
    public static double addStep(char side, double price, double ticketSize) {
        if (ticketSize == Double.MAX_VALUE || price == Double.MAX_VALUE) {
            return Double.MAX_VALUE;
        }
        double result = (side == 'B') ?
                price + ticketSize :
                price - ticketSize;
        return (result < 0) ? 0.0D : result;
    }

    /**
     * Up applies when side 'B' has the bid flag or side 'S' has the ask flag; applyMarkup and
     * applyDiscount test this first, so 'B' with both flags set goes up.
     */
    private static boolean isUpSide(boolean oldBidRRonly, boolean oldAskRRonly, char side) {
        return (side == 'B') &&
                oldBidRRonly || ('S' == side) && oldAskRRonly;
    }

    /**
     * Mirror of addStep without the clamp at zero, so results may be negative.
     */
    public static double subtractStep(char side, double price, double ticketSize) {
        if (ticketSize == Double.MAX_VALUE || price == Double.MAX_VALUE) {
            return Double.MAX_VALUE;
        }
        if (side == 'B') {
            return price - ticketSize;
        } else {
            return price + ticketSize;
        }
    }

    private static boolean isDownSide(boolean oldBidRRonly, boolean oldAskRRonly, char side) {
        return ('S' == side) && oldBidRRonly || (side == 'B') && oldAskRRonly;
    }

}
