/*
 * Presents two seek bars under one root view as a pair of negative and positive values. The left
 * bar uses a reversed adapter so it reads negative, and the right bar reads positive. Both bars
 * report to the same change listener. Values, ranges and steps are divided by scale on the way in
 * and multiplied back on the way out.
 */
package atws.shared.ui.component;

import android.view.View;

import atws.shared.localization.AppResources.ViewIds;
import app.mta.MtaDefaults;

public class PairedSeekBars {
    private final SeekBarAdapter rightSeek;
    private final SeekBarAdapter leftSeek;
    private final int scale;

    public PairedSeekBars(View parent, int rootRootId, SeekBarAdapter.ValueChangeListener progressListener) {
        this(parent, rootRootId, 1, progressListener);
    }

    public PairedSeekBars(View parent, int rootRootId, int scale, SeekBarAdapter.ValueChangeListener onProgressChangeListener) {
        View rootRoot = parent.findViewById(rootRootId);
        leftSeek = new SeekBarAdapter.ReversedSeekBarAdapter(
                rootRoot, ViewIds.left, ViewIds.left_value, true, onProgressChangeListener, ViewIds.left_space);
        rightSeek = new SeekBarAdapter(
                rootRoot, ViewIds.right, ViewIds.right_value, true, onProgressChangeListener, ViewIds.right_space);
        this.scale = scale;
    }

    public void refresh() {
        leftSeek.updateRange();
        rightSeek.updateRange();
    }

    /**
     * Sets only the maximum fraction digits shown in both value labels; the bars' progress is left
     * as it is.
     */
    public void setProgress(int fractionDigits) {
        leftSeek.setFractionDigits(fractionDigits);
        rightSeek.setFractionDigits(fractionDigits);
    }

    /**
     * The left bar's upper bound is the negated minimum, so both bars count outward from one
     * increment. Example: scale 100 and setRange(-500, 500, 50) give an increment of 0.5, with
     * both bars spanning 0.5 to 5. The left bar then reads -0.5 to -5, which getLeftValue returns
     * as -50 to -500.
     */
    public void setRange(float minValue, float maxValue, float increment) {
        increment /= scale;
        leftSeek.setRange(increment, -(minValue / scale), increment);
        rightSeek.setRange(increment, maxValue / scale, increment);
    }

    public void setRangeFrom(MtaDefaults.Limits minMax) {
        setRange(minMax.getMin(), minMax.getMax(), minMax.getStep());
    }

    public void setSuffix(String s) {
        leftSeek.setSuffix(s);
        rightSeek.setSuffix(s);
    }

    public void setPrefix(String s) {
        leftSeek.setPrefix(s);
        rightSeek.setPrefix(s);
    }

    public void setValues(float leftValue, float rightValue) {
        setLeftValue(leftValue);
        setRightValue(rightValue);
    }

    public void setRightValue(float value) {
        rightSeek.setValue(value / scale);
    }

    public void setLeftValue(float value) {
        leftSeek.setValue(value / scale);
    }

    public float getRightValue() {
        return rightSeek.getValue() * scale;
    }

    public float getLeftValue() {
        return leftSeek.getValue() * scale;
    }
}
