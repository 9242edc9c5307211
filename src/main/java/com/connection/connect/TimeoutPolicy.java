/*
 * Computes reconnect delays from a failed-attempt counter and the time of the last socket open.
 * Callers record each socket open, raise the counter after a failure and reset it after success.
 * computeWaitMillis returns a randomized wait and computeMaxWaitMillis the top of that range, both
 * minus the time already passed since the socket opened. Subclasses decide whether the bound is
 * logged.
 */
package com.connection.connect;

import com.connection.util.AppLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public abstract class TimeoutPolicy {
    private static final Random random = new Random();
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * Base delay in seconds, indexed by attempt count; attempts past the last entry reuse 60.
     */
    private static final int[] backoffSeconds = {0, 0, 5, 15, 30, 50, 60};
    /**
     * Socket timeout in seconds by attempt: 20 for attempts 0 and 1, and 30 from attempt 2 on.
     */
    private static final int[] timeoutSeconds = {20, 20, 30};
    private int attempts;
    /**
     * Stays zero until recordSocketOpen runs, which makes the elapsed time huge and so the
     * computed wait zero.
     */
    private long lastSocketOpen = 0;

    public int getAttempts() {
        return this.attempts;
    }

    public void recordSocketOpen() {
        this.lastSocketOpen = System.currentTimeMillis();
        AppLog.logMessage("Opening socket:" + this.lastSocketOpen, true);
    }

    public void increaseAttempts() {
        this.attempts++;
        AppLog.logMessage("Timeout attempt increased:" + this.attempts, true);
    }

    public void resetAttempts() {
        this.attempts = 0;
        AppLog.logMessage("Timeout attempt reset:" + this.attempts, true);
    }

    public long computeWaitMillis(int divideBy) {
        long now = System.currentTimeMillis();
        long wait = now - this.lastSocketOpen;
        int base = 0;
        int jitterSec = 0;
        long wait2 = 0;
        // With no attempts recorded the target stays 0, so the method returns 0.
        if (this.attempts > 0) {
            base = backoffSecondsFor(this.attempts);
            jitterSec = jitterSecondsFor(this.attempts);
            // Example with 3 attempts and divideBy 1: base 15 and jitter 15 give 17000 ms plus up
            // to 15000 ms, so the target falls between 17000 and 32000 ms. A divideBy of 0 throws
            // ArithmeticException.
            wait2 = (((base + 2) * 1000) + ((long) ((jitterSec * 1000) * random.nextDouble()))) / ((long) divideBy);
        }
        // Subtracts the time since the socket opened: a 20000 ms target with the socket opened
        // 8000 ms ago gives 12000. Once past the target it clamps to 0.
        long toWait = Math.max(0L, wait2 - wait);
        long timeoutVal = getCurrentTimeout();
        calendar.setTime(new Date(this.lastSocketOpen));
        String lastSocketOpenTxt = this.lastSocketOpen == 0 ? "UNKNOWN" : formatTime(calendar);
        calendar.setTime(new Date(new Date(now + toWait).getTime()));
        String nextTimeoutTxt = formatTime(calendar);
        AppLog.logMessage(new StringBuffer("Timeout: N=").append(this.attempts).append(";lastSocketOpen=").append(lastSocketOpenTxt).append(";base=").append(base).append(";range=").append(jitterSec).append(";timeout=").append(wait2).append(";k=").append(divideBy).append(";wait=").append(toWait).append(" ms").append(" nextConnect at:" + nextTimeoutTxt).append(";socketTimeout=").append(timeoutVal).toString(), true);
        return toWait;
    }

    public long computeMaxWaitMillis(int reconnectAttempt, int divideBy) {
        long currTime = System.currentTimeMillis();
        long timeFormSocket = currTime - this.lastSocketOpen;
        long timeout = computeTimeout(reconnectAttempt, divideBy);
        long toWait = Math.max(0L, timeout - timeFormSocket);
        if (shouldLogTimeout()) {
            AppLog.logMessage("MaxTimeout:attmpt=" + reconnectAttempt + "(" + this.attempts + ");curTime=" + currTime + ";lastSocket=" + this.lastSocketOpen + ";timeFormSocket=" + timeFormSocket + ";timeout=" + timeout + ";k=" + divideBy + ";nextIn=" + toWait, true);
        }
        return toWait;
    }

    public static int computeTimeout(int reconnectAttempt, int divideBy) {
        // Uses the full jitter, so the result is the top of computeWaitMillis's range. Before
        // dividing, attempt 1 gives (0+2+5)*1000 = 7000, and attempt 6 or more gives
        // (60+2+20)*1000 = 82000.
        return reconnectAttempt > 0 ? (((backoffSecondsFor(reconnectAttempt) + 2) + jitterSecondsFor(reconnectAttempt)) * 1000) / divideBy : 0;
    }

    public int getCurrentTimeout() {
        return fixedTimeoutMillis(this.attempts);
    }

    public static int fixedTimeoutMillis(int reconnectAttempt) {
        // reconnectAttempt must be non-negative; larger values clamp to the last entry.
        return timeoutSeconds[Math.min(reconnectAttempt, timeoutSeconds.length - 1)] * 1000;
    }

    private static int backoffSecondsFor(int reconnectAttempt) {
        return backoffSeconds[Math.min(reconnectAttempt, backoffSeconds.length - 1)];
    }

    private static int jitterSecondsFor(int reconnectAttempt) {
        // Grows by 5 seconds per attempt and caps at 20 from the fourth attempt on.
        return Math.min(reconnectAttempt * 5, 20);
    }

    /**
     * Renders the calendar's hour, minute, second and millisecond for log lines, padding hours,
     * minutes and seconds to two digits.
     */
    public String formatTime(Calendar c) {
        StringBuffer buf = new StringBuffer();
        int number = c.get(Calendar.HOUR_OF_DAY);
        if (number < 10) {
            buf.append('0');
        }
        buf.append(number);
        buf.append(':');
        int number2 = c.get(Calendar.MINUTE);
        if (number2 < 10) {
            buf.append('0');
        }
        buf.append(number2);
        buf.append(':');
        int number3 = c.get(Calendar.SECOND);
        if (number3 < 10) {
            buf.append('0');
        }
        buf.append(number3);
        buf.append('.');
        int number4 = c.get(Calendar.MILLISECOND);
        if (number4 < 10) {
            buf.append('0');
        }
        buf.append(number4);
        return buf.toString();
    }

    protected abstract boolean shouldLogTimeout();
}
