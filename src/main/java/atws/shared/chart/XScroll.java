/*
 * Scroll container whose scrolling callers can block through bit flags, and which reports
 * overscroll drags at its edges to a listener. stopScroll and allowScroll set and clear bits in
 * m_stopScroll; touch handling sets USER_DOWN while a finger is down and checks USER_SCROLLING,
 * while scrollTo, scrollBy and onSizeChanged check PROGRAMM_SCROLLING. Until onLayout sets
 * LAYOUT_DONE every bit reads as set, so touches are swallowed and size changes skipped. Move
 * events feed OverScrollDetector, which measures drag distance from the gesture start against
 * TOLERANCE.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppLog;
import app.core.StringUtils;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;

public class XScroll extends NestedScrollView {

    /**
     * Minimum drag distance, in the event's Y units, before a move counts as an overscroll;
     * computed once when the class loads.
     */
    private static final float TOLERANCE = (float) (UiUtils.parseDoubleOrZero(Providers.getServiceProvider().getValue()) * 0.12);

    private OnOverScrollListener m_scrollListener;
    /**
     * Bit set of blocked scroll kinds plus the finger and layout markers; each bit is set and
     * cleared on its own.
     */
    private long m_stopScroll = 0;
    private OverScrollDetector m_overScrollDetector = new OverScrollDetector();

    public static final long USER_SCROLLING = 0x01;
    public static final long PROGRAMM_SCROLLING = 0x02;
    // set while a finger is down (cleared on ACTION_UP / ACTION_OUTSIDE); lets programmatic scrolling through
    public static final long USER_DOWN = 0x08000;
    public static final long RESIZE = 0x04;
 

    private int m_paddingTop;
    private int m_paddingBottom;
 
    /**
     * Set once the first layout pass has completed. Until then every
     * scroll bit is reported as set by {@link #isScrollBitSet(long)}.
     */
    private static final long LAYOUT_DONE = 0x10000;

    public enum OverScrollState {
        TOP_OVERSCROLLED,
        BOTTOM_OVERSCROLLED,
        NONE
    }

    public interface OnOverScrollListener {
        void onOverScroll(final OverScrollState state);
    }

    public void setOnScrollListener(final OnOverScrollListener scrollListener) {
        m_scrollListener = scrollListener;
    }

    public void stopScroll(long scroll) {
        // Invalidates so the view redraws with the new flags.
        m_stopScroll |= scroll;
        invalidate();
    }

    public void allowScroll(long scroll) {
        m_stopScroll &= ~scroll;
        invalidate();
    }
 

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return allowScrolling(event) && super.onInterceptTouchEvent(event);
    }

    /**
     * When user scrolling is blocked, touch events are consumed without reaching NestedScrollView,
     * so the view neither scrolls nor hands them on. An IllegalArgumentException from the
     * superclass is likewise treated as consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (allowScrolling(ev)) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Finger state is updated before the block check so USER_DOWN stays correct even while
     * scrolling is blocked; a finger lift also resets the detector so the next drag measures from
     * a fresh point. Only unblocked move events reach the listener.
     */
    private boolean allowScrolling(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            m_overScrollDetector.reset();
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
            m_stopScroll &= ~USER_DOWN;

        } else if (action == MotionEvent.ACTION_DOWN) {
            m_stopScroll |= USER_DOWN;
        }

        if (isScrollBitSet(USER_SCROLLING)) {
            return false;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            notifyListener(getScrollY(), event);
        }

        return true;
    }
 

    @Override
    public void scrollTo(int x, int y) {
        // Programmatic scrolls are dropped while PROGRAMM_SCROLLING is set, except while a finger
        // is down, so scrolls made during a touch still go through.
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollBy(x, y);
        }
    }

    // true if the bit is set, or if no layout has happened yet
    public boolean isScrollBitSet(final long bit) {
        return (bit & m_stopScroll) > 0
                || (LAYOUT_DONE & m_stopScroll) == 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        m_stopScroll |= LAYOUT_DONE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While programmatic scrolling is blocked, a size change doesn't reach NestedScrollView's
        // own handling.
        if (!isScrollBitSet(PROGRAMM_SCROLLING)) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void notifyListener(final int y, final MotionEvent event) {
    	if (m_scrollListener != null) {
            final OverScrollState state = m_overScrollDetector.detect(y, getXScrollRange(), event);
            m_scrollListener.onOverScroll(state);
    	}
    }

    /**
     * Scrollable distance of the single child inside the viewport minus system-window insets,
     * floored at 0; a 1500 px child in a 1000 px view with 50 px top and 100 px bottom insets
     * gives 1500 - 850 = 650.
     */
    private int getXScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            scrollRange = Math.max(0,
                    child.getHeight() - (getHeight() - m_paddingBottom - m_paddingTop));
        }
        return scrollRange;
    }
     
 
    private static class OverScrollDetector {
        private OverScrollState state = OverScrollState.NONE;
        private float lastTouchY = Float.MAX_VALUE;

        /**
         * Returns a state only when it differs from the last one reported, so the listener gets
         * one event per direction until the state changes or reset runs. The start point stays
         * fixed for the whole drag: with a start at 400 and a move to 300, diff is 100, and if
         * that exceeds TOLERANCE the result is BOTTOM_OVERSCROLLED, reported only when y is 0 or
         * at least scrollRange.
         */
        OverScrollState detect(final int y,
                               final int scrollRange,
                               final MotionEvent event) {
            OverScrollState overScrollState = OverScrollState.NONE;

            if (event != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN  
                        || event.getAction() == MotionEvent.ACTION_MOVE  
                            && lastTouchY == Float.MAX_VALUE) {
                    lastTouchY = event.getY();
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE 
                        && lastTouchY != Float.MAX_VALUE) {
                    final float diff = lastTouchY - event.getY();
                    if (Math.abs(diff) > TOLERANCE) {
                        overScrollState = diff > 0
                                ? OverScrollState.BOTTOM_OVERSCROLLED
                                : OverScrollState.TOP_OVERSCROLLED;
                    }
                }
            }
            if (overScrollState != OverScrollState.NONE && state == overScrollState
                    || overScrollState == OverScrollState.NONE) {
                return OverScrollState.NONE;
            }

            // Away from both edges the drag isn't an overscroll, so state and start point are
            // cleared and the next move starts measuring afresh.
            if (y > 0 && y < scrollRange) {
                state = OverScrollState.NONE;
                lastTouchY = Float.MAX_VALUE;
                return OverScrollState.NONE;
            }

            state = overScrollState;
            if (AppLog.isTraceEnabled()) {
                AppLog.warn(StringUtils.concat("OverScroll ", state));
            }
            return state;
        }

        void reset() {
            state = OverScrollState.NONE;
            lastTouchY = Float.MAX_VALUE;
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        boolean result = super.fitSystemWindows(insets);
        // Insets are recorded only when the superclass applied them; getXScrollRange subtracts
        // them from the view height.
        if (result) {
            m_paddingBottom = insets.bottom;
            m_paddingTop = insets.top;
        }
        return result;
    }

    public XScroll(Context context) {
        super(context);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
