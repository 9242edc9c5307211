/*
 * Turns raw touches on a list row view into item clicks: ACTION_DOWN records the point, an
 * ACTION_MOVE that strays out of range forgets it, and an ACTION_UP still in range counts as a
 * tap. The tapped view's ancestors are then climbed to the first ListView, whose adapter position
 * for that view goes to onItemClicked. onTouch returns true for every action, so all events are
 * consumed.
 */
package atws.shared.row;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class ListItemClickListener implements View.OnTouchListener {

    /**
     * -1 in either coordinate means no usable down point, so a later ACTION_UP is not a tap.
     */
    private float downX = -1;
    private float downY = -1;

    @Override
    public boolean onTouch(View aTouchView, MotionEvent aEvent) {
        switch (aEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = aEvent.getX();
                downY = aEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isTap(aEvent)) {
                    handleClick(aTouchView);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasDownPoint() && !isWithinSlop(aEvent)) {
                    downX = -1;
                    downY = -1;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean isTap(MotionEvent aEvent) {
        return hasDownPoint() && isWithinSlop(aEvent);
    }

    private boolean isWithinSlop(MotionEvent aEvent) {
        return isNearDown(aEvent.getX(), aEvent.getY());
    }

    private boolean isNearDown(float x, float y) {
        // Both offsets must be under 10 units: a down at (100,50) and an up at (109,45) is a tap,
        // an up at (110,45) is not.
        return (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10);
    }

    private boolean hasDownPoint() {
        return downX != -1 && downY != -1;
    }

    /**
     * Recurses up the parent chain; reaching a view with no parent before any ListView produces no
     * click.
     */
    private void handleClick(View aTouchView) {
        ViewGroup group = (ViewGroup) aTouchView.getParent();
        if (group == null) return;
        if (group instanceof ListView) {
            ListView list = (ListView) group;
            int pos = list.getPositionForView(aTouchView);
            if (pos != AdapterView.INVALID_POSITION) {
                onItemClicked(list, pos);
            }
        } else {
            handleClick(group);
        }
    }

    protected abstract void onItemClicked(ListView aList, int aPos);
}
