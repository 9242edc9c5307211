/*
 * Float range seek bar whose XML constructor uses the range -100 to 100 with step 2 and preselects
 * -50 to 60; the other constructor lets callers set the range.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

public class RangeSeekBarFloat extends RangeSeekBase<Float> {

    public RangeSeekBarFloat(Context context, AttributeSet attrs) {
        this(-100f, 100f, 2f, context, attrs);
        setSelectedMinValue(-50f);
        setSelectedMaxValue(60f);
    }

    public RangeSeekBarFloat(Float min, Float max, Float step, Context context, AttributeSet attrs) {
        super(min, max, step, context, attrs);
    }
}
