/*
 * Linear layout that records the measure specs it was last given, so children such as
 * FixedColumnTextView can size themselves from its width spec.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MeasurableLinearLayout extends LinearLayout implements Measurable {
    
    /**
     * Integer.MAX_VALUE until the first measure pass.
     */
    private int widthMeasureSpec = Integer.MAX_VALUE;
    private int heightMeasureSpec = Integer.MAX_VALUE;
    
    public MeasurableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored before super.onMeasure, so children that read the spec while being measured see
        // this pass's value.
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

 }
