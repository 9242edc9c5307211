/*
 * A horizontal scroll view that detects swipes longer than a quarter of the shorter screen side,
 * when they start near a scroll edge or when there is nothing to scroll, and reports them to a
 * SwipeListener. Both the intercept and touch paths feed handleTouchEvent, which records the start
 * position on down, evaluates the gesture on up and passes pace values to an optional table
 * adapter. touchStartX holds the state shared between these calls and is reset after each up.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.core.AppLog;
import atws.shared.connection.Providers;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.UiUtils;
import app.control.Control;

public class HScroll extends HorizontalScrollView {

    private long downOffset;
    private long moveOffset;
    private BaseTableAdapter<?> scrollHandler;

    /**
     * Float.MAX_VALUE means no gesture start has been recorded.
     */
    private float touchStartX = Float.MAX_VALUE;
    private int startScrollX;
    private SwipeListener swipeListener;
    /**
     * Computed once when the class is loaded; with a shorter screen side of 1080 px the tolerance
     * is 270 px.
     */
    private static final float swipeTolerance = (float) (UiUtils.getShorterScreenSide(Providers.getServiceProvider().getContext()) * 0.25);

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHScrollListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Tracking here lets the view see gestures that start over its children; the intercept
        // decision itself is left to the parent class.
        handleTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException raised while handling the event is swallowed and the event treated as consumed
        try {
            handleTouchEvent(ev);
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    private void handleTouchEvent(MotionEvent ev) {
        // Masking removes the pointer index bits so multi-touch actions compare as their base
        // action.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A MOVE that arrives with no recorded start begins the gesture at that point.
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && touchStartX == Float.MAX_VALUE)) {
            recordTouchStart(ev);
        }
        if (action == MotionEvent.ACTION_UP) {
            handleTouchUp(ev);
        }
        dispatchToScrollHandler(ev);
    }


    protected void recordTouchStart(MotionEvent ev) {
        touchStartX = ev.getX();
        startScrollX = getScrollX();
        if (Control.isAuthenticating()) {
            logDebug("Start delta: txS:" + touchStartX + " scrlxS:" + startScrollX);
        }

    }

    private void handleTouchUp(MotionEvent ev) {
        float touchEndX = ev.getX();
        int scrollX = getScrollX();
        // Finger travel minus the content scroll during the gesture: a finger moving from x 100 to
        // 400 gives 300 with no scroll, but only 100 if the scroll position dropped from 200 to 0
        // meanwhile.
        float delta = (touchEndX - touchStartX - (startScrollX - scrollX));
        int max = getScrollMax();
        int child = getChildWidth();

        if (Control.isAuthenticating()) {
            logDebug("UP delta:" + delta + " tolerance:" + swipeTolerance + " max:" + max + " chld:" + child + " tx:" + touchEndX + " txS:" + touchStartX
                    + " scrlx:" + scrollX + " scrlxS:" + startScrollX);
        }

        // A rightward swipe reports false only if scrolling is not possible (max below 1) or the
        // gesture started within 10% of the child width from the left edge, e.g. within 200 px for
        // a 2000 px child.
        if (delta > swipeTolerance) {
            if ((max < 1 || Math.abs(startScrollX) < child * 0.1)) { // Start scroll point is near the scroll margin 
                notifySwipe(false);
            }
        } else if (delta < -swipeTolerance) {
            // A leftward swipe reports true under the same rule, measured from the right end of
            // the scroll range.
            if (max < 1 || Math.abs(startScrollX - max) < child * 0.1) { // Start scroll point is near the scroll margin
                notifySwipe(true);
            }
        }

        // Reset whether or not a swipe was reported, so the next gesture records a fresh start.
        touchStartX = Float.MAX_VALUE;
    }

    private void notifySwipe(boolean showStop) {
        if (swipeListener != null) {
            swipeListener.onSwipe(showStop);
        }
        if (Control.isAuthenticating()) {
            logDebug("Swipe right:" + showStop);
        }
    }

    private void dispatchToScrollHandler(MotionEvent ev) {
        // Nothing is passed to the adapter unless one is set and downOffset is non-zero.
        if (scrollHandler == null || downOffset == 0) {
            return;
        }

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            scrollHandler.setPace(moveOffset);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
            scrollHandler.setPace(downOffset);
        }
    }

    /**
     * Scrollable range is the child width minus the inner width: a 1500 px child in a 1000 px view
     * with 20 px padding on each side gives 540; -1 when there is no child or it has zero width.
     */
    protected int getScrollMax() {
        int childWidth = getChildWidth();
        if (childWidth > 0) {
            return childWidth - (getWidth() - getPaddingLeft() - getPaddingRight());
        } else {
            return -1;
        }
    }

    /**
     * Only the first child is considered, and -1 is returned when there is none.
     */
    private int getChildWidth() {
        int result = -1;
        View child = getChildAt(0);
        if (child != null) {
            result = child.getWidth();
        }
        return result;
    }

    /**
     * Logs only while Control.isAuthenticating() is true; the callers also check this before
     * building their messages.
     */
    private void logDebug(String msg) {
        if (Control.isAuthenticating()) {
            AppLog.logWithFlag("HScroll:" + msg, true);
        }
    }

    public interface SwipeListener {
        void onSwipe(boolean showStop);
    }
}
