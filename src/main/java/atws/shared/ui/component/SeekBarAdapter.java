/*
 * Maps an Android SeekBar's integer progress to a float value, minValue plus progress times
 * stepSize. It mirrors that value into a label with optional prefix, suffix, sign and fraction
 * digits. Touches on the label, and optionally on one more view, are forwarded to the bar. The
 * listener hears only user-driven changes. ReversedSeekBarAdapter negates values in both
 * directions.
 */
package atws.shared.ui.component;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.ViewIds;
import app.core.AppLog;
import app.mta.MtaDefaults;

import java.text.NumberFormat;

public class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener {

    public interface ValueChangeListener {
        void onValueChanged();
    }

    protected float minValue = 0;
    protected float maxValue = 10;
    protected float stepSize = 1;
    protected final SeekBar seekBar;
    private final TextView valueText;
    private final ValueChangeListener progressListener;
    private final boolean showPlus;
    private NumberFormat numberFormat;
    private String suffix;
    private String prefix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * updateRange runs before any range is set, so the bar starts on the defaults of 0 to 10 in
     * steps of 1. Pass -1 as extentionTouchHandlerId to skip the extra touch target.
     */
    public SeekBarAdapter(View parent, int seekBarId, int valueTextId, boolean showPlus, ValueChangeListener onProgressChangeListener, int extentionTouchHandlerId) {
        seekBar = (SeekBar) parent.findViewById(seekBarId);
        valueText = (TextView) parent.findViewById(valueTextId);

        seekBar.setOnSeekBarChangeListener(this);
        this.showPlus = showPlus;
        progressListener = onProgressChangeListener;
        updateRange();

        Resources resources = seekBar.getContext().getResources();
        Drawable thumbDrawable = resources.getDrawable(AppResources.DrawableIds.seek_thumb);
        thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        seekBar.setThumbOffset(thumbDrawable.getIntrinsicWidth() / 4);
        seekBar.setSecondaryProgress(0);

        View.OnTouchListener touchHandler = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A copy of the event is dispatched without translating its coordinates, so
                // positions are taken relative to the view that was touched.
                MotionEvent seekEvent = MotionEvent.obtain(event);
                return seekBar.dispatchTouchEvent(seekEvent);
            }
        };

        valueText.setOnTouchListener(touchHandler);
        if (extentionTouchHandlerId != -1) {
            parent.findViewById(extentionTouchHandlerId).setOnTouchListener(touchHandler);
        }
    }

    public SeekBarAdapter(View parent, ValueChangeListener progressListener) {
        this(parent, false, progressListener);
    }

    public SeekBarAdapter(View parent, boolean showPlus, ValueChangeListener progressListener) {
        this(parent, ViewIds.seek_bar, ViewIds.seek_bar_value, showPlus, progressListener, ViewIds.space);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        updateText();
        // The label refreshes on every change, including those from setValue and setRange, but the
        // listener fires only for user changes.
        if (byUser && progressListener != null) {
            progressListener.onValueChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Replaces updateText's whole-number rounding. For example, with 2 digits, 2.456 shows as
     * "2.46" in the default locale's format.
     */
    public void setFractionDigits(int num) {
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(num);
        numberFormat.setMinimumFractionDigits(0);
    }

    /**
     * Widens the stored range only if the current value lies outside it. In that case setRange
     * resets the progress to 0, moving the value to the new minimum.
     */
    public void updateRange() {
        float rng = getCurrentValue();
        boolean changed = false;
        if (rng < minValue) {
            changed = true;
            minValue = rng;
        }

        if (rng > maxValue) {
            changed = true;
            maxValue = rng;
        }

        if (changed) {
            setRange(minValue, maxValue, stepSize);
        }

        updateText();
    }

    /**
     * The number is formatted from its absolute value, with the sign in front of the prefix. For
     * example, -2.5 with 1 digit, prefix "$" and suffix "%" gives "-$2.5%". With no format set,
     * 2.5 rounds to "3". Because getValue is overridable, the reversed adapter's label shows the
     * negated sign.
     */
    protected void updateText() {
        float value = getValue();
        float absValue = Math.abs(value);
        String text;
        if (numberFormat == null) {
            text = Integer.toString(Math.round(absValue));
        } else {
            text = numberFormat.format(absValue);
        }
        if (AppLog.isNotEmpty(prefix)) {
            text = prefix + text;
        }
        if (AppLog.isNotEmpty(suffix)) {
            text = text + suffix;
        }

        if (value < 0) {
            text = "-" + text;
        } else if (value > 0 && showPlus) {
            text = "+" + text;
        }
        valueText.setText(text);
    }

    public float getValue() {
        return getCurrentValue();
    }

    protected float getCurrentValue() {
        int snapShot = seekBar.getProgress();
        return minValue + (snapShot * stepSize);
    }

    public void setValue(float val) {
        if (val < minValue || val > maxValue) {
            AppLog.logAlert("SeekBarAdapter progress=" + val + ", is out of min-max range " +
                    "[" + minValue + "-" + maxValue + "]");
        }
        // The division truncates toward zero, so values between steps snap down. For example, min
        // 0.5, step 0.5 and val 1.9 give progress 2, which is 1.5. An out-of-range value is only
        // logged before being applied.
        int progress = (int) ((val - minValue) / stepSize);
        seekBar.setProgress(progress);
    }

    public void setRange(float minV, float maxV, float stepSize) {
        if (minV > maxV && minV + stepSize > maxV && minV > maxV - stepSize) {
            AppLog.logAlert("SeekBarAdapter setMinMaxStep inconsistent: " +
                    "min=" + minV + ", max=" + maxV + ", step=" + stepSize);
        }

        this.minValue = minV;
        this.maxValue = maxV;
        this.stepSize = stepSize;

        // Progress is reset to 0 before the new max is applied, so any range change moves the
        // value to minV. The max is truncated: 0 to 9 in steps of 2 gives 4, so the top value is
        // 8.
        int progress = 0;
        seekBar.setProgress(progress);
        int maxProgress = (int) ((maxV - minV) / stepSize);
        seekBar.setMax(maxProgress);
    }

    public void setRangeFrom(MtaDefaults.Limits limits) {
        setRange(limits.getMin(), limits.getMax(), limits.getStep());
    }

    /**
     * setValue(-3) moves the underlying bar to 3, and getValue returns -3 again.
     */
    public static class ReversedSeekBarAdapter extends SeekBarAdapter {
        public ReversedSeekBarAdapter(View parent, int seekBarId, int valueTextId, boolean showPlus, ValueChangeListener onProgressChangeListener, int extensionTouchRecieverId) {
            super(parent, seekBarId, valueTextId, showPlus, onProgressChangeListener, extensionTouchRecieverId);
        }

        @Override
        public float getValue() {
            return -super.getValue();
        }

        @Override
        public void setValue(float val) {
            super.setValue(-val);
        }
    }
}
