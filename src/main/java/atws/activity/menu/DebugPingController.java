/*
 * Runs a debug ping that sends a session test request every interval and keeps round-trip
 * statistics for the debug screen. A single background thread loops until interrupted, sending a
 * request on each pass while active and otherwise only reporting "Inactive". Each reply builds a
 * new immutable PingStats under a lock. Status and statistics are posted to the DebugActivity's
 * ping fragment on the UI thread whenever an activity is bound. Binding an activity re-reports the
 * last statistics, and unsubscribing interrupts the thread.
 */
package atws.activity.menu;

import android.app.Activity;

import app.control.Control;
import app.core.AppLog;

import atws.activity.debug.DebugActivity;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;

import handlers.MessageListener;

import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageProxy;

import session.SessionStatus;

public class DebugPingController extends BaseSubscription<Activity> {

    /**
     * One thread per controller, created here but started only by the first startPing.
     */
    private PingThread pingThread = new PingThread();

    public DebugPingController() {
        super(SubscriptionManager.debugKey);
        SubscriptionManager.addSubscription(this);
    }

    protected void onDebugStart(DebugActivity debugActivity) {
    }

    protected void onDebugStop(DebugActivity debugActivity) {
        pingThread.reportStats();
    }

    public void startPing(long l) {
        pingThread.startPinging(l);
    }

    public void stopPing() {
        pingThread.stopPinging();
    }

    @Override
    protected void onUnsubscribe() {
        // Interrupting ends the thread: it is unsubscribed when the screen is destroyed.
        pingThread.interrupt();
    }

    @Override
    protected void onSubscribed() {
    }

    private void updateStatus(final String status) {
        // Called from the ping thread and from reply callbacks, so the update is posted to the UI
        // thread. Nothing is posted when no activity is bound.
        final DebugActivity activity = (DebugActivity) getActivity();
        if (activity != null) {
            ((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.debugPingFragment().status(status);
                }
            });
        }
    }

    private void publishStats(final PingStats stats) {
        final DebugActivity activity = (DebugActivity) getActivity();
        if (activity != null) {
            ((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.debugPingFragment().statsUpdated(stats);
                }
            });
        }
    }

    @Override
    protected void subscribe2(Activity activity) {
        onDebugStart((DebugActivity) activity);
    }

    @Override
    protected void onBind(Activity activity) {
        onDebugStop((DebugActivity) activity);
    }

    public static class PingStats {
        private int count;
        private long last;
        private double average;
        private long min;
        private long max;

        public int getCount() {
            return count;
        }

        public long getLast() {
            return last;
        }

        public double getAverage() {
            return average;
        }

        public long getMax() {
            return max;
        }

        public long getMin() {
            return min;
        }

        public PingStats() {
        }

        private PingStats(int count, long last, double average, long min, long max) {
            this.count = count;
            this.last = last;
            this.average = average;
            this.min = min;
            this.max = max;
        }

        /**
         * The argument is the send time, so the sample is the elapsed milliseconds. The average is
         * updated incrementally and rounded to three decimals: with 2 samples averaging 100 and a
         * new 130, it is (200 + 130) / 3 = 110.0. A min or max of 0 counts as unset, so the first
         * sample sets both.
         */
        private PingStats withSample(long l) {
            long processeing = System.currentTimeMillis() - l;
            int msgr = count + 1;
            double avg = Math.round((count * average + processeing) / msgr * 1000.d) / 1000.d;
            long max2 = processeing >= max || max == 0 ? processeing : max;
            long min2 = processeing <= min || min == 0 ? processeing : min;
            AppLog.info("Processing:" + processeing + " avg:" + avg + " msgr:" + msgr);
            return new PingStats(msgr, processeing, avg, min2, max2);
        }
    }

    private class PingThread extends Thread {

        /**
         * Read by the loop on each pass and used as the sleep time; a new startPing changes it for
         * the next pass.
         */
        private long interval;
        private String status;
        /**
         * Replaced as a whole under statsLock, since replies may arrive on other threads; volatile
         * lets reportStats read it without the lock.
         */
        private volatile PingStats stats;
        private final Object statsLock = new Object();
        private AtomicBoolean active = new AtomicBoolean(false);

        PingThread() {
            super("Debug Ping thread");
        }

        void startPinging(long l) {
            setStatus("Starting");
            synchronized (statsLock) {
                // Each start begins new statistics.
                stats = new PingStats();
            }
            interval = l;
            active.getAndSet(true);
            if (!this.isAlive() && !this.isInterrupted()) { // this ensures only one thread is started
                start();
            }
        }

        void stopPinging() {
            setStatus("Stopping");
            active.getAndSet(false);
        }

        @Override
        public void run() {
            // The thread runs until interrupted; while inactive it only sleeps and reports "Inactive".
            while (true) {
                if (active.get()) {
                    setStatus("Ping with " + (interval / 1000.0) + " seconds interval");
                    // Requests go out every interval whether or not earlier replies arrived, so
                    // several may be in flight. Each reply measures from its own start time.
                    final long start = System.currentTimeMillis();
                    SessionStatus request = SessionStatus.createTestRequest();
                    Control.getInstance().sendMessage(request, new MessageListener() {
                        @Override
                        public void onMessage(MessageProxy message) {
                            synchronized (statsLock) {
                                stats = stats.withSample(start);
                                publishStats(stats);
                            }
                        }
                    });
                } else {
                    setStatus("Inactive");
                }
                try {
                    // An interrupt during sleep ends the loop; while inactive the thread keeps
                    // waking every interval.
                    sleep(interval);
                } catch (InterruptedException ignored) {
                    setStatus("Interrupted");
                    return;
                }
            }
        }

        private void setStatus(String status) {
            this.status = status;
            updateStatus(status);
        }

        private void reportStats() {
            // Nothing is reported before the first startPing.
            if (stats != null) {
                publishStats(stats);
                updateStatus(status);
            }
        }
    }
}
