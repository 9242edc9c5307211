package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchExtenderFrameLayout extends FrameLayout {

    private Rect hitRect;

    public TouchExtenderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRect();
    }

    private void initRect() {
        hitRect = new Rect();
    }

    /**
     * Interpret left bound very simply - find out to the left or right of it
     * we are, and pass on the coordinates that are inside it - 0 for the left,
     * and the width - 1 for the right.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Assumes a first child exists; the frame extends that child's touch area across its whole
        // width.
        int x = (int) event.getX();
        int y = (int) event.getY();
        final View child = getChildAt(0);
        child.getHitRect(hitRect);
        MotionEvent event2 = MotionEvent.obtain(event);
        if (x < hitRect.left) {
            event2.setLocation(0, y);
        } else if (x > hitRect.right) {
            // Touches right of the child map to its last column, width - 1, keeping x inside its
            // bounds.
            event2.setLocation(hitRect.width()-1, y);
        } else {
            event2.setLocation(x-hitRect.left, y);
        }
        child.dispatchTouchEvent(event2);
        event2.recycle();
        return true;
    }

    /**
     * Always intercept, propagating events for this frame to the inner view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event is routed through onTouchEvent so the child always receives clamped
        // coordinates.
        return true;
    }
}
