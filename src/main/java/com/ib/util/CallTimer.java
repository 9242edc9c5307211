package com.ib.util;

/**
 * Times one call: start, stop, then describe tells how long it took.
 */
public class CallTimer {
    private long m_start;
    private long m_stop;

    public void start() {
        m_start = System.currentTimeMillis();
        m_stop = 0;
    }

    public void stop() {
        m_stop = System.currentTimeMillis();
    }

    /**
     * @return the time taken, up to now when the timer was not stopped
     */
    public String describe() {
        long end = m_stop != 0 ? m_stop : System.currentTimeMillis();
        return "took " + (end - m_start) + "ms";
    }
}
