/*
 * List view that corrects its scroll position after each layout, either aligning a pending bottom
 * position or bringing a pending selection on screen. The correction is posted so it runs after
 * the layout pass, when the visible positions are up to date. It also logs item-count mismatches,
 * logs touch errors instead of rethrowing them, and tags footer views.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.R;
import app.core.AppLog;

public class ScrollControlListView extends PaceableListView {

    /**
     * Position to align after the next layout; scrollCorrector clears it whether or not it
     * matched.
     */
    private Integer pendingBottomPosition;
    private Integer pendingSelection;

    public ScrollControlListView(Context c, AttributeSet attributeSet) {
        super(c, attributeSet);
    }

    public Integer getPendingBottomPosition() {
        return pendingBottomPosition;
    }
    
    public void setPendingBottomPosition(Integer pendingBottomSystemPosition) {
        pendingBottomPosition = pendingBottomSystemPosition;
    }
    
    public void setPendingSelection(Integer pendingSelection) {
        this.pendingSelection = pendingSelection;
    }

    /** Keeps the row in view: after the next layout it is selected if it is then off screen. */
    public void selectRow(int position) {
        setPendingSelection(position);
        requestLayout();
    }
    
    @Override
    protected void layoutChildren() {
        
        int listItemCount = getCount();
        int adapterItemCount = getAdapter().getCount();
        // A mismatch between the list's count and the adapter's count is only logged; layout
        // continues.
        if (listItemCount != adapterItemCount) {
            AppLog.logAlert("ScrollControlListView.layoutChildren() items mismatch: listItemCount(" + listItemCount + ") != adapterItemCount(" + adapterItemCount + ")");         
        }

        super.layoutChildren();
        
        // Only one corrector is posted per layout, and a pending bottom position wins, so a
        // pending selection waits for a later layout.
        if (pendingBottomPosition != null) {
            post(scrollCorrector);
        } else if (pendingSelection != null) {
            post(selectionCorrector);
        }
    }

    private final Runnable scrollCorrector = new Runnable() {
        @Override
        public void run() {
            Integer pos = pendingBottomPosition;
            if (pos != null) {
                if (pos.intValue() == getLastVisiblePosition()) {
                    // Scrolls so the last child's bottom meets the list's bottom: with a height of
                    // 800, a first top of -20 and a last bottom of 850, the first row goes to -70
                    // and the last bottom lands at 800.
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), -getChildAt(getChildCount() - 1).getBottom() + getHeight() + getChildAt(0).getTop());
                }
                if (pos.intValue() == getFirstVisiblePosition()) {
                    // If the position is the first visible row, it is aligned to the top instead.
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0);
                }
            }
            pendingBottomPosition = null;
        }
    };
    
    private final Runnable selectionCorrector = new Runnable() {
        @Override
        public void run() {
           Integer pos = pendingSelection;
           if (pos != null) {
               // Selection is set only when the row is off screen, so a visible row does not jump.
               if (pos < getFirstVisiblePosition() || pos > getLastVisiblePosition()) {
                   setSelection(pos.intValue());
               }
           }
           pendingSelection = null;
        }
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Any Throwable from the base touch handling is logged and the touch is reported as
            // unhandled.
            return super.onTouchEvent(ev);
        } catch (Throwable e) {
            AppLog.logError("onTouchEvent error caught!", e);
            return false;
        }
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
        // Marks the view as a footer under R.id.is_footer_view_key for code that inspects row
        // tags.
        v.setTag(R.id.is_footer_view_key, Boolean.TRUE);
    }
}
