/*
 * Lays children out left to right in one row, measuring each at its natural width. When the row is
 * too wide, the wrap_content and match_parent children are shrunk; when space is left over, it is
 * shared among match_parent children. A shrunk width is stored as a view tag under
 * shrinked_width_key and read back by onLayout in place of the measured width. Children are
 * aligned on a common baseline, with each child's baseline cached by index so a child that stops
 * reporting one keeps its last value. Subclasses can replace shrinkChildren and use
 * getBaselineCache and setScale.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import atws.shared.ResourceIds;
import atws.shared.ui.component.MeasureCacheInvalidator;

import java.util.HashMap;
import java.util.Map;

/**
 * Linear layout which width of children should fit parent layout's width if it can't fit will shrink to match parents
 */
public class ShrinkedLinearLayout extends ViewGroup implements MeasureCacheInvalidator {
    // Baseline of this layout and last known baselines of children by index
    private int baseline = -1;
    private Map<Integer, Integer> baselineCache = new HashMap<Integer, Integer>();
    /**
     * Child count the cache was built for; -1 forces a clear on the first layout.
     */
    private int baselineCacheChildCount = -1;
    
    /**
     * Factor applied to flexible children by the last shrink; any value other than 1.0 makes
     * expandMatchParentChildren clear the stored shrink tags.
     */
    private double scale = 1.0;
    private Paint paint = null;

    protected Map<Integer, Integer> getBaselineCache() {
        return baselineCache;
    }

    protected void setScale(double scale) {
        this.scale = scale;
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getBaseline() {
        // Computed in onMeasure; -1 until the first measure.
        return baseline;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only margin params are accepted because measure and layout cast every child's params to
        // MarginLayoutParams.
        return (p instanceof ViewGroup.MarginLayoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int count = getChildCount();
        // Size 0 with UNSPECIFIED mode lets a child report its natural width.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // calculate total required width through children widths plus children margin's.
        int marginWidth = paddingLeft + paddingRight, totalWidth = 0, maxHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // force child measurement
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
                // wrap_content and match_parent children are measured unconstrained to learn their
                // natural width; a fixed width is given as an AT_MOST limit together with the
                // parent's height spec.
                if (lp.width == LayoutParams.MATCH_PARENT ||
                        lp.width == LayoutParams.WRAP_CONTENT) {
                    child.measure(unspecified, unspecified);
                } else {
                    child.measure(
                            View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.AT_MOST),
                            heightMeasureSpec);
                }

                totalWidth += child.getMeasuredWidth();
                maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
                // Margins and padding are kept apart from content width so only content is shrunk
                // or expanded.
                marginWidth += (lp.leftMargin + lp.rightMargin);
            }
        }

        // resolveSize returns the wanted width when the spec allows it, else the spec's limit, so
        // calculatedWidth - marginWidth is the content space really available.
        int calculatedWidth = resolveSize(totalWidth + marginWidth, widthMeasureSpec);
        int calculatedHeight = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(calculatedWidth, calculatedHeight);

        // Children can have total width more than available width at this point, so width is
        // distributed proportionally through children or match_parent children are extended.
        distributeWidth(heightMeasureSpec, totalWidth, calculatedWidth - marginWidth);

