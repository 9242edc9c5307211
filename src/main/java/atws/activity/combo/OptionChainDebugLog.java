/*
 * Measures option chain rendering. logTiming builds one message from the milliseconds elapsed
 * since startTime plus summaries of the adapter's getView timer and the holder's bind and update
 * counters, logs it and returns it. resetTimers clears all three and restarts the clock.
 */
package atws.activity.combo;

import app.core.AppLog;

/**
 * Timing log for option chain rendering.
 */
public class OptionChainDebugLog {

    /**
     * Controls logIfEnabled only; calling logTiming directly always logs.
     */
    public static boolean enabled = false;

    public static long startTime = System.nanoTime();

    public static void logIfEnabled(String msg) {
        if(enabled) {
            logTiming(msg);
        }
    }

    public static String logTiming(String msg) {
        // Nanoseconds divided by 1000000f give fractional milliseconds, so 2,500,000 ns shows as
        // 2.5 ms.
        String result = msg + ": (" + (System.nanoTime() - startTime) / 1000000f + " ms) \n OptionChainTableAdapter.getView" + OptionChainAdapter.getViewTimer.summary()
                + "\n OptionChainViewHolder.create" + OptionChainViewHolder.bindCounter.summary() + "\n OptionChainViewHolder.update" + OptionChainViewHolder.updateCounter.summary() + "\n";
        AppLog.logAlert(result);
        return result;
    }

    public static void resetTimers() {
        OptionChainAdapter.getViewTimer.reset();
        OptionChainViewHolder.bindCounter.reset();
        OptionChainViewHolder.updateCounter.reset();
        startTime = System.nanoTime();
    }

}
