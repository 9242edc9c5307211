/*
 * Replays each single-pointer touch to every child at once, shifted so that each child sees the
 * position relative to the touched child's origin. onInterceptTouchEvent claims all events, and
 * onTouchEvent records per-child offsets on ACTION_DOWN, then sends copies of each event to all
 * children. A short tap goes to the children under the finger as ACTION_UP and to the rest as
 * ACTION_CANCEL.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import atws.shared.activity.optionchain.SyncTarget;

public class SyncEventRelativeLayout extends RelativeLayout {

    private float downX;
    private float downY;
    private int touchSlop;

    @SuppressWarnings("UnusedDeclaration")
    public Object getSyncTarget() {
        return syncTarget;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setSyncTarget(SyncTarget syncTarget) {
        this.syncTarget = syncTarget;
    }

    private Object syncTarget;
    private float childOffsetX[];
    private float childOffsetY[];

    public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try{
            return super.dispatchTouchEvent(event);
        }catch( IllegalArgumentException e )
        {
            // An IllegalArgumentException from normal dispatch is swallowed, and the event is
            // reported as handled.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed without reaching any child.
        if (event.getPointerCount() > 1) return true;

        float x = event.getX();
        float y = event.getY();
        int savedAction = event.getAction();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;

            childOffsetX = new float[getChildCount()];
            childOffsetY = new float[getChildCount()];
            Rect r = new Rect();
            float srcx = 0, srcy = 0;

            //Get the coordinates of the top left hand corner of the view that the action down event occurred on
            for( int i=0; i< getChildCount(); i++ )
            {
                getChildAt( i ).getHitRect( r );
                if( r.contains((int)x, (int)y))
                {
                    // If several children contain the point, the last one in child order wins; if
                    // none does, the origin stays at 0,0.
                    srcx = r.left;
                    srcy = r.top;
                }
            }
            //loop through all the views to determine the x and y offset for that view
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                view.getHitRect(r);
                int viewWidth = r.width();
                // Offset is the touched child's origin plus whole multiples of this child's size:
                // with srcx 200, x 250 and width 40, (int)(50/40)=1 gives 240, so this child sees
                // x 10.
                childOffsetX[i] = viewWidth >= x - srcx ? srcx : srcx + ((int) ((x - srcx) / viewWidth)) * viewWidth;
                int viewHeight = r.height();
                childOffsetY[i] = viewHeight >= y - srcy ? srcy : srcy + ((int) ((y - srcy) / viewHeight)) * viewHeight;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
        	// Movement below the touch slop on both axes counts as a tap; returning after this
        	// loop keeps the loop below from delivering the up a second time.
        	if ((int) Math.abs(x - downX) < touchSlop && (int) Math.abs(y - downY) < touchSlop) {
        		Rect r = new Rect();
        		for (int i = 0; i < getChildCount(); i++) {
        			View view = getChildAt(i);
        			view.getHitRect(r);
        			if (!r.contains((int) x, (int) y)) event.setAction(MotionEvent.ACTION_CANCEL);
        			event.setLocation(x - childOffsetX[i], y - childOffsetY[i]);
        			view.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
        			event.setLocation(x, y);
        			// Location and action are restored after each child, so the next child starts
        			// from the original event.
        			event.setAction(savedAction);
        		}
                return true;
        	}
        }
        // All other events, including an up beyond the slop, go to every child with its stored
        // offset.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            event.setLocation(x - childOffsetX[i], y - childOffsetY[i]);
            view.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
            event.setLocation(x, y);
        }
    return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting everything routes the children's touches through onTouchEvent above.
        return true;
    }
}
