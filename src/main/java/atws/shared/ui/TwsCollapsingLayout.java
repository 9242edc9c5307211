/*
 * Vertical LinearLayout that collapses to its first child or expands to all its children by
 * setting the height in its layout params. setCollapsed records the new state first and cancels
 * any running animation. It then either applies the target height at once or animates from the
 * current height to the one targetHeight computes. An expansion ends on WRAP_CONTENT, so later
 * content changes still resize the layout.
 */
package atws.shared.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout that collapses to its first child (the header) and expands back to all its children,
 * at once or animated.
 */
public class TwsCollapsingLayout extends LinearLayout {
    private static final long ANIMATION_MILLIS = 250;

    private boolean m_collapsed;
    private ValueAnimator m_animator;

    public TwsCollapsingLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCollapsed(boolean collapsed, boolean animate) {
        if (m_collapsed == collapsed) {
            return;
        }
        // The flag is set before targetHeight runs, because targetHeight chooses between header
        // height and full height from it.
        m_collapsed = collapsed;
        if (m_animator != null) {
            m_animator.cancel();
            m_animator = null;
        }
        int from = getHeight();
        int to = targetHeight();
        // A layout that is not yet laid out (height 0) has nothing to animate from, so the height
        // is set directly. When expanding, it gets WRAP_CONTENT instead of the measured number.
        if (!animate || from == 0) {
            applyHeight(collapsed ? to : ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        m_animator = ValueAnimator.ofInt(from, to);
        m_animator.setDuration(ANIMATION_MILLIS);
        m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                // On the last frame an expanding layout switches to WRAP_CONTENT rather than
                // keeping the fixed measured height.
                boolean done = animation.getAnimatedFraction() >= 1f;
                applyHeight(done && !m_collapsed ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
            }
        });
        m_animator.start();
    }

    /** The height of the header alone when collapsed, of all children when expanded. */
    private int targetHeight() {
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (m_collapsed) {
            if (header == null) {
                return 0;
            }
            int headerHeight = header.getHeight();
            // A header that is not yet laid out is measured at the layout's inner width, or
            // unbounded if that width is unknown, to get its height.
            if (headerHeight == 0) {
                int headerWidth = getWidth() > 0
                        ? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                header.measure(headerWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                headerHeight = header.getMeasuredHeight();
            }
            return headerHeight + getPaddingTop() + getPaddingBottom();
        }
        int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void applyHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
