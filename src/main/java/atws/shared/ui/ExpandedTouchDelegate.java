/*
 * Routes touches that land in a given rectangle of the parent to one delegate view, so the
 * delegate reacts to presses outside its own bounds. A DOWN inside hitRect marks the gesture as
 * pressed. Later MOVE, UP and CANCEL events reach the delegate only while that mark holds, and
 * each forwarded event is moved into the delegate's own coordinates. It goes near the delegate's
 * right edge while the finger stays within the slop-enlarged rectangle, and to a point outside it
 * once the finger leaves. Other actions are not forwarded and return false.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

// This allows children views to respond to touch events outside of their item bounds by expanding its hit rect.

public class ExpandedTouchDelegate extends TouchDelegate {

    private Rect hitRect;
    private Rect slopRect;
    private int touchSlop;
    private boolean pressed;
    private View  delegateView;

    public ExpandedTouchDelegate(Rect hitRect, View delegate) {
        super(hitRect, delegate);
        this.hitRect = hitRect;
        touchSlop = ViewConfiguration.get(delegate.getContext()).getScaledTouchSlop();
        slopRect = new Rect(hitRect);
        // A negative inset grows the rectangle by the touch slop on every side, e.g. hitRect
        // (10,10,50,50) with slop 8 gives (2,2,58,58).
        slopRect.inset(-touchSlop, -touchSlop);
        delegateView = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        boolean forwardToDelegate = true; // should forward to delegate view
        boolean sendToDelegateView = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (hitRect.contains(x, y)) {
                    pressed = true;
                    sendToDelegateView = true;
                } else {
                    pressed = false;
                    sendToDelegateView = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A CANCEL reaches the delegate only if the gesture began inside hitRect, and it
                // always ends the pressed state.
                sendToDelegateView = pressed;
                pressed = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                sendToDelegateView = pressed;
                if (sendToDelegateView) {
                    forwardToDelegate = slopRect.contains(x, y);
                }
                break;
            default:
                sendToDelegateView = false;
                break;
        }
        if (sendToDelegateView) {
            View delegate = delegateView;
            if (forwardToDelegate) {
                // The point is 99% of the delegate's width and half its height (integer division),
                // e.g. 200x41 gives (198, 20), so the delegate sees the finger inside itself.
                event.setLocation(delegate.getWidth() * 0.99f, delegate.getHeight() / 2);
            } else {
                // Twice the slop above and left of the delegate's origin lies beyond its slop
                // margin, so the delegate sees the finger as gone.
                event.setLocation(-(touchSlop * 2), -(touchSlop * 2));
            }
            eventConsumed = delegate.dispatchTouchEvent(event);
        }
        return eventConsumed;
    }
}
