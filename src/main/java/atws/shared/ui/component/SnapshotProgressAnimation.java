/*
 * Animates a 0–1000 progress bar across one update interval to show how old a snapshot is. The
 * refresh text and icon are hidden while the animation runs. When the animation ends, the text and
 * icon are shown again and one queued action is posted. animateProgress starts the bar part-way
 * through by using a negative start offset equal to the elapsed time. It ignores small drift when
 * an animation is already running and restarts on larger drift. The running, progress and
 * pendingAction fields are shared between animateProgress and the listener callbacks.
 */
package atws.shared.ui.component;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import atws.shared.R;
import atws.shared.activity.orderparam.OrderSubscriptionLogic;
import atws.shared.ui.AnimationAdapter;
import app.control.ContractRecord;
import app.control.Control;

public class SnapshotProgressAnimation extends Animation {

    /**
     * Last interpolated fraction, from 0 to 1. animateProgress uses it to estimate how far the
     * current run has reached.
     */
    private float progress;
    private boolean running;
    private final ProgressBar progressBar;
    private final View refreshText;
    private final View refreshIcon;
    /**
     * Action to run once after the animation ends. Each call to animateProgress replaces it.
     */
    private Runnable pendingAction;

    public boolean isRunning() {
        return running;
    }

    public SnapshotProgressAnimation(View root) {
        progressBar = (ProgressBar) root.findViewById(R.id.snapshot_progress);
        refreshText = root.findViewById(R.id.snapshot_refresh_text);
        refreshIcon = root.findViewById(R.id.snapshot_refresh_iconS);

        // Matches the 1000 factor in applyTransformation, so the bar is full when interpolatedTime
        // reaches 1.
        progressBar.setMax(1000);
        setDuration(Control.getInstance().getUpdateInterval());
        setInterpolator(new LinearInterpolator());
        setAnimationListener(new AnimationAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                refreshText.setVisibility(View.INVISIBLE);
                refreshIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshText.setVisibility(View.VISIBLE);
                refreshIcon.setVisibility(View.VISIBLE);
                running = false;
                if (pendingAction != null) {
                    // The field is cleared before posting, so the action runs only once even if
                    // the animation ends again. A Handler created without arguments posts to the
                    // calling thread's Looper.
                    final Runnable pa = pendingAction;
                    pendingAction = null;
                    new Handler().post(pa);
                }
            }
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        progressBar.setProgress((int) (1000 * interpolatedTime));
        progress = interpolatedTime;
    }

    /**
     * Example: with a 5000 ms interval and 2000 ms elapsed, the start offset becomes -2000. The
     * bar starts at 400 and fills during the remaining 3000 ms.
     */
    public void animateProgress(long elapsed, Runnable action) {
        // The new action replaces any earlier one, even when the current run is kept below.
        pendingAction = action;
        long updateInterval = Control.getInstance().getUpdateInterval();
        long startOffset = elapsed;
        if (elapsed > updateInterval) {
            startOffset = 0; // start from the beginning when the elapsed time exceeds the interval
        }

        if (running) {
            //we already animating something
            long remaining = elapsed - (long) (progress * getDuration());
            // Example: with duration 5000 and progress 0.4, the bar shows 2000 ms. A new elapsed
            // of 2600 differs by 600, so the running animation is kept. A drift of 1000 ms or more
            // in either direction cancels and restarts it.
            if (Math.abs(remaining) < 1000) {
                return; //just let this animation catch up
            } else {
                //think we need to re-start
                progress = 0;
                // The field is emptied around the cancel and then restored, so the new action
                // stays queued for the restarted run.
                pendingAction = null;
                progressBar.clearAnimation();
                cancel();
                pendingAction = action;
            }
        }

        // When fewer than 500 ms of the interval remain, for example 4700 of 5000 elapsed, no new
        // animation is started.
        if (updateInterval - startOffset >= 500) {
            setStartOffset(-startOffset);
            running = true;
            progressBar.startAnimation(this);
        }
    }

    /**
     * Returns true when the contract is streaming: the bar is filled and the runnable is not
     * scheduled. Otherwise it animates by snapshot age, queues the runnable and returns false.
     */
    public boolean animateIfNeeded(ContractRecord contract, Runnable runnable) {
        boolean streamingActive = OrderSubscriptionLogic.isContractActive(contract);
        long elapsed = contract.getSnapshotAge();
        if (!streamingActive) {
            animateProgress(elapsed, runnable);
            return false;
        } else {
            resetProgress();
            return true;
        }
    }

    /**
     * Only fills the bar; it does not cancel an animation that is running.
     */
    protected void resetProgress() {
        progressBar.setProgress(1000);
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
