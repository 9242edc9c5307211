package atws.shared.ui;

import android.graphics.Rect;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/** onTouch listener which performs repeated handling of long taps.
 */
public abstract class RepeatableTouchListener implements View.OnTouchListener {
    private Rect hitRect = new Rect();
    private RepeatTask task;
    /**
     * This is computed once from the first view's display metrics and then shared by all
     * instances.
     */
    private static int maxDistance = -1;

    /**
     * All listeners share one daemon timer while any of them holds it; the weak reference lets it
     * be collected once no listener remains.
     */
    private static WeakReference<Timer> sharedTimer;
    private final Timer timer = obtainTimer();

    private static Timer obtainTimer() {
        Timer timer;

        if (sharedTimer != null
                && (timer = sharedTimer.get()) != null) {

            return timer;
        }

        timer = new Timer("Repeatable touch listener", true);
        sharedTimer = new WeakReference<Timer>(timer);

        return timer;
    }

    /**
     * Returns 0 when the position lies inside [start, end], otherwise the distance to the nearer
     * edge; for example start 10, end 50 and position 60 gives 10.
     */
    private int axisDistance(int startPoint, int endPoint, int position) {
        int startDelta = startPoint - position;
        int endDelta = position - endPoint;

        if (startDelta < 0 && endDelta < 0) {
            // position is between start and end points.

            return 0;
        } else if (startDelta > 0 && endDelta > 0) {
            // start point lies after end point.

            return Math.min(startDelta, endDelta);
        } else {
            // position is before start point or after end point.

            return Math.max(startDelta, endDelta);
        }
    }

    private int distanceToRect(Rect rect, int x, int y) {
        int x_dist = axisDistance(rect.left, rect.right, x);
        int y_dist = axisDistance(rect.top, rect.bottom, y);

        // Euclidean distance; for example x 3 and y 4 give 5.
        return (int) Math.sqrt(x_dist * x_dist + y_dist * y_dist);
    }

    private boolean released;

    public boolean onTouch(View v, MotionEvent event) {
        // A view that is not visible gets no repeats, and the event is left to others.
        if(v.getVisibility()!=View.VISIBLE)
            return false;

        if (maxDistance == -1) {
            // determine the distance scale used to adjust the task's rate.
            maxDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200/*dp*/,
                    v.getResources().getDisplayMetrics());
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // cancels the running task, if any, and starts a new one.

            released = false;
            if (task != null) task.cancel();
            task = new RepeatTask(v, 5, true);
            // The first tick runs after 250 ms, then one tick every 100 ms; starting at 5 ticks
            // per fire with acceleration, the gap between repeats shrinks until there is a fire on
            // every tick.
            timer.schedule(task, 250, 100);

            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            released = true;
            // The task set on ACTION_DOWN is assumed to exist here; an up event with no earlier
            // down would throw.
            task.cancel();

            break;

        case MotionEvent.ACTION_MOVE:
            released = false;

            // if the touch point is outside the view - the task adjusts the interval so
            // that the speed grows with the distance.

            v.getHitRect(hitRect);

            if (!hitRect.contains(
                    (int) event.getX() + v.getLeft(),
                    (int) event.getY() + v.getTop())) {
                if (task.accelerate) {
                    // Once the finger leaves the view, the rate follows the distance instead of
                    // the acceleration.
                    task.accelerate = false;
                }

                // the distance from the touch point to the view's bounds.

                int distance = distanceToRect(hitRect,
                        (int) event.getX() + v.getLeft(),
                        (int) event.getY() + v.getTop());

                // This guards against dividing by zero on the bounds themselves.
                if (distance == 0) distance = 1;

                // A greater distance gives fewer ticks per fire and so faster repeats; for example
                // 200 dp over 100 dp gives 2, and the value is capped at 5.
                int ticksPerFire = Math.min(maxDistance / distance, 5);

                if (task.ticksPerFire != ticksPerFire) {
                    task.ticksPerFire = ticksPerFire;
                }
            }

            break;

        default:
            released = true;
            task.cancel();
            AppLog.debug("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
            break;
        }

        // Returning false leaves the event to the view's normal handling, including its own
        // clicks.
        return false;
    }

    /** Handles single (repeatable) event.
     * It called every time when one piece of long tap received.
     */
    public abstract void onRepeat(View view); // @UiThread!

    private class RepeatTask extends TimerTask {
        public volatile int ticksPerFire;
        public volatile boolean accelerate;

        private final View view;
        private int ticks = 0;

        public RepeatTask(View view, int ticksPerFire, boolean accelerate) {
            this.view = view;
            this.ticksPerFire = ticksPerFire;
            this.accelerate = accelerate;
        }

        @WorkerThread
        public void run() {
            // A fire happens after ticksPerFire + 1 ticks; with ticksPerFire at 0, it fires on
            // every tick.
            if (ticks++ >= ticksPerFire) {
                ticks = 0;

                if (accelerate)
                    ticksPerFire = Math.max(ticksPerFire - 1, 0);

                view.post(new Runnable() {
                    @UiThread
                    @Override
                    public void run() {
                        // This check runs on the UI thread, so a post still waiting after release
                        // does nothing.
                        if (!released) {
                            onRepeat(view);
                        }
                    }
                });
            }
        }
    }
}
