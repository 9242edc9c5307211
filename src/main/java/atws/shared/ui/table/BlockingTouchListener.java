/*
 * Turns raw touches on a table cell into taps while keeping the table's data still during a press.
 * On DOWN it finds the ancestor OneWayScrollPaceableRecyclerView and asks its TableDataView
 * adapter to pause data-changed events. On UP, CANCEL or any other action except MOVE it resumes
 * those events and clears its state. A tap fires only on UP, and only when the pause succeeded,
 * the finger stayed within 15 dp of the DOWN point and the recycler view is not computing layout.
 * Detailed logs are written only while Control.isAuthenticating() is true.
 */
package atws.shared.ui.table;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import atws.shared.ResourceIds;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.core.PrefixedLogger;

/**
 * Touch listener for cells of a recycler view table.
 * While a press is in progress it pauses the adapter's data-changed events, so views are not replaced under the finger.
 * Views must not be added or removed while the recycler view computes its layout, so events delivered during layout
 * do not allow notifying and do not fire a tap.
 */
public abstract class BlockingTouchListener implements View.OnTouchListener {

    protected abstract void onTap();

    private static final int blockingListenerKey = ResourceIds.blocking_listener_key;
    private static final PrefixedLogger log = new PrefixedLogger("BTL: ");

    /**
     * True only when the DOWN succeeded in pausing the adapter, so a failed pause can never lead
     * to a tap.
     */
    private boolean down;          // Was it DOWN inside of this listener
    private boolean moved;
    private float downX;
    private float downY;
    /**
     * Cached after the first successful lookup; a null result is not cached and is searched again
     * on the next event.
     */
    private OneWayScrollPaceableRecyclerView m_recyclerView;

    protected BlockingTouchListener(final View v) {
        //
        // A previous listener may still be registered on this view; carry its state over.
        //
        BlockingTouchListener oldListener = (BlockingTouchListener) v.getTag(blockingListenerKey);
        if (oldListener != null) {
            down    = oldListener.down;
            moved   = oldListener.moved;
            downX   = oldListener.downX;
            downY   = oldListener.downY;

            if (Control.isAuthenticating()) log.logWarn("BlockingTouchListener<> copy state: down=" + down + "; moved=" + moved + "; x=" + downX + "; y=" + downY);
        }
        // Registers this listener under the key, so the next listener created for the same view
        // can copy its state.
        v.setTag(blockingListenerKey, this);      // Still initialize the new one

    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        
        boolean isAuthenticating = Control.isAuthenticating();
        
        if (isAuthenticating) {
            log.logWarn("onTouch: " + event);
            log.logWarn(" on: " + v);
            log.logWarn(" this: " + this);
        }

        boolean isComputingLayout = false;
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView(v);
        if (recyclerView != null) {
            isComputingLayout = recyclerView.isComputingLayout();
        }
        if (isComputingLayout) {
            log.logError("MotionEvent delivered during layout! Event:" + event, new Exception());
        }

        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (isAuthenticating) log.logWarn(" ACTION_DOWN: x=" + downX + "; y=" + downY);

                // Notifying is allowed only when no layout is in progress, since views must not
                // change during layout.
                boolean paused = pauseDataChangedEvents(v, true, !isComputingLayout);
                if (isAuthenticating) log.logWarn("  paused=" + paused);

                down    = paused;
                moved   = false;
                // Consuming DOWN makes the view deliver the rest of the gesture to this listener.
                return true;

        case MotionEvent.ACTION_MOVE:
            {
                // Computed only for the log; the MOVE itself just marks the gesture as moved.
                boolean isDistanceOk = isDistanceOk(event);
                if (isAuthenticating) log.logWarn(" ACTION_MOVE: x=" + x + "; y=" + y + "; down=" + down + "; isDistanceOk=" + isDistanceOk);
                moved = true;
                // Returns before the shared tail, so a MOVE keeps the adapter paused and keeps the
                // DOWN state.
                return false;
            }

        case MotionEvent.ACTION_UP:
            {
                boolean isDistanceOk = isDistanceOk(event);
                if (isAuthenticating) log.logWarn(" ACTION_UP: x=" + x + "; y=" + y + "; down=" + down + "; isDistanceOk=" + isDistanceOk);
                if (down && isDistanceOk && !isComputingLayout) {
                    onTap();
                }
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            {
                boolean isDistanceOk = isDistanceOk(event);
                if (isAuthenticating) log.logWarn(" ACTION_CANCEL: x=" + x + "; y=" + y + "; down=" + down + "; isDistanceOk=" + isDistanceOk);
                // CANCEL (a parent took the gesture over) never fires a tap.
            }
            break;
        }

        // Reached by UP, CANCEL and any action not handled above, so the pause started on DOWN is
        // released here.
        pauseDataChangedEvents(v, false, !isComputingLayout);
        down    = false;
        moved   = false;
        return false;
    }

    private OneWayScrollPaceableRecyclerView getRecyclerView(View v) {
        if (m_recyclerView == null) {
            m_recyclerView = UiUtils.findAncestorView(v, OneWayScrollPaceableRecyclerView.class);
            if (Control.isAuthenticating()) {
                log.logWarn("  m_recyclerView=" + m_recyclerView);
            }
        }
        return m_recyclerView;
    }


    private boolean isDistanceOk(MotionEvent event) {
        boolean isDebugging = Control.isAuthenticating();

        // Without a MOVE the finger counts as not having moved, whatever the coordinates say.
        if (!moved) {
            if (isDebugging) log.logWarn("  isDistanceOk=TRUE since not moved");
            return true;
        }

        final float x = event.getX();
        final float y = event.getY();

        final float dx = x - downX;
        final float dy = y - downY;

        final float distancePx = (float) Math.sqrt( (dx*dx) + (dy*dy) );  // euclidean distance
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Converts using the system display density; for example, at density 2.0, dx 18 and dy 24
        // give 30 px, which is 15 dp and so fails the strict limit below.
        final float distanceDp = distancePx / metrics.density;

        final boolean isOk = distanceDp < 15.0F;

        if (isDebugging) log.logWarn("  isDistanceOk=" + isOk + ";  x=" + x + "; y=" + y + "; dx=" + dx + "; dy=" + dy + "; distancePx=" + distancePx + "; distanceDp=" + distanceDp);

        return isOk;
    }

    private boolean pauseDataChangedEvents(View v, boolean paused, boolean allowNotify) {
        boolean isDebugging = Control.isAuthenticating();
        if (isDebugging) log.logWarn("  setFireDataChangedEventPaused(" + paused + " allowNotify:" + allowNotify + ")");

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView(v);
        if (recyclerView != null) {
            final TableDataView adapter = (TableDataView) recyclerView.getAdapter();
            // The adapter is expected to be a TableDataView, and its result tells whether the
            // pause took effect.
            return adapter.setSynced(paused, allowNotify);
        } else {
            log.logFatal("error in setFireDataChangedEventPaused(" + paused + ") - no parent recyclerView found for " + v);
            // Without a recycler view nothing can be paused, so a DOWN records down as false and
            // the following UP will not tap.
            return false;
        }
    }
}
