/*
 * Serves the labels and current value of one price wheel from a TickScale. The constructor
 * rebuilds the scale's ticks, caches their count and the scale's maxTextLength, and selects the
 * tick for the scale's pivot. setValue maps a price to an index through the scale and caps it at
 * the last item.
 */
package atws.shared.ui.component;

import app.core.AppLog;
import app.core.NumberFormats;

import java.text.DecimalFormat;

public class PriceWheelAdapter extends WheelAdapter {
    private static DecimalFormat formatter = NumberFormats.newDefaultFormat();

    private final TickScale priceRange;
    private final int itemCount;
    private final int maxIndex;

    public double getCurrentValue() {
        return priceRange.stepAt(getCurrentIndex());
    }

    public double getMinValue() {
        return priceRange.getStart();
    }

    public PriceWheelAdapter(TickScale tickScale) {
        priceRange = tickScale;
        priceRange.rebuildTicks();
        itemCount = priceRange.countTicks();
        maxIndex = priceRange.maxTextLength();
        setValue(priceRange.getPivot());
    }

    public void setValue(double value) {
        // Only the upper end is capped here; for example, with 10 items an index of 12 becomes 9.
        setCurrentIndex(Math.min(itemCount - 1, indexOf(value)));
    }

    protected int indexOf(double value) {
        return priceRange.indexOfValue(value);
    }

    @Override
    public String getLabel(int index) {
        String result = null;
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < getItemCount()) {
            result = formatValue(valueAt(index));
        }
        return result;
    }

    protected String formatValue(double value) {
        String result;
        // A value matching -1 shows as "-0"; any other value at or below zero is shown one higher,
        // so -2 shows as "-1" and 0 as "1". Whole numbers print without a fraction; others go
        // through the shared default format.
        if (AppLog.isSameDouble(Double.valueOf(value), Double.valueOf(-1.0))) {
            result = "-0";
        } else {
            if (!(value > 0)) {
                value+= 1;
            }
            boolean wholeNumber = Math.floor(value) == Math.ceil(value);
            result = wholeNumber ? Integer.toString((int) value) : formatter.format(value);
        }
        return result;
    }

    public double getCurrentPrice() {
        return valueAt(getCurrentIndex());
    }

    protected double valueAt(int index) {
        return priceRange.tickValue(index);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getMaxIndex() {
        return maxIndex;
    }
}
