/*
 * Custom ViewGroup that arranges a preference row. The top row places optional before_title, title
 * and after_title views left to right, with an optional widget_frame pinned to the right edge and
 * an optional summary below the top row. onMeasure first measures every visible child with the
 * parent's specs, then uses computeContentSize to total the widths; if the parent allows less, it
 * remeasures the title or summary to an exact narrower width. onLayout places the children at
 * those measured sizes and skips any that are GONE or empty TextViews. Without a summary, the
 * top-row views are centred vertically; the widget frame is always centred.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.localization.AppResources;

public class PreferenceItemLayout extends ViewGroup {

    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns null when the id is missing, the view is GONE, or it is a TextView with empty text.
     * An empty title or summary therefore takes no place in layout, although the measuring code
     * counts any child that is not GONE.
     */
    private View getVisibleChild(int id) {
        View result = findViewById(id);
        if (result != null) {
            if (result.getVisibility() == View.GONE) {
                result = null;
            } else if (result instanceof TextView) {
                TextView textView = (TextView) result;
                CharSequence title = textView.getText();
                if (title.length() == 0) {
                    result = null;
                }
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemLeft = getPaddingLeft();
        int itemRight = getMeasuredWidth() - getPaddingRight();
        // True when there is no visible summary; computeVerticalOffset then centres the top-row
        // views in the padded height instead of aligning them to the bottom of the top row.
        boolean summaryBelowTitle = getVisibleChild(android.R.id.summary) == null; //if no summary view, then center vertically
        int topHeight = getTopRowHeight(); //height of the top row

        final View widgetFrameView = getVisibleChild(android.R.id.widget_frame);
        if (widgetFrameView != null) {
            int width = measuredWidthOf(widgetFrameView);
            // The widget frame keeps its measured width at the right edge, and the space left of
            // it bounds the title.
            itemRight -= width; //shrink available space
            // Passing true always centres the widget frame vertically, whether or not a summary
            // exists.
            layoutViewWithWidth(widgetFrameView, itemRight, computeTopOffset(widgetFrameView, true), width);
        }

        final View beforeTitleView = getVisibleChild(AppResources.ViewIds.before_title);
        if (beforeTitleView != null) {
            layoutView(beforeTitleView, getPaddingLeft(), computeVerticalOffset(beforeTitleView, summaryBelowTitle, topHeight));
            itemLeft += measuredWidthOf(beforeTitleView);
        }

        final View afterTitleView = getVisibleChild(AppResources.ViewIds.after_title);
        View titleView = getVisibleChild(android.R.id.title);
        if (titleView != null) {
            int width = measuredWidthOf(titleView);
            int availableWidth = itemRight - itemLeft;
            if (afterTitleView != null) {
                int afterTitleViewWidth = measuredWidthOf(afterTitleView);
                availableWidth -= afterTitleViewWidth;
            }
            // Example: itemLeft 16, itemRight 300 and after_title 24 wide leave 260. A title
            // measured at 300 is then remeasured with at most 260, so after_title still fits
            // before the widget frame.
            width = Math.min(availableWidth, width);
            if (width < measuredWidthOf(titleView)) {
                measureChild(titleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
            layoutView(titleView, itemLeft, computeVerticalOffset(titleView, summaryBelowTitle, topHeight));
            itemLeft += measuredWidthOf(titleView);
        }

        if (afterTitleView != null) {
            layoutView(afterTitleView, itemLeft, computeVerticalOffset(afterTitleView, summaryBelowTitle, topHeight));
            itemLeft += measuredWidthOf(afterTitleView);
        }
        //now layout summary
        View summaryView = getVisibleChild(android.R.id.summary);
        if (summaryView != null) {
            // The summary spans from the left padding to the widget frame and ignores the
            // before_title indent used by the top row.
            itemRight = getMeasuredWidth() - getPaddingRight();
            if (widgetFrameView != null) {
                itemRight -= measuredWidthOf(widgetFrameView);
            }
            itemLeft = getPaddingLeft();
            int width = itemRight - itemLeft;
            // A summary narrower than the space is remeasured with that space as its upper bound;
            // one already as wide or wider keeps its measured width.
            if (summaryView.getMeasuredWidth() < width) {
                measureChild(summaryView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(summaryView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
            // With a top-row height of 0 passed, the offset is the top padding, so the summary
            // starts one top padding below the tallest top-row view.
            layoutView(summaryView, itemLeft, computeTopOffset(summaryView, false) + topHeight);
        }
    }

    /**
     * Tallest visible child other than the summary and widget frame; 0 when only those exist,
     * which makes computeVerticalOffset fall back to the top padding.
     */
    private int getTopRowHeight() {
        int maxHeight = 0;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && child.getId() != android.R.id.summary && child.getId() != android.R.id.widget_frame) {
                maxHeight = Math.max(measuredHeightOf(child), maxHeight);
            }
        }
        return maxHeight;
    }

    private int computeTopOffset(View child, boolean summaryIsUnderTitle) {
        return computeVerticalOffset(child, summaryIsUnderTitle, 0);
    }

    /**
     * Centred mode example: height 100, padding 8 and 8, child 40 gives (100-16-40)/2 = 22, so top
     * is 30. Aligned mode example: top row 48 and child 32 give top 16, with no padding added.
     */
    private int computeVerticalOffset(View child, boolean summaryIsUnderTitle, int topRowHeight) {
        if (summaryIsUnderTitle) {
            float height = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight()) / 2f;
            return getPaddingTop() + Math.round(height);
        } else {
            if (topRowHeight != 0) { //align the bottom of the view with the bottom of the top row
                return topRowHeight - child.getMeasuredHeight();
            } else { //if summary is not empty and title is empty, then summary aligned at the top of the item
                return getPaddingTop();
            }
        }
    }

    private static void layoutView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private static void layoutViewWithWidth(View view, int left, int top, int width) {
        view.layout(left, top, left + width, top + view.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int neededWidth = 0;
        int neededHeight = 0;
        int overflow = 0;

        //simple, inaccurate measure for all child views, disregarding their order
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        //now let's compute more accurate result

        int measuredWidth = 0;

        // The result holds the total width, total height, top-row width and summary width, and
        // every width includes the horizontal padding and the widget frame.
        int[] result = computeContentSize();
        neededWidth = result[0];
        neededHeight = result[1];

        int size = resolveSize(neededWidth, widthMeasureSpec);
        // resolveSize returned less than needed, so the title or summary must give up the
        // difference.
        if (size < neededWidth) { //must shrink
            int titleNeededWidth = result[2]; //will be used to compute shrink width, by either shrinking title or summary
            int summaryView = result[3];

            boolean shrinkUnderTitle = false;
            // The overflow is measured against the whole top row but taken entirely from the
            // title; for example, a top row needing 400 in 320 leaves the title 80 narrower.
            overflow = titleNeededWidth - size;
            if (overflow > 0) {
                final View titleView = getVisibleChild(android.R.id.title);
                if (titleView != null) {
                    int width = measuredWidthOf(titleView);
                    width -= overflow;
                    // The title is remeasured EXACTLY narrower with the parent's height spec, so
                    // it may grow taller.
                    measureChild(titleView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    shrinkUnderTitle = true;
                }
            }
            overflow = summaryView - size;
            if (overflow > 0) {
                View summaryViewView = getVisibleChild(android.R.id.summary);
                if (summaryViewView != null) {
                    int width = measuredWidthOf(summaryViewView);
                    width -= overflow;
                    // Same shrink for the summary: its overflow against the allowed width comes
                    // off its measured width.
                    measureChild(summaryViewView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    shrinkUnderTitle = true;
                }
            }

            // The sizes are recomputed so the height reflects any view that was remeasured
            // narrower.
            if (shrinkUnderTitle) {
                int[] shrunkSize = computeContentSize();
                neededWidth = shrunkSize[0];
                neededHeight = shrunkSize[1];
            }
        }
        measuredWidth = resolveSize(neededWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(neededHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Every child that is not GONE counts. The widget frame is tracked apart, the summary is
     * tracked apart, and every other child adds its width to the top row and may raise the top-row
     * height.
     */
    private int[] computeContentSize() {
        int neededWidth = 0;
        int neededHeight = 0;
        int neededTitleWidth = 0;

        int measuredHeight = 0;
        int measuredWidth = 0;
        int measuredSummaryWidth = 0;
        int measuredSummaryHeight = 0;

        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                if (child.getId() == android.R.id.widget_frame) {
                    measuredHeight = measuredHeightOf(child);
                    measuredWidth = measuredWidthOf(child);
                } else if (child.getId() != android.R.id.summary) {
                    neededHeight = Math.max(measuredHeightOf(child), neededHeight);
                    neededTitleWidth += measuredWidthOf(child);
                } else {
                    measuredSummaryHeight = measuredHeightOf(child);
                    measuredSummaryWidth = measuredWidthOf(child);
                }
            }
        }

        // Height is the top row plus the summary plus vertical padding, but never less than the
        // widget frame. Example: 48 + 20 + 16 = 84, and a widget 96 tall makes it 96.
        neededHeight += measuredSummaryHeight + getPaddingTop() + getPaddingBottom();
        neededHeight = Math.max(neededHeight, measuredHeight);

        // Example: before 24, title 200, after 24, padding 16 and 16, widget 48 gives 328; a
        // summary of 250 gives 330, so 330 is needed.
        neededTitleWidth += getPaddingLeft() + getPaddingRight();
        neededTitleWidth += measuredWidth;
        int summaryNeededWidth = measuredSummaryWidth + getPaddingLeft() + getPaddingRight() + measuredWidth;
        neededWidth = Math.max(neededTitleWidth, summaryNeededWidth);

        return new int[] { neededWidth, neededHeight, neededTitleWidth, summaryNeededWidth };
    }

    private int measuredHeightOf(View view) {
        return view.getMeasuredHeight();
    }

    private int measuredWidthOf(View view) {
        return view.getMeasuredWidth();
    }
}