        // The layout baseline comes from the tallest child that reports a baseline; with none, it
        // is just the vertical offset below.
        int maxChildHeightPosition = 0;
        int maxBaselineChildHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childBaseLine = getChildBaseline(i, child);
                int childHeight = child.getMeasuredHeight();
                if (childBaseLine != -1 && childHeight > maxBaselineChildHeight) {
                    maxBaselineChildHeight = childHeight;
                    maxChildHeightPosition = childBaseLine;
                }
            }
        }
        // Shifted by half the extra height over the tallest child, e.g. child baseline 14, layout
        // height 40 and tallest child 30 give 14 + 5 = 19.
        this.baseline = maxChildHeightPosition + (calculatedHeight - maxHeight) / 2;
    }

    private void distributeWidth(int heightMeasureSpec, int totalWidth, int requiredWidth) {
        // Less space than the natural total means shrinking; equal or more means expanding, which
        // also drops earlier shrink tags.
        if (requiredWidth < totalWidth) {
            computeShrinkScale(heightMeasureSpec, totalWidth, requiredWidth);
        } else {
            expandMatchParentChildren(heightMeasureSpec, totalWidth, requiredWidth);
        }
    }

    private void expandMatchParentChildren(int heightMeasureSpec, int totalWidth, int requiredWidth) {
        // Expand children marked by attribute android:width="match_parent"
        int marchParentChildren = countMatchParentChildren();
        if (marchParentChildren > 0) {
            // Spare space is split evenly with integer division, remainder dropped, e.g. 70 px
            // over 3 match_parent children gives 23 each, while 2 px over 3 gives 0 and nothing is
            // remeasured.
            int addSpace = requiredWidth - totalWidth;
            if (addSpace > 0 ) {
                addSpace /= marchParentChildren;
                if (addSpace > 0) {
                    int count = getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() != View.GONE) {
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                                int w = lp.width;
                                // The width is set only for the EXACTLY measure and then restored
                                // to MATCH_PARENT, so later passes still see the child as
                                // match_parent.
                                lp.width = child.getMeasuredWidth() + addSpace;
                                measureChild(child, View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                                lp.width = w;
                            }
                        }
                    }
                }
            }
        }
        // Reset
        if (scale != 1.0) {
            // Clearing the tags makes onLayout fall back to measured widths once the row fits
            // again; this runs only after a shrink changed scale.
            scale = 1.0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setTag(ResourceIds.shrinked_width_key, null);
            }
        }
    }

    /**
     * Counts visible match_parent children; used by both the expand pass and onLayout.
     */
    private int countMatchParentChildren() {
        int marchParentChildren = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && ((ViewGroup.MarginLayoutParams)child.getLayoutParams()).width == ViewGroup.LayoutParams.MATCH_PARENT) {
                marchParentChildren ++;
            }
        }
        return marchParentChildren;
    }

    private void computeShrinkScale(int heightMeasureSpec, int totalWidth, int requiredWidth) {
        // Shrink process
        // <pre>
        // - sum up fixed widths (neither wrap_content nor match_parent)
        // - scale = (availableWidth - fixedWidth) /(totalWidth - fixedWidth)
        // </pre>
        int totalFixedWidth = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
            if (child.getVisibility() != View.GONE && !isSpecialWidth(lp.width)) {
                // Fixed widths are summed from layout params of visible children only.
                totalFixedWidth += lp.width;
            }
        }
        // Shrink only children with special width
        shrinkChildren(heightMeasureSpec, totalWidth, requiredWidth, totalFixedWidth);
    }

    /**
     * scale is the ratio of space left for flexible children to their natural total, e.g. required
     * 200, fixed 50, total 300 give 150 / 250 = 0.6, so a 100 px wrap_content child becomes 60.
     * Products are truncated to int.
     */
    protected void shrinkChildren(int heightMeasureSpec, int totalWidth, int requiredWidth, int totalFixedWidth) {
        scale = ((double) requiredWidth - totalFixedWidth)/(totalWidth - totalFixedWidth);
        int calculatedWidth = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                LayoutParams lp = child.getLayoutParams();
                if (isSpecialWidth(lp.width)) {
                    int shrinkedWidth = (int) ((double) childWidth * scale);
                    // The child at the last index, when visible and flexible, takes whatever is
                    // left of requiredWidth, so truncation losses do not leave a gap.
                    if (i == (count - 1)) {
                        // small compensation of error in scale calculation.
                        shrinkedWidth = requiredWidth - calculatedWidth;
                    }
                    if (shrinkedWidth != childWidth) {
                        // The tag records the width for onLayout, and the cached baseline for this
                        // index is dropped because it was taken at the old width.
                        child.setTag(ResourceIds.shrinked_width_key, shrinkedWidth);
                        child.measure(
                                View.MeasureSpec.makeMeasureSpec(shrinkedWidth, View.MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        baselineCache.remove(i);
                    }
                    calculatedWidth += shrinkedWidth;
                } else {
                    calculatedWidth += childWidth;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // A change in child count means children were added or removed, so index-keyed baselines may
        // belong to other children.
        if (count != baselineCacheChildCount) {
            baselineCache.clear();
            baselineCacheChildCount = count;
        }
        // Row width uses stored shrink widths where present, plus margins, to find what space is
        // left.
        int totalWidth = 0;
        // Calculate total width
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                totalWidth += getChildWidth(child);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
                totalWidth += lp.leftMargin + lp.rightMargin;
            }
        }
        int maxHeight = b - t;
        int additionalWidth = 0;
        int marchParentChildren = countMatchParentChildren();
        if (marchParentChildren > 0) {
            // Any space left after widths and margins is split evenly among match_parent children
            // and added to each one's width.
            int addSpace = (r - l) - totalWidth;
            if (addSpace > 0) {
                additionalWidth = addSpace / marchParentChildren;
            }
        }
        int cellLeft = getPaddingLeft();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
                boolean match_parent = lp.height == LayoutParams.MATCH_PARENT;
                int childWidth = getChildWidth(child);
                int childHeight = child.getMeasuredHeight();
                if (match_parent) {
                    childHeight = maxHeight;
                }
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidth += additionalWidth;
                }
                int childLeft = cellLeft, childTop;
                int childBaseLine = getChildBaseline(i, child);
                // Children without a baseline are centred, or placed at the top with the full
                // height when their height is match_parent; others are placed so their baseline
                // meets this layout's, e.g. baseline 19 and child baseline 12 give top 7.
                if (childBaseLine == -1) {
                    childTop = match_parent ? 0 : (maxHeight - childHeight) / 2;
                } else {
                    childTop = baseline - childBaseLine;
                }
                childLeft += lp.leftMargin;
                int childRight = childLeft + childWidth;
                int childBottom = childTop + childHeight;
                child.layout(childLeft, childTop, childRight, childBottom);
                // The next child starts after this one's width and both its margins.
                cellLeft += childWidth + lp.leftMargin + lp.rightMargin;
            }
        }
    }

    /**
     * Flexible widths are wrap_content and match_parent; any other value is a fixed pixel width.
     */
    protected static boolean isSpecialWidth(int width) {
        return width == LayoutParams.WRAP_CONTENT ||
                width == LayoutParams.MATCH_PARENT;
    }

    private int getChildWidth(View child) {
        // Returns the width stored by a shrink pass, or the measured width when none is stored.
        Object shrinkedWidth = child.getTag(ResourceIds.shrinked_width_key);
        int result;
        if (shrinkedWidth == null) {
            result = child.getMeasuredWidth();
        } else {
            result = (Integer)shrinkedWidth;
        }
        return result;
    }
    private int getChildBaseline(int i, View child) {

        // A reported baseline is cached by index; on -1 the last cached value for that index is
        // used, or -1 if none.
        int result = child.getBaseline();
        if (result == -1) {
            Integer cachedValue = baselineCache.get(i);
            if (cachedValue != null) {
                result = cachedValue;
            }
        } else {
            baselineCache.put(i, result);
        }
        return result;
    }

    @Override
    public void invalidateMeasureCache() {
        // Clears cached baselines and passes the request up through any parents that implement the
        // same interface.
        baselineCache.clear();
        ViewParent parent = getParent();
        if (parent instanceof MeasureCacheInvalidator) {
            ((MeasureCacheInvalidator)parent).invalidateMeasureCache();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

}
