/*
 * Waits for a single asynchronous result and delivers at most one outcome from it. Construction
 * schedules a 10-second timeout on a shared timer, and that timeout calls onFailure. handleSuccess
 * and handleFailure deliver their callback only if they cancel the timeout first.
 */
package atws.shared.activity.watchlist;

import app.core.AppLog;

import java.util.Timer;
import java.util.TimerTask;

abstract public class ResultTimeout {

    /**
     * One timer thread is shared by every instance, so a slow onFailure delays the other pending
     * timeouts.
     */
    private static final Timer timeoutTask = new Timer("WlistExportTimer");
    private volatile TimerTask onTimeoutTask;

    public ResultTimeout() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                AppLog.debug("Result operation timed out, handler canceled");
                onFailure();
                onTimeoutTask = null;
            }
        };
        timeoutTask.schedule(timerTask, 10000L);
        onTimeoutTask = timerTask;
    }

    public final void handleSuccess() {
        if (cancelTimeout()) {
            onSuccess();
        }
    }

    public final void handleFailure() {
        if (cancelTimeout()) {
            onFailure();
        }
    }

    private boolean cancelTimeout() {
        TimerTask onTimeoutTask = this.onTimeoutTask;
        // TimerTask.cancel returns false once the task has run, so a result arriving after the
        // timeout is dropped.
        boolean cancelled = onTimeoutTask != null && onTimeoutTask.cancel();
        if (cancelled) {
            this.onTimeoutTask = null;
        }
        return cancelled;
    }

    abstract public void onSuccess();

    abstract public void onFailure();
}
