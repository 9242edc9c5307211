package com.connection.util;

/**
 * Counts timed sections and sums their time in nanoseconds. Each start (or begin) counts one
 * section; stop (or end) adds the time since that start. A disabled counter does nothing.
 */
public class Counter {
    private final String label;
    public boolean enabled;
    public int count;
    private long totalNanos;
    private long startNanos;
    private boolean running;

    public Counter() {
        this("", true);
    }

    public Counter(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        if (!enabled) {
            stop();
        }
        this.enabled = enabled;
    }

    public void start() {
        if (enabled) {
            count++;
            startNanos = System.nanoTime();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            totalNanos += System.nanoTime() - startNanos;
            running = false;
        }
    }

    public void begin() {
        start();
    }

    public void end() {
        stop();
    }

    public void reset() {
        count = 0;
        totalNanos = 0;
        running = false;
    }

    /**
     * @return nanoseconds summed so far, including a section still running
     */
    public long elapsedNanos() {
        return totalNanos + (running ? System.nanoTime() - startNanos : 0);
    }

    public long elapsed() {
        return elapsedNanos();
    }

    public String elapsedText() {
        return (elapsedNanos() / 1000000L) + "ms";
    }

    public String summary() {
        long total = elapsedNanos();
        long average = count == 0 ? 0 : total / count;
        return " count=" + count + " total=" + (total / 1000000L) + "ms avg=" + (average / 1000L) + "us";
    }

    public String report() {
        return label + summary();
    }
}
