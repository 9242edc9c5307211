/*
 * Sliding pane layout that only takes touches landing on its second child. A short tap on that
 * pane while closed opens it, a release over it while open is consumed, and a gesture starting
 * elsewhere is not claimed. It also tracks whether the next layout is the first one after
 * attaching, detaching or a width change.
 */
package atws.activity.orders;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.core.AppLog;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {
    /**
     * X of the last ACTION_DOWN; together with m_touchWhenOpen it feeds the tap test on ACTION_UP.
     */
    private float m_histX;
    private int m_touchSlop;
    private boolean m_touchWhenOpen;
    private boolean mFirstLayout = true;

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
        this.m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public boolean isFirstLayout() {
        return this.mFirstLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        View right = getChildAt(1);
        int action = ev.getActionMasked();
        boolean isSliderOpen = isOpen();
        boolean isViewUnder = isViewUnder(right, (int) x, (int) y, isSliderOpen);
        // A tap on an open pane is consumed here.
        if (action == MotionEvent.ACTION_UP && isViewUnder) {
            if (isSliderOpen) {
                return true;
            }
            AppLog.info("UP, touchWhenOpen=" + this.m_touchWhenOpen);
            // Opens only for a gesture that began closed and moved at most the touch slop
            // horizontally. With a slop of 24 px and DOWN at 100, UP at 120 opens the pane and UP
            // at 130 does not.
            if (!this.m_touchWhenOpen && Math.abs(x - this.m_histX) <= this.m_touchSlop) {
                openPane();
            }
        }
        boolean handled = super.onTouchEvent(ev);
        // ACTION_DOWN records the open state and x for the UP check.
        if (action == MotionEvent.ACTION_DOWN) {
            this.m_touchWhenOpen = isSliderOpen;
            this.m_histX = x;
            if (isViewUnder) {
                return handled;
            }
        }
        // Returning false for a DOWN outside the pane leaves the rest of that gesture to other
        // views, though super has still seen the event.
        return false;
    }

    /**
     * When open, the left edge is moved right by the view's left padding, so touches on that
     * padding count as outside.
     */
    private boolean isViewUnder(View view, int x, int y, boolean isOpen) {
        int left = view.getLeft();
        int padding = 0;
        if (isOpen) {
            padding = view.getPaddingLeft();
        }
        int left2 = left + padding;
        if (x < left2 || x >= view.getRight() || y < view.getTop() || y >= view.getBottom()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.mFirstLayout = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            this.mFirstLayout = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        this.mFirstLayout = false;
    }
}
