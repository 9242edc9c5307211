/*
 * Parses a space-separated list of bar specs into Bar objects; each Bar holds a text label and two
 * optional numbers read from its spec. Construction runs in a fixed order. First the bars are
 * parsed; then formatStrikes fills empty labels by continuing the spacing of earlier labels. Only
 * then does computeRanges parse the labels as strikes, record each bar's gap to the next strike,
 * and store the lowest and highest strike as minPdf and maxPdf. All parsing uses one shared
 * US-locale NumberFormat; a failure is logged or ignored and leaves the value null.
 */
package atws.activity.pdf;

import android.util.Log;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class ChartData {
    private final double minValue;
    private final double maxValue;
    private final Bar[] bars;
    private double minPdf;
    private double maxPdf;
    /**
     * The US locale fixes '.' as the decimal separator and ',' as the grouping separator, so
     * "1,234.5" parses as 1234.5 on any device.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(java.util.Locale.US);

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public Bar[] getBars() {
        return bars;
    }

    public double getMinPdf() {
        return minPdf;
    }

    public double getMaxPdf() {
        return maxPdf;
    }

    public ChartData(String data, int decimals, double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Raw values are integers counted in units of 10^-decimals: with decimals 2, "1234"
        // becomes 12.34. The constructor's minValue is then passed as each Bar's ratio, so every
        // scaled value is the parsed value times minValue.
        double scale = Math.pow(10, decimals);
        String[] bars = data.split(" ");
        int n = bars.length;
        this.bars = new Bar[n];
        for (int i = 0; i < n; ++i) {
            String barSpec = bars[i];
            this.bars[i] = new Bar(barSpec, scale, minValue);
        }
        // Labels must be filled before computeRanges runs, because it parses them as strikes and
        // would get null for the blank ones.
        formatStrikes(data);
        computeRanges();
    }

    private void computeRanges() {
        double minValue = Double.MAX_VALUE;
        // The maxima start at 0, so if every strike is negative maxPdf stays 0. If no label parses
        // as a strike, minPdf stays Double.MAX_VALUE.
        double maxValue = 0;
        double minPrice = Double.MAX_VALUE;
        double maxPrice = 0;
        double minStrike = Double.MAX_VALUE;
        double maxStrike = 0;
        int n = bars.length;
        for (int i = 0; i < n; ++i) {
            Bar bar = bars[i];
            Double marketPdf = bar.getMarketPdf();
            if (marketPdf != null) {
                minPrice = Math.min(minPrice, marketPdf);
                maxPrice = Math.max(maxPrice, marketPdf);
            }
            Double marketPdfScaled = bar.getMarketPdfScaled();
            if (marketPdfScaled != null) {
                minValue = Math.min(minValue, marketPdfScaled);
                maxValue = Math.max(maxValue, marketPdfScaled);
            }
            Double strike = bar.getStrike();
            if (strike != null) {
                minStrike = Math.min(minStrike, strike);
                maxStrike = Math.max(maxStrike, strike);
                // A bar's delta is the distance to the next bar's strike, and it is set on the
                // earlier bar once the later bar is reached. A bar whose next neighbour has no
                // strike keeps a null delta.
                if (i > 0) {
                    Bar pre = bars[i - 1];
                    Double preStrike = pre.getStrike();
                    if (preStrike != null)
                        pre.setDelta(strike - preStrike);
                }
            }
        }
        // The last bar has no successor, so its delta is set to the constructor's minValue field
        // instead of a strike gap.
        if (n > 0)
            bars[n - 1].setDelta(this.minValue);
        minPdf = minStrike;
        maxPdf = maxStrike;
    }

    public double getMaxBarValue() {
        return maxValueOf(bars);
    }

    public static double maxValueOf(Bar[] bars) {
        double maxValue = 0;
        for (Bar bar : bars) {
            Double marketPdfScaled = bar.getMarketPdfScaled();
            if (marketPdfScaled != null)
                maxValue = Math.max(maxValue, marketPdfScaled);
            Double customPdfScaled = bar.getCustomPdfScaled();
            if (customPdfScaled != null)
                maxValue = Math.max(maxValue, customPdfScaled);
        }
        return maxValue;
    }

    public void formatStrikes(String data) {
        int decimals = maxDecimals(bars);
        // Generated labels get as many fraction digits as the most precise existing label. The
        // pattern is "0." plus that many digits, so its length is decimals + 2; with 0 decimals
        // the length is 1, which gives the integer pattern "0".
        decimals = decimals == 0 ? 1 : decimals + 2;
        String fmt = "0.000000000000000000".substring(0, decimals);
        java.text.DecimalFormat fmt2 = new java.text.DecimalFormat(fmt, new DecimalFormatSymbols(Locale.US));
        double step = 0;
        String lastStrike = null;
        int n = bars.length;
        for (int i = 0; i < n; ++i) {
            Bar bar = bars[i];
            String strikeStr = bar.getLabel();

            // Two filled labels in a row update step, the spacing used to extend the sequence. If
            // a label fails to parse, the rest of the iteration is skipped, so lastStrike keeps
            // its older value.
            if (isNotEmpty(lastStrike) && isNotEmpty(strikeStr)) {
                Number lastStrikeNumber;
                try {
                    lastStrikeNumber = NUMBER_FORMAT.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + data +"'");
                    continue;
                }

                Number strikeNumber;
                try {
                    strikeNumber = NUMBER_FORMAT.parse(strikeStr);
                } catch (Exception e) {
                    logError("error parsing strike '" + strikeStr + "'; i='" + i + "'; props='" + data +"'");
                    continue;
                }

                step = strikeNumber.doubleValue() - lastStrikeNumber.doubleValue();
            }
            // A blank label that follows a filled one becomes lastStrike + step and then acts as
            // lastStrike itself, so a run of blanks keeps counting: "10.5", "11.0", "", "" becomes
            // "10.5", "11.0", "11.5", "12.0". Blanks before the first filled label stay blank. If
            // only one filled label came before, step is still 0 and the blanks repeat its value.
            if (isEmpty(strikeStr) && isNotEmpty(lastStrike)) {
                Number lastStrikeNumber;
                try {
                    lastStrikeNumber = NUMBER_FORMAT.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + data +"'");
                    continue;
                }
                strikeStr = fmt2.format(lastStrikeNumber.doubleValue() + step);
                bar.setLabel(strikeStr);
            }
            lastStrike = strikeStr;
        }
    }

    public static int maxDecimals(Bar[] bars) {
        int maxDecimals = 0;
        for (Bar bar : bars) {
            String strike = bar.getLabel();
            if (isNotEmpty(strike)) {
                // Counts the characters after the first '.', so "12.50" counts 2 even though its
                // trailing zero adds no precision.
                int pos = strike.indexOf('.');
                if (pos != -1)
                    maxDecimals = Math.max(maxDecimals, strike.length() - pos - 1);
            }
        }
        return maxDecimals;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static void logError(String msg) {
        Log.e("PdfChartData", msg);
    }

    public static class Bar {
        private String label;
        private final String marketText;
        private final String customText;
        private final Double marketPdf;
        private Double marketPdfScaled;
        private final Double customPdf;
        private Double customPdfScaled;
        private Double strike;
        private Double delta;

        public String getLabel() {
            return label;
        }

        public Double getMarketPdf() {
            return marketPdf;
        }

        public Double getMarketPdfScaled() {
            return marketPdfScaled;
        }

        public Double getCustomPdfScaled() {
            return customPdfScaled;
        }

        public Double getDelta() {
            return delta;
        }

        public void setLabel(String lable) {
            this.label = lable;
        }

        public void setDelta(double delta) {
            this.delta = delta;
        }

        public Bar(String barSpec, double scale, double ratio) {
            // The limit of -1 keeps trailing empty fields, so "95||" yields three fields with both
            // numbers absent. A spec with fewer than two '|' separators throws
            // ArrayIndexOutOfBoundsException.
            String[] strings = barSpec.split("\\|", -1);
            label = strings[0];
            marketText = strings[1];
            customText = strings[2];
            marketPdf = parsePdf(marketText, "marketPdf", scale, barSpec);
            if (marketPdf != null) {
                marketPdfScaled = marketPdf * ratio;
            }
            customPdf = parsePdf(customText, "customPdf", scale, barSpec);
            if (customPdf != null) {
                customPdfScaled = customPdf * ratio;
            }
        }

        public Double getStrike() {
            // The strike is parsed on first use and cached. If the label fails to parse, strike
            // stays null and the parse is retried on every call.
            if (strike == null) {
                try {
                    Number num = NUMBER_FORMAT.parse(label);
                    strike = num.doubleValue();
                } catch (Exception e) {
                }
            }
            return strike;
        }

        private static Double parsePdf(String pdfText, String name, double scale, String barSpec) {
            if (isNotEmpty(pdfText)) {
                try {
                    Number num = NUMBER_FORMAT.parse(pdfText);
                    return new Double(num.doubleValue() / scale);
                } catch (Exception e) {
                    logError("error parsing " + name + " '" + pdfText + "; prop='" + barSpec +"'");
                    return null;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "PdfBar[strike=" + strike +
                    "; marketPdf=" + marketPdfScaled +
                    "; customPdf=" + customPdfScaled + "]";
        }
    }
}
