/*
 * Positions up to six known header children in one row. Left-side views are placed from the left
 * padding rightward, right-side views from the right padding leftward, and the label is remeasured
 * to the gap left between them. onMeasure sizes the layout from its largest visible child, then
 * ellipsizeLabel narrows the widest visible text child when all visible header children together
 * overflow the inner width. Children that are GONE, or text views with empty text, are treated as
 * absent throughout.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.localization.AppResources.ViewIds;

/**
 * Lays out header children: left-aligned views, the label in the remaining space and right-aligned views.
 */
public class HeaderLayout extends ViewGroup {
    /**
     * Accepted child ids, checked by checkAllowedId and scanned by ellipsizeLabel.
     */
    private static final int headerIds[] = new int[]{
            ViewIds.header_label,                   //  0
            ViewIds.header_right,                   //  1
            ViewIds.header_left,                    //  2
            ViewIds.header_to_left_of_label,        //  3
            ViewIds.header_to_right_of_label,       //  4
            ViewIds.bulletin_indicator,             //  5
    };
    private static final int windowLayoutId = ViewIds.window_header_layout;
    /**
     * Read from the header_layout_align_center attribute; it affects only the to-right-of-label
     * view, which otherwise sits at the top padding.
     */
    private boolean alignCenter = false;

    public HeaderLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setId(windowLayoutId);
        // Attributes are matched by name alone; if the name appears more than once the last value
        // wins.
        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            if (nullToEmpty(attributeSet.getAttributeName(i)).equals("header_layout_align_center")) {
                alignCenter = attributeSet.getAttributeBooleanValue(i, false);
            }
        }
    }

    /**
     * Children added without params fill the width and wrap their height.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the child with the given id if it is not gone and, for text views, has text; otherwise null.
     */
    private View findVisibleChild(int id) {
        View view = findViewById(id);
        if (view == null || view.getVisibility() == GONE) {
            return null;
        }
        // An empty TextView counts as absent so it takes no header space; INVISIBLE views still
        // count.
        if ((view instanceof TextView) && ((TextView) view).getText().length() == 0) {
            return null;
        }
        return view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layoutPosition tracks the right end of left-side content and leftSpacePosition the left
        // end of right-side content; the label gets what lies between.
        int layoutPosition = getPaddingLeft();                  // Left edge
        int leftSpacePosition = getMeasuredWidth() - getPaddingRight();       // Right edge

        View leftView = findVisibleChild(ViewIds.header_left);
        if (leftView != null) {
            layoutView(leftView, getPaddingLeft(), computeTop(leftView, true));
            layoutPosition += leftView.getMeasuredWidth();
        }

        View toLeftOfLabelView = findVisibleChild(ViewIds.header_to_left_of_label);
        if (toLeftOfLabelView != null) {
            layoutView(toLeftOfLabelView, layoutPosition, computeTop(toLeftOfLabelView, true));
            layoutPosition += toLeftOfLabelView.getMeasuredWidth();
        }

        View rightView = findVisibleChild(ViewIds.header_right);
        if (rightView != null) {
            // The right view sits flush against the right padding; the bulletin and
            // to-right-of-label views then stack to its left.
            leftSpacePosition -= rightView.getMeasuredWidth();
            layoutView(rightView, leftSpacePosition, computeTop(rightView, true));
        }

        View bulletinView = findVisibleChild(ViewIds.bulletin_indicator);
        if (bulletinView != null && bulletinView.getVisibility() == VISIBLE) {
            leftSpacePosition -= bulletinView.getMeasuredWidth();
            ViewGroup.LayoutParams lp = bulletinView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                leftSpacePosition -= ((ViewGroup.MarginLayoutParams)lp).rightMargin;
            }
            // Clamped so the bulletin never starts left of the left-side content, e.g. left
            // content ending at 80 and a computed edge of 60 places it at 80.
            leftSpacePosition = Math.max(layoutPosition, leftSpacePosition);
            layoutView(bulletinView, leftSpacePosition, computeTop(bulletinView, true));
        }

        View toRightOfLabelView = findVisibleChild(ViewIds.header_to_right_of_label);
        if (toRightOfLabelView != null) {
            leftSpacePosition -= toRightOfLabelView.getMeasuredWidth();
            View bulletinIndicator = findVisibleChild(ViewIds.bulletin_indicator);
            if (bulletinIndicator != null && bulletinIndicator.getVisibility() == VISIBLE) {
                // With the bulletin shown, half its left padding is added as a gap before this
                // view.
                leftSpacePosition -= bulletinIndicator.getPaddingLeft() / 2;
            }
            leftSpacePosition = Math.max(layoutPosition, leftSpacePosition);
            // Unlike the other children, this view is centred vertically only when alignCenter is
            // set.
            layoutView(toRightOfLabelView, leftSpacePosition, computeTop(toRightOfLabelView, alignCenter));
        }

        View labelView = findVisibleChild(ViewIds.header_label);
        if (labelView != null) {
            // Width of space between left aligned items and right aligned items
            int expandedSpaceWidth = leftSpacePosition - layoutPosition;
            // The label is remeasured to at most the free gap so long text fits between both
            // sides, e.g. edges 80 and 300 allow 220 px; with no positive gap it keeps its
            // onMeasure size.
            if (expandedSpaceWidth > 0) {
                int widthSpec = MeasureSpec.makeMeasureSpec(expandedSpaceWidth, MeasureSpec.AT_MOST);
                labelView.measure(widthSpec, MeasureSpec.UNSPECIFIED);
            }
            layoutView(labelView, labelOffset(layoutPosition), computeTop(labelView, true));
        }
    }

    /**
     * The label starts right after the left-side content.
     */
    private int labelOffset(int layoutPosition) {
        return layoutPosition;
    }

    /**
     * Returns the top padding when align is false; otherwise centres the view in the height inside
     * the padding, e.g. height 50, paddings 5 and 5, child 20 gives 5 + 15 = 20. A child taller
     * than that space gets a top above the padding.
     */
    private int computeTop(final View view, boolean align) {
        if (!align) {
            return getPaddingTop();
        }
        int emptySpace = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight();
        float f = emptySpace / 2f;
        return getPaddingTop() + Math.round(f);
    }

    /**
     * Places the view at its measured size with its top-left corner at the given point.
     */
    private static void layoutView(final View view, final int leftPosition, final int topPosition) {
        int right = leftPosition + view.getMeasuredWidth();
        int bottom = topPosition + view.getMeasuredHeight();
        view.layout(leftPosition, topPosition, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wanted width is the widest single child plus horizontal padding, not the sum of
        // children; height is the tallest child plus vertical padding.
        int width = 0;
        int height = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                height = Math.max(child.getMeasuredHeight(), height);
                width = Math.max(width, child.getMeasuredWidth());
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        // Must follow setMeasuredDimension because ellipsizeLabel reads getMeasuredWidth to find
        // the inner width.
        ellipsizeLabel(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Sums widths of all visible header children and picks the widest TextView among them as the
     * one to narrow.
     */
    private void ellipsizeLabel(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int maxWidth = 0;
        TextView maxView = null;
        for (int i = 0; i < headerIds.length; i++) {
            View v = findVisibleChild(headerIds[i]);
            if (v != null) {
                int w = v.getMeasuredWidth();
                width += w;
                if (v instanceof TextView && w > maxWidth) {
                    maxWidth = w;
                    maxView = (TextView)v;
                }
            }
        }

        // width becomes the overflow past the inner width, e.g. inner width 300 and children 120 +
        // 90 + 140 give 50, so the widest 140 px text view is set to 90 and ends in an ellipsis.
        width -= (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        if (width > 0 && maxView != null) {
            // It will set max width less by exceeded "px" value.
            width = maxView.getMeasuredWidth() - width;
            // If the narrowed width would be under 10 px, the view keeps its current size.
            if (width < 10) {
                return;
            }
            maxView.getLayoutParams().width = width;
            measureChild(maxView, widthMeasureSpec, heightMeasureSpec);
            maxView.setEllipsize(TextUtils.TruncateAt.END);
        } else if (maxView != null) {
            if (maxView.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                maxView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                measureChild(maxView, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void addView(View child) {
        // Every addView overload checks the id first, so a disallowed child throws before it joins
        // the hierarchy.
        checkAllowedId(child.getId());
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        checkAllowedId(child.getId());
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        checkAllowedId(child.getId());
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        checkAllowedId(child.getId());
        super.addView(child, index, params);
    }

    /**
     * Outside edit mode an id not in headerIds throws IllegalStateException; in the layout editor
     * any id is accepted.
     */
    private void checkAllowedId(int id) {
        boolean allowed = false;
        for (int i = 0; i < headerIds.length; i++) {
            if (id == headerIds[i]) {
                allowed = true;
                break;
            }
        }
        if (!isInEditMode()) {
            if (!allowed) {
                throw new IllegalStateException(
                        "Only following ids are allowed in header layout: "
                        + ViewIds.header_label
                        + "," + ViewIds.header_right
                        + "," + ViewIds.header_to_left_of_label
                        + "," + ViewIds.header_to_right_of_label
                );
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get margin params, which onLayout reads for the bulletin's
        // right margin.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

}
