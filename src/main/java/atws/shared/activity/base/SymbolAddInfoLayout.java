/*
 * Replaces proportional shrinking: the whole overflow is taken from the last flexible child first,
 * and only what it cannot give up without falling below minChildWidth moves on to earlier flexible
 * children. Fixed-width children are never narrowed. The minimum comes from the
 * min_child_width_dip attribute, 10 by default, converted to pixels with the UI scale factor.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.ResourceIds;
import atws.shared.util.UiUtils;

/**
 * Shrinks children from last to first, keeping each at least the minimum child width.
 */
public class SymbolAddInfoLayout extends ShrinkedLinearLayout {
    /**
     * Pixel width after readAttributes; the default 10 is scaled as a dip value too.
     */
    private int minChildWidth = 10;

    public SymbolAddInfoLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        float minWidth = minChildWidth;
        for (int i = 0, count = attributeSet.getAttributeCount(); i < count; i++) {
            if (nullToEmpty(attributeSet.getAttributeName(i)).equals("min_child_width_dip")) {
                minWidth = attributeSet.getAttributeFloatValue(i, minWidth);
            }
        }
        // e.g. 10 dip at scale 1.5 gives 15 px.
        minChildWidth = (int)(minWidth*UiUtils.getScaleFactor() + 0.5f); // Round
    }

    @Override
    protected void shrinkChildren(int heightMeasureSpec, int totalWidth, int requiredWidth, int totalFixedWidth) {
        int exceedSpace = totalWidth - requiredWidth;
        // Process from last to first children
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = child.getLayoutParams();
                if (isSpecialWidth(lp.width)) {
                    int childWidth = child.getMeasuredWidth();
                    // Once the overflow is used up, remaining children lose any earlier shrink tag
                    // and keep their measured width.
                    if (exceedSpace == 0) {
                        child.setTag(ResourceIds.shrinked_width_key, null);
                    } else {
                        // e.g. overflow 50, last child 40 and minimum 10: it becomes 10, giving up
                        // 30, and the remaining 20 is taken from the next flexible child to the
                        // left.
                        int shrinkedWidth = childWidth - exceedSpace;
                        shrinkedWidth = Math.max(shrinkedWidth, minChildWidth);
                        child.setTag(ResourceIds.shrinked_width_key, shrinkedWidth);
                        child.measure(
                                View.MeasureSpec.makeMeasureSpec(shrinkedWidth, View.MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        getBaselineCache().remove(i);
                        exceedSpace = exceedSpace - (childWidth - shrinkedWidth);
                        // Setting scale to 0 marks the layout as shrunk, so a later expand pass
                        // clears the tags.
                        setScale(0);
                    }
                }
            }
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

}
